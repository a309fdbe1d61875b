/*
 * Tests the promotions tab (index 2) and the gifts it shares with the settings tab, against the
 * local backend. prom and settings find the child activity on screen by looking up the id of the
 * top history view in the parent's results map and fetching that activity. Rows are found in the
 * real laid-out list, which is scrolled while polling, so rows off screen can still be reached.
 * order posts a cart line and an order straight to the backend, so a stamp is earned before the
 * screens load. SettingsTest imports several of these helpers statically.
 */
package com.brirovex.pizzahotbite.promsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.tab_cart.ParentCart;
import com.brirovex.pizzahotbite.app.tab_prom.MyPromotions;
import com.brirovex.pizzahotbite.app.tab_prom.ParentProm;
import com.brirovex.pizzahotbite.app.tab_prom.PromotionSelection;
import com.brirovex.pizzahotbite.app.tab_prom.TabPromotion;
import com.brirovex.pizzahotbite.app.tab_settings.ParentSettings;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.host.Host;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tr.brirovex.extras.MyStatusDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    @Before
    public void sounds() {
        // Gives every media source empty media info so that the screens' sounds can be prepared
        // under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    @Test
    public void tabShowsTheCountAndListsTheGiftsWithImages() {
        Host.signIn();
        Host.startMain();
        APP.mTabHost.setCurrentTab(2);
        Activity tab = prom();
        TextView badge = tab.findViewById(R.id.tv_badge);
        // The badge only shows once the tab's server call has answered; the page also shows the
        // stamp progress.
        Host.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertTrue(Host.texts(tab.getWindow().getDecorView()).contains("5 of 6 so far"));

        // The top-right button opens the user's gift list in the same tab group.
        tab.findViewById(R.id.top_right).performClick();
        assertTrue(prom() instanceof MyPromotions);
        View row = row(prom().findViewById(R.id.list), "Free side");
        assertTrue(Host.texts(row).contains("A free side with your next order of 10.00 or more\nValid until"));
        // The gift's picture starts as the logo and must be replaced by the downloaded image.
        assertImageLoads(row.findViewById(R.id.img));
    }

    /** A sixth stamp earns the free pizza: the code dialog, then the gift goes through its choices into the cart. */
    @Test
    public void earnedGiftIsChosenAndAddedToTheCart() {
        Host.signIn();
        // The order goes in before the app starts, so the tab opens with the sixth stamp already
        // earned.
        order();
        Host.startMain();
        APP.mTabHost.setCurrentTab(2);
        Host.waitUntil(() -> Host.showing(Dialog.class, "Congratulations!") != null);
        Dialog gift = Host.showing(Dialog.class, "Congratulations!");
        assertEquals("Congratulations!\nYou collected all stamps: a free pizza is waiting in My Gifts.\nOK\n", Host.texts(gift.getWindow().getDecorView()));
        gift.findViewById(R.id.ok).performClick();
        // Closing the dialog leaves the tab badge counting the new gift too.
        assertEquals("2", ((TextView) prom().findViewById(R.id.tv_badge)).getText().toString());

        prom().findViewById(R.id.top_right).performClick();
        tapRow(prom(), "Free pizza");
        Host.waitUntil(() -> prom() instanceof PromotionSelection);
        Activity selection = prom();
        // Picking a size loads the extras; the gift pizza is free, so the total is only the extra
        // cheese at £0.80.
        tapRow(selection, "Margherita 12in");
        row(selection.findViewById(R.id.list), "Extra cheese").findViewById(R.id.img_add).performClick();
        assertEquals("£0.80", ((TextView) selection.findViewById(R.id.tv_total)).getText().toString());
        selection.findViewById(R.id.tv_done).performClick();
        assertEquals("Free pizza was added to your cart.", status());
        assertTrue(prom() instanceof MyPromotions);

        // The cart tab reloads on selection and lists the gift with its choices and price.
        APP.mTabHost.setCurrentTab(1);
        Host.waitUntil(() -> Host.texts(ParentCart.group.getWindow().getDecorView()).contains("Free pizza\nMargherita 12in, Extra cheese\n£0.80"));
    }

    @Test
    public void giftThatCanNotBeUsedShowsTheServersReason() {
        Host.signIn();
        Host.startMain();
        APP.mTabHost.setCurrentTab(2);
        prom().findViewById(R.id.top_right).performClick();
        tapRow(prom(), "Free side");
        // The cart is empty, so the server refuses the gift and gives the amount needed, and the
        // list stays on top.
        assertEquals("Spend £10.00 or more to use this gift (your cart: £0.00).", status());
        assertTrue(prom() instanceof MyPromotions);
    }

    @Test
    public void guestIsAskedToLogIn() {
        Host.startMain();
        APP.mTabHost.setCurrentTab(2);
        Activity tab = prom();
        assertEquals(View.GONE, tab.findViewById(R.id.tv_badge).getVisibility());
        assertTrue(Host.texts(tab.getWindow().getDecorView()).contains("Please log in to see your promotions."));
        // For a guest the button starts the log-in screen instead of pushing the gift list.
        tab.findViewById(R.id.top_right).performClick();
        assertEquals(LoginMain.class.getName(), started().getComponent().getClassName());
        assertTrue(prom() instanceof TabPromotion);
    }

    /** Leaving the tab with the selection open and coming back keeps it, in the promotions tab and in the settings tab. */
    @Test
    public void selectionStaysOnTopWhenItsTabIsResumed() {
        Host.signIn();
        order();
        Host.startMain();
        APP.mTabHost.setCurrentTab(2);
        prom().findViewById(R.id.top_right).performClick();
        tapRow(prom(), "Free pizza");
        Host.waitUntil(() -> prom() instanceof PromotionSelection);
        // Switching away and back must not reset the tab to its first screen.
        APP.mTabHost.setCurrentTab(0);
        APP.mTabHost.setCurrentTab(2);
        assertTrue(prom() instanceof PromotionSelection);
        // This only waits for the selection's option row to appear.
        row(prom().findViewById(R.id.list), "Margherita 12in");

        APP.mTabHost.setCurrentTab(3);
        // The settings tab opens the same gift list inside its own group.
        tapRow(settings(), "My gifts");
        assertTrue(settings() instanceof MyPromotions);
        tapRow(settings(), "Free pizza");
        Host.waitUntil(() -> settings() instanceof PromotionSelection);
        APP.mTabHost.setCurrentTab(1);
        APP.mTabHost.setCurrentTab(3);
        assertTrue(settings() instanceof PromotionSelection);
        // Back pops the selection and leaves the gift list on top.
        settings().findViewById(R.id.top_left).performClick();
        assertTrue(settings() instanceof MyPromotions);
    }

    // ---- helpers ----

    static Activity prom() {
        return top(ParentProm.group, ParentProm.group.history, ParentProm.results);
    }

    static Activity settings() {
        return top(ParentSettings.group, ParentSettings.group.history, ParentSettings.results);
    }

    /** The child activity whose view is on top of a tab's group. */
    static Activity top(ActivityGroup group, ArrayList<View> history, Map<Integer, String> keys) {
        // A history view's id maps, through the parent's results map, to the local activity key it
        // was started under.
        return group.getLocalActivityManager().getActivity(keys.get(history.get(history.size() - 1).getId()));
    }

    /** Waits for the list row that shows the text, scrolling the list through its rows as a finger would. */
    static View row(ListView list, String text) {
        // A one-slot array lets the lambda hand back the row it found.
        View[] found = new View[1];
        Host.waitUntil(() -> {
            // Only laid-out children are searched, so rows off screen are reached by scrolling.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // At the end the list jumps back to the top; otherwise it advances by one less than
            // the visible rows, at least 1, so pages overlap by a row: with 5 rows visible from 0
            // it selects position 4.
            boolean end = list.getLastVisiblePosition() >= list.getCount() - 1;
            list.setSelection(end ? 0 : list.getFirstVisiblePosition() + Math.max(1, list.getChildCount() - 1));
            return false;
        });
        return found[0];
    }

    /** Taps the row of the screen's list that shows the text, as a finger would. */
    static void tapRow(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.list);
        View row = row(list, text);
        // Some rows carry their own click listener; the others rely on the list's item click,
        // which needs the row's position and id.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /** Waits for a status dialog, answers its text and closes it with its OK button (other pop-ups may come and go meanwhile). */
    static String status() {
        Dialog[] shown = new Dialog[1];
        // The dialog is kept from inside the poll, so the one read and closed is the one that was
        // found, even if a newer pop-up opens meanwhile.
        Host.waitUntil(() -> (shown[0] = Host.showing(MyStatusDialog.class, "")) != null);
        // Only the message view is read, without the OK button's label.
        String text = ((TextView) shown[0].findViewById(R.id.status_text)).getText().toString();
        shown[0].findViewById(R.id.status_ok).performClick();
        Host.waitUntil(() -> !shown[0].isShowing());
        return text;
    }

    /** Draws the picture as the screen would (its loader starts on the first draw) until the loaded image replaces the logo. */
    static void assertImageLoads(ImageView image) {
        // The logo's width marks the placeholder; this assumes the loaded image has a different
        // width.
        int logo = image.getResources().getDrawable(R.drawable.logo, null).getIntrinsicWidth();
        Host.waitUntil(() -> {
            // Drawing onto a throwaway 64 by 64 bitmap is only what sets off the image loader.
            image.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
            return image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() != logo;
        });
    }

    static Intent started() {
        // The application's shadow records starts from any activity, not just from one tab group.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sends an order through the backend, as checkout does: a garlic bread for collection. */
    static void order() {
        String user = APP.main_user.id;
        // Field names and values follow the backend's forms; post base64-encodes each value.
        post("/send_cart_list.php", "param1", user, "param2", "3", "param3", "201", "param10", "1", "param11", "A", "param12", "1");
        post("/send_order_request_v2.php", "param1", user, "param17", "COLLECTION", "param20", "C", "param13", "Cash",
                "param23", "0", "param18", "ASAP", "param11", "Test");
    }

    static String post(String php, String... fields) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Fields alternate name and value; an odd count makes fields[i + 1] throw.
        for (int i = 0; i < fields.length; i += 2) {
            pairs.add(new BasicNameValuePair(fields[i], APP.base64Encode(fields[i + 1])));
        }
        // Returns the backend's raw reply as APP.post1 gives it.
        return APP.post1(pairs, APP.path + php);
    }
}
