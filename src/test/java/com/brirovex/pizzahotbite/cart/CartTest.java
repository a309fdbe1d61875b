/*
 * Each test signs in, opens Main, fills the cart through the menu tab with the seek and tap
 * helpers, then switches to the cart tab and checks its screen text, the footer HTML in its
 * WebView, and the dialogs and activities it starts. The helpers walk the real view tree,
 * including adapter rows that were never laid out, and poll with Host.waitUntil until asynchronous
 * server replies have arrived. State is shared through static fields such as the cart badge count
 * and the tab groups, so settle runs after every test.
 */
package com.brirovex.pizzahotbite.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.cart.TimeAndNote;
import com.brirovex.pizzahotbite.app.tab_cart.CartPromotion;
import com.brirovex.pizzahotbite.app.tab_cart.ParentCart;
import com.brirovex.pizzahotbite.app.tab_cart.TabCart;
import com.brirovex.pizzahotbite.app.tab_menu.ParentMenu;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.host.Host;
import com.brirovex.pizzahotbite.host.HostApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The cart tab (TabCart) and its gift wheel (CartPromotion), from Main against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    /** Taps a shown text as a finger would: its nearest clickable parent, or its row in a list. */
    static void tap(View v, String text) {
        // The failure message lists all the text under v, to show why the text was not found.
        if (!seek(v, text, true)) throw new AssertionError("can't tap " + text + " in\n" + Host.texts(v));
    }

    /** Finds (or taps) a shown text under v, in list rows not laid out too. */
    static boolean seek(View v, String text, boolean click) {
        // Hidden views and all their children are skipped, so text in a GONE or INVISIBLE branch
        // can be neither found nor tapped.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            while (click && !v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return !click || v.performClick();
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built fresh by getView with no convertView, so text in rows the list
                // has not laid out is still found.
                View row = list.getAdapter().getView(i, null, list);
                // A row handed back already attached is skipped. A matching row is tapped through
                // its own clickable text first, and otherwise by the list's item click at position
                // i with id i.
                if (row.getParent() == null && seek(row, text, false))
                    return !click || seek(row, text, true) || list.performItemClick(row, i, i);
            }
        }
        // Children are searched in order, so the first match in tree order is the one tapped.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (seek(((ViewGroup) v).getChildAt(i), text, click)) return true;
        return false;
    }

    static String screen(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    static void waitFor(Activity a, String text) {
        Host.waitUntil(() -> screen(a).contains(text));
    }

    /** The activity that the given one (or its group) started last, now running. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = null;
        // Looks at the given activity and then each parent up the group chain, then at the
        // application, because a tab's screen may start activities through any of these.
        for (Activity a = from; next == null && a != null; a = a.getParent()) next = shadowOf(a).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started class is checked before it is built and run through create, start and
        // resume.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static Dialog dialog(String text) {
        // Polls until a showing dialog contains the text, then looks it up again to return it.
        Host.waitUntil(() -> Host.showing(Dialog.class, text) != null);
        return Host.showing(Dialog.class, text);
    }

    /** Adds a product from the menu tab: its category, the product (times taps), and its option if it has one. */
    static void addFromMenu(String category, String product, String option, int times) {
        APP.mTabHost.setCurrentTab(0);
        View menu = ParentMenu.group.getWindow().getDecorView();
        // The menu's lists come from server replies, so each tap waits until its text is there.
        Host.waitUntil(() -> seek(menu, category, false));
        tap(menu, category);
        Host.waitUntil(() -> seek(menu, product, false));
        for (int i = 0; i < times; i++) {
            // The badge count before this tap; the wait below ends only once this add has been
            // counted, so each pass adds one item before the next starts.
            int before = APP.count_badge_cart;
            tap(menu, product);
            // A product with options opens a choice screen, where the option and Add to order
            // finish the add.
            if (option != null) {
                Host.waitUntil(() -> seek(menu, option, false));
                tap(menu, option);
                tap(menu, "Add to order");
            }
            Host.waitUntil(() -> APP.count_badge_cart > before);
        }
        while (ParentMenu.group.history.size() > 1) ParentMenu.group.back();
    }

    static TabCart cartTab() {
        APP.mTabHost.setCurrentTab(1);
        // The cart screen is the activity the cart group's LocalActivityManager holds under
        // id_tab_cart.
        return (TabCart) ParentCart.group.getLocalActivityManager().getActivity("id_tab_cart");
    }

    /** A signed-in user's cart with six Garlic Bread, which earns the gift wheel. */
    static TabCart cartThatEarnedTheGift() {
        Host.signIn();
        Host.startMain();
        // Six Garlic Bread at £3.50 make £21.00, and this cart is the one the gift tests expect to
        // earn the offer.
        addFromMenu("Sides", "Garlic Bread", null, 6);
        TabCart cart = cartTab();
        waitFor(cart, "Win a gift");
        return cart;
    }

    static String footer(TabCart cart) {
        // The footer is HTML the cart loads into webView1 with a base URL; the shadow keeps the
        // last data passed.
        return shadowOf((WebView) cart.getWindow().getDecorView().findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void cartShowsLinesAndTotalsPerTypeAndChecksOut() {
        Host.signIn();
        Host.startMain();
        addFromMenu("Sides", "Garlic Bread", null, 2);
        addFromMenu("Sides", "Chicken Wings", "Garlic mayo", 1);
        TabCart cart = cartTab();
        waitFor(cart, "Chicken Wings");
        // Collection comes first: the lines, the header's total and count, the footer.
        String shown = screen(cart);
        // Two Garlic Bread at £3.50 are £7.00, and Chicken Wings with Garlic mayo is £5.25,
        // together £12.25 for 3 items; each line shows quantity, x, name, any option and price.
        assertTrue(shown, shown.contains("Order total (3 items)\n£12.25\nCheckout\n2\nx\nGarlic Bread\n£7.00\n1\nx\nChicken Wings\nGarlic mayo\n£5.25\n"));
        assertTrue(footer(cart).contains("Collection from"));
        // Delivery reloads with the delivery fee.
        tap(cart.getWindow().getDecorView(), "Delivery");
        // Delivery adds the £2.50 fee: £12.25 + £2.50 = £14.75.
        waitFor(cart, "£14.75");
        assertTrue(footer(cart).contains("Delivery fee: £2.50"));
        tap(cart.getWindow().getDecorView(), "Checkout");
        // The confirmation names the order type, and for delivery its positive button leads to
        // address selection.
        dialog("Your order will be sent as DELIVERY").findViewById(R.id.positive).performClick();
        assertEquals("com.brirovex.pizzahotbite.app.cart.AddressSelect",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        tap(cart.getWindow().getDecorView(), "Collection");
        waitFor(cart, "£12.25");
        tap(cart.getWindow().getDecorView(), "Checkout");
        dialog("Your order will be sent as COLLECTION").findViewById(R.id.positive).performClick();
        // For collection the same button opens the time and note screen instead.
        TimeAndNote time = open(cart, TimeAndNote.class);
        waitFor(time, "Collection time");
    }

    @Test
    public void deliveryUnderTheMinimumShowsTheServersMessage() {
        Host.signIn();
        Host.startMain();
        addFromMenu("Drinks", "Cola 330ml", null, 1);
        TabCart cart = cartTab();
        waitFor(cart, "Cola 330ml");
        tap(cart.getWindow().getDecorView(), "Delivery");
        // One Cola at £1.20 plus the £2.50 fee shows £3.70.
        waitFor(cart, "£3.70");
        tap(cart.getWindow().getDecorView(), "Checkout");
        // The £12.00 minimum less the £1.20 of goods leaves the £10.80 named in the message.
        dialog("The minimum order for delivery is £12.00. Please add £10.80 more or collect your order.");
        // A guest (signed out after the cart loaded) is sent to log in instead.
        APP.main_user = null;
        // With main_user cleared, the same Checkout opens LoginMain.
        tap(cart.getWindow().getDecorView(), "Checkout");
        open(cart, LoginMain.class);
    }

    @Test
    public void editDeletesLinesUntilTheCartIsEmpty() {
        Host.signIn();
        Host.startMain();
        addFromMenu("Drinks", "Cola 330ml", null, 1);
        addFromMenu("Drinks", "Still Water 500ml", null, 1);
        TabCart cart = cartTab();
        waitFor(cart, "Still Water 500ml");
        View list = cart.findViewById(R.id.list);
        // Delete icons stay hidden until Edit is tapped; findViewById gives the first row's icon.
        assertFalse(list.findViewById(R.id.img_delete).isShown());
        tap(cart.getWindow().getDecorView(), "Edit");
        Host.waitUntil(() -> list.findViewById(R.id.img_delete).isShown());
        // Deletes the first line, Cola, leaving one Still Water at £1.00.
        list.findViewById(R.id.img_delete).performClick();
        Host.waitUntil(() -> !screen(cart).contains("Cola 330ml"));
        assertTrue(screen(cart).contains("Order total (1 items)\n£1.00"));
        list.findViewById(R.id.img_delete).performClick();
        waitFor(cart, "Your cart is empty.");
        assertFalse(screen(cart), screen(cart).contains("Still Water"));
        // Emptying the cart also brings the tab badge count back to 0.
        assertEquals(0, APP.count_badge_cart);
    }

    @Test
    public void deletingTheLastLineHidesTheGiftWheelItHadEarned() {
        TabCart cart = cartThatEarnedTheGift();
        tap(cart.getWindow().getDecorView(), "Edit");
        View list = cart.findViewById(R.id.list);
        Host.waitUntil(() -> list.findViewById(R.id.img_delete).isShown());
        // The six Garlic Bread share one line, so a single delete empties the cart.
        list.findViewById(R.id.img_delete).performClick();
        waitFor(cart, "Your cart is empty.");
        assertFalse(screen(cart), screen(cart).contains("Win a gift"));
    }

    @Test
    public void closedStoreNoticeShowsOnce() {
        Host.signIn();
        // The stand-in's store stays closed for the whole week: it opens at 23:59 and closes at 00:00.
        JsonObject store = ReflectionHelpers.getField(ReflectionHelpers.getField(HostApp.backend, "restaurant"), "store");
        // Changed before startMain, so the cart's first load already reads the closed hours; item
        // 0 of each day is left as it is.
        for (JsonElement day : store.getAsJsonArray("hours")) {
            ((JsonArray) day).set(1, new JsonPrimitive("23:59"));
            ((JsonArray) day).set(2, new JsonPrimitive("00:00"));
        }
        Host.startMain();
        addFromMenu("Drinks", "Cola 330ml", null, 1);
        TabCart cart = cartTab();
        // The notice shows when the cart tab first loads, and its text ends with the two button
        // labels.
        Dialog notice = dialog("We are closed right now. You can still order for later today.\nCancel\nOK");
        // The dialog's title, Closed, comes before the message.
        assertTrue(Host.texts(notice.getWindow().getDecorView()).startsWith("Closed"));
        notice.findViewById(R.id.positive).performClick();
        // A reload (delivery) does not show it again.
        tap(cart.getWindow().getDecorView(), "Delivery");
        waitFor(cart, "£3.70");
        // Checked only after the reloaded total has appeared.
        assertEquals(null, Host.showing(Dialog.class, "We are closed"));
    }

    @Test
    public void giftWheelAddsItsPrizeToTheCart() {
        // Gives every media source a 1000 ms length and no preparation delay, so the player shadow
        // accepts the wheel's sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TabCart cart = cartThatEarnedTheGift();
        tap(cart.getWindow().getDecorView(), "Win a gift");
        CartPromotion wheel = (CartPromotion) ParentCart.group.getLocalActivityManager().getCurrentActivity();
        // The latest dialog is the loading dialog shown while the wheel's data loads; the spin
        // waits until it closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        Host.waitUntil(() -> !loading.isShowing());
        wheel.findViewById(R.id.lay_spin).performClick();
        // Moves the main looper's clock on five seconds, so the spin and its end run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog won = dialog("You won ");
        // The prize is read from the wheel's own text, as the test does not fix which prize comes
        // up.
        String prize = ((TextView) wheel.findViewById(R.id.tv_prom)).getText().toString();
        assertTrue(Host.texts(won.getWindow().getDecorView()).contains("You won " + prize + "! It has been added to your cart."));
        won.findViewById(R.id.status_ok).performClick();
        waitFor(cart, prize);
        assertFalse(screen(cart).contains("Win a gift"));
        // The prize adds a seventh item but nothing to the £21.00 total.
        assertTrue(screen(cart).contains("Order total (7 items)\n£21.00"));
    }

    @Test
    public void giftWheelThatFailedToLoadDoesNotSpin() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TabCart cart = cartThatEarnedTheGift();
        // With the backend stopped the wheel's load fails, which brings up the general error
        // dialog.
        HostApp.backend.stop();
        tap(cart.getWindow().getDecorView(), "Win a gift");
        CartPromotion wheel = (CartPromotion) ParentCart.group.getLocalActivityManager().getCurrentActivity();
        dialog("An unexpected error occurred.").findViewById(R.id.status_ok).performClick();
        wheel.findViewById(R.id.lay_spin).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A rotation still at 0 shows that the spin button did nothing after the failed load.
        assertEquals(0f, wheel.findViewById(R.id.img_spin).getRotation(), 0f);
    }
}
