package com.brirovex.pizzahotbite.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.SplashScreen;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.app.Main;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Runs the app as a person would: from its launcher, waiting for its background work. */
public class Host {

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what background tasks posted to the main thread, such as their results, before
            // each check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            // A condition that never holds fails the test instead of hanging it.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The pause lets the background threads move on between checks.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the screens' server calls end inside a test, so none answers into the next one. */
    public static void settle() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its counts can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both running and queued tasks must be gone; a queued one would start later.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Delivers the results the last tasks posted.
        ShadowLooper.idleMainLooper();
    }

    /** Starts SplashScreen, lets its delay pass and starts the Main it asks for. */
    public static Main startMain() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // 1600 ms covers the splash's delay so it has started Main.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Null if the splash started nothing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Lets Main's own posted start-up work run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return main;
    }

    /** Signs in the seed user through LoginMain, as a person would. */
    public static void signIn() {
        LoginMain login = Robolectric.buildActivity(LoginMain.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.et_pass)).setText("123456");
        login.findViewById(R.id.tv_done).performClick();
        // Both must hold: the user is set and the login screen has closed.
        waitUntil(() -> APP.main_user != null && login.isFinishing());
    }

    /** The last shown dialog of the kind, still showing, with the text, or null. */
    public static Dialog showing(Class<? extends Dialog> kind, String text) {
        // No break, so a later match replaces an earlier one and the last shown wins.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (kind.isInstance(dialog) && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                found = dialog;
            }
        }
        return found;
    }

    /** The texts of the shown TextViews under a view, one a line. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // A hidden or gone view is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so there are no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
