/*
 * Robolectric tests of the sign-in screens: LoginMain, NewUser and PassRecovery. The tests drive
 * them through their views and read the results from APP's static state (main_user, device_id,
 * myPrefs) and from Robolectric's shadows of dialogs and started activities. Each test builds
 * LoginMain through login, or through loginFromCheckout to reach it from the cart tab, and types
 * into it with submit or fill. It then waits with Host.waitUntil for the server's answer, shown
 * either as status dialog text or as the activity finishing. status() returns "" when no status
 * dialog is showing, so waiting conditions can compare its text safely before any dialog appears.
 */
package com.brirovex.pizzahotbite.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.tab_cart.ParentCart;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.app.user.NewUser;
import com.brirovex.pizzahotbite.app.user.PassRecovery;
import com.brirovex.pizzahotbite.host.Host;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    /** The cart's checkout as a guest opens LoginMain, as a person would reach it. */
    private static LoginMain loginFromCheckout() {
        Host.startMain();
        // Tab 1 is the cart, whose current activity sits in ParentCart.group's
        // LocalActivityManager rather than being started on its own.
        APP.mTabHost.setCurrentTab(1);
        Activity cart = ParentCart.group.getLocalActivityManager().getCurrentActivity();
        // The checkout view is looked up in the cart's window and may not exist yet, so the click
        // waits for it.
        Host.waitUntil(() -> cart.getWindow().getDecorView().findViewById(R.id.tv_check) != null);
        cart.getWindow().getDecorView().findViewById(R.id.tv_check).performClick();
        // The intent the checkout click started is reused to build LoginMain, so the screen gets
        // the same extras it would get in the app.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginMain.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginMain.class, intent).setup().get();
    }

    private static LoginMain login(String callType) {
        // call_type is passed as a String; tests use "0" and "1".
        return Robolectric.buildActivity(LoginMain.class, new Intent().putExtra("call_type", callType)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void submit(Activity a, String email, String pass) {
        type(a, R.id.et_user, email);
        type(a, R.id.et_pass, pass);
        a.findViewById(R.id.tv_done).performClick();
    }

    /** The text of the status dialog shown last. */
    private static String status() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs without a status_text view, such as the Facebook alert, also give "".
        return d != null && d.isShowing() && d.findViewById(R.id.status_text) != null
                ? ((TextView) d.findViewById(R.id.status_text)).getText().toString() : "";
    }

    private static void edits(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        // The fields are collected depth first in layout order; the Facebook test relies on the
        // name field coming before the e-mail field.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), found);
    }

    @Test
    public void checkoutAsGuestLogsInSendsTheTokenAndTheUserIsRestoredAtNextStart() {
        LoginMain login = loginFromCheckout();
        String token = APP.myPrefs.getString("regId", "");
        // By the time LoginMain is set up, the stored regId must equal the Firebase instance
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), token);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_right).getVisibility());
        submit(login, "test@example.com", "123456");
        Host.waitUntil(login::isFinishing);
        assertEquals("test@example.com", APP.main_user.email);
        assertEquals(token, APP.device_id);
        // Reached from checkout, a successful login finishes without setting RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        String id = APP.main_user.id;

        // The next start: the application starts again and reads the stored user.
        APP.main_user = null;
        // To imitate the next start, main_user is cleared and the application's onCreate runs
        // again; main_user must then be read back from storage with the same id.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(id, APP.main_user.id);
        LoginMain again = login("0");
        // The form is prefilled with the e-mail and password of the stored user.
        assertEquals("test@example.com", ((EditText) again.findViewById(R.id.et_user)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.et_pass)).getText().toString());
    }

    @Test
    public void formErrorsNeedNoRequestAndAWrongPasswordShowsTheServersMessage() {
        Host.signIn();
        LoginMain login = login("0");
        submit(login, "", "123456");
        // Validation messages appear in the status dialog. "test@example" gets the same message as
        // an empty address.
        assertEquals("Please enter a valid e-mail address.", status());
        submit(login, "test@example", "123456");
        assertEquals("Please enter a valid e-mail address.", status());
        submit(login, "test@example.com", "");
        assertEquals("Please enter your password.", status());

        submit(login, "test@example.com", "wrong");
        // Only the wrong password reaches the server, whose message is shown as-is.
        Host.waitUntil(() -> status().equals("The e-mail address or the password is wrong."));
        assertNull(APP.main_user);
        // A failed login leaves no user in memory and none stored under "USER".
        assertNull(APP.myPrefs.getString("USER", null));
        assertFalse(login.isFinishing());
    }

    @Test
    public void callTypeOtherThanZeroShowsBackAndReturnsOk() {
        LoginMain login = login("1");
        // With a call_type other than "0", tv_right is hidden, and success ends with RESULT_OK and
        // the "result" extra "OK".
        assertEquals(View.INVISIBLE, login.findViewById(R.id.tv_right).getVisibility());
        submit(login, "test@example.com", "123456");
        Host.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("OK", shadowOf(login).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void facebookLogInMakesTheUserThenFindsIt() {
        LoginMain login = login("0");
        login.findViewById(R.id.img_facebook).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        // The last word of the full name becomes the surname and the rest the name: "Ada Mary
        // Lovelace" gives "Ada Mary" and "Lovelace".
        fields.get(0).setText("Ada Mary Lovelace");
        fields.get(1).setText("ada@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(login::isFinishing);
        assertEquals("Ada Mary", APP.main_user.name);
        assertEquals("Lovelace", APP.main_user.surname);
        assertEquals("ada@example.com", APP.main_user.email);
        String id = APP.main_user.id;

        // The saved sign-in is used again: no dialog, the same user is found.
        APP.main_user = null;
        LoginMain again = login("0");
        // The second tap shows no dialog: the saved sign-in is reused, and the user found has the
        // same id.
        again.findViewById(R.id.img_facebook).performClick();
        Host.waitUntil(again::isFinishing);
        assertEquals(id, APP.main_user.id);
        assertTrue(APP.myPrefs.getString("USER", "").contains("ada@example.com"));
    }

    @Test
    public void newUserMakesAnAccountThatLogsInAndATakenMailShowsTheServersMessage() {
        LoginMain login = login("0");
        login.findViewById(R.id.tv_right).performClick();
        // tv_right opens NewUser for a result; the same request intent is reused below both to
        // build the forms and to deliver the result.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        NewUser taken = Robolectric.buildActivity(NewUser.class, intent).setup().get();
        fill(taken, "test@example.com");
        // An e-mail the backend already knows leaves the form open and shows the server's message.
        Host.waitUntil(() -> status().equals("An account with this e-mail address already exists."));
        assertFalse(taken.isFinishing());

        // A fresh NewUser is built for the second attempt, because the first one keeps its error
        // state.
        NewUser form = Robolectric.buildActivity(NewUser.class, intent).setup().get();
        fill(form, "grace@example.com");
        Host.waitUntil(form::isFinishing);
        assertEquals("grace@example.com", APP.main_user.email);
        assertEquals("OK", shadowOf(form).getResultIntent().getStringExtra("result"));
        // Passing NewUser's result code and intent back to LoginMain must finish LoginMain too.
        shadowOf(login).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());

        // The backend kept the account: it logs in.
        String id = APP.main_user.id;
        APP.main_user = null;
        LoginMain next = login("0");
        // The new account signs in with the password typed in fill, and the id it gives matches.
        submit(next, "grace@example.com", "secret");
        Host.waitUntil(next::isFinishing);
        assertEquals(id, APP.main_user.id);
    }

    private static void fill(NewUser form, String email) {
        type(form, R.id.et_firstname, "Grace");
        type(form, R.id.et_lastname, "Hopper");
        type(form, R.id.et_mail, email);
        type(form, R.id.et_pass, "secret");
        type(form, R.id.et_phone, "07700900123");
        form.findViewById(R.id.tv_done).performClick();
    }

    @Test
    public void passwordRecoveryPostsTheMailAndShowsTheAnswer() {
        LoginMain login = login("0");
        login.findViewById(R.id.tv_forget).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        PassRecovery recovery = Robolectric.buildActivity(PassRecovery.class, intent).setup().get();
        type(recovery, R.id.et_mail, "test@example.com");
        recovery.findViewById(R.id.tv_done).performClick();
        // The answer names the mailed address, and pressing status_ok closes PassRecovery.
        Host.waitUntil(() -> status().contains("to test@example.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.status_ok).performClick();
        Host.waitUntil(recovery::isFinishing);
    }
}
