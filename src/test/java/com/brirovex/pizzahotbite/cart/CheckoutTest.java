/*
 * Robolectric tests that drive checkout end to end through the app's activities, against the
 * backend that HostApp starts for each test. The helpers chain together, and each returns the
 * screen the next one takes. cartWith signs in, starts Main and fills the cart. checkout picks
 * delivery or collection and confirms, and pay goes from TimeAndNote to a CartDetails whose
 * summary has loaded. The static main field outlives the helper that sets it, so a test can resume
 * Main later. After each test, settle waits for background server calls to end.
 */
package com.brirovex.pizzahotbite.cart;

import static com.brirovex.pizzahotbite.cart.CartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.app.cart.AddAddress;
import com.brirovex.pizzahotbite.app.cart.AddressSelect;
import com.brirovex.pizzahotbite.app.cart.AddressUpdate;
import com.brirovex.pizzahotbite.app.cart.CartDetails;
import com.brirovex.pizzahotbite.app.cart.ConfirmDetails;
import com.brirovex.pizzahotbite.app.cart.EndOfOrder;
import com.brirovex.pizzahotbite.app.cart.Feedback;
import com.brirovex.pizzahotbite.app.cart.PaymentType;
import com.brirovex.pizzahotbite.app.cart.TimeAndNote;
import com.brirovex.pizzahotbite.app.tab_cart.TabCart;
import com.brirovex.pizzahotbite.app.tab_settings.ParentSettings;
import com.brirovex.pizzahotbite.host.Host;
import com.brirovex.pizzahotbite.host.HostApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Year;
import java.util.List;

import tr.brirovex.extras.ColoredRatingBar;

/** Checkout from the cart tab: addresses, time and note, details, payment, the order, its end and feedback. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        // Waits until the AsyncTask pool has no running or queued task, then idles the main looper
        // once more.
        Host.settle();
    }

    /**
     * Holds the Main that the latest cartWith started; it stays set across tests until the next
     * cartWith replaces it.
     */
    static Main main;

    /** Signs in and puts the product in the cart (times) through the menu; Main is the one shown. */
    static TabCart cartWith(String product, int times) {
        // Sign-in comes first, because Host.signIn waits until APP.main_user is set and the cart
        // needs a signed-in user before Main starts.
        Host.signIn();
        main = Host.startMain();
        addFromMenu("Sides", product, null, times);
        TabCart cart = cartTab();
        waitFor(cart, product);
        return cart;
    }

    /** Checks the cart out as delivery or collection and gives the screen that follows. */
    static <T extends Activity> T checkout(TabCart cart, String type, Class<T> next) {
        tap(cart.getWindow().getDecorView(), type);
        // Any type but "Delivery" waits on the second radio layout, so "Collection" selects
        // lay_radio2 before Checkout is pressed.
        Host.waitUntil(() -> cart.findViewById(type.equals("Delivery") ? R.id.lay_radio1 : R.id.lay_radio2).isSelected());
        tap(cart.getWindow().getDecorView(), "Checkout");
        dialog("Your order will be sent as").findViewById(R.id.positive).performClick();
        return open(cart, next);
    }

    /** From TimeAndNote (times loaded) through ConfirmDetails and the payment choice to CartDetails with its summary. */
    static CartDetails pay(TimeAndNote time, String payment) {
        // Callers must first wait for the time text, since Done is pressed here without checking
        // that the slots have loaded.
        time.findViewById(R.id.tv_done).performClick();
        ConfirmDetails confirm = open(time, ConfirmDetails.class);
        assertTrue(screen(confirm).contains("Name\nTest User\nPhone\n07700 900123"));
        confirm.findViewById(R.id.tv_done).performClick();
        PaymentType types = open(confirm, PaymentType.class);
        waitFor(types, "Card");
        assertTrue(screen(types).contains("Cash\nCard"));
        tap(types.getWindow().getDecorView(), payment);
        CartDetails details = open(types, CartDetails.class);
        // The summary stays null until the WebView has loaded HTML, so this waits for the
        // server-built summary rather than just the activity.
        Host.waitUntil(() -> summary(details) != null);
        return details;
    }

    /**
     * Gives the HTML from the WebView's last loadDataWithBaseURL call, or null before any load;
     * the null check lets waitUntil poll without a NullPointerException.
     */
    static String summary(CartDetails details) {
        WebView web = details.findViewById(R.id.webView1);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The screen comes back to the front (its onPause and onResume run). */
    static void returnTo(Activity a) {
        // Pause comes before resume, the order a real return takes; tests call this after the
        // screen above closes and before they wait for a changed list.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /**
     * Presses the positive button of the dialog that shows the given text.
     */
    static void ok(String text) {
        dialog(text).findViewById(R.id.positive).performClick();
    }

    @Test
    public void cashOrderEndsWithAnEmptyCartAndAnOrderInTheList() {
        // Four pieces at £3.50 each make the £14.00 item line checked below.
        TabCart cart = cartWith("Garlic Bread", 4);
        AddressSelect select = checkout(cart, "Delivery", AddressSelect.class);
        waitFor(select, "5 Park Row, Leeds");
        tap(select.getWindow().getDecorView(), "5 Park Row, Leeds");
        TimeAndNote time = open(select, TimeAndNote.class);
        waitFor(time, "As soon as possible");
        assertTrue(screen(time).contains("Delivery time"));
        time.findViewById(R.id.tv_time).performClick();
        Dialog times = dialog("Choose a time");
        // The last slot the server lists: "As soon as possible" when nothing later is left today.
        ListAdapter slots = ((ListView) times.findViewById(R.id.list)).getAdapter();
        // Count minus one is the last index, so with three slots item 2 is picked; the chosen text
        // is reused in the thank-you check, so the test holds at any time of day.
        String slot = (String) slots.getItem(slots.getCount() - 1);
        tap(times.getWindow().getDecorView(), slot);
        assertEquals(slot, ((TextView) time.findViewById(R.id.tv_time)).getText().toString());
        ((EditText) time.findViewById(R.id.et_message)).setText("Ring twice");
        CartDetails details = pay(time, "Cash");
        // Passing the summary as the message prints the whole HTML when the check fails.
        assertTrue(summary(details), summary(details).contains("4 x Garlic Bread</td><td>£14.00"));
        assertTrue(summary(details).contains("Test User<br/>07700 900123<br/>test@example.com</p><p>Delivery to 5 Park Row, Leeds LS1 4AP<br/>Payment: Cash"));
        details.findViewById(R.id.tv_complete).performClick();
        // Declining the tip keeps the total free of any tip before the order is confirmed.
        dialog("Would you like to add a tip?").findViewById(R.id.layNo).performClick();
        ok("Your order request will be sent.");
        // The lay_second panel appears only after the order request has gone through.
        Host.waitUntil(() -> details.findViewById(R.id.lay_second).isShown());
        // Stripping the prefix leaves the bare code, which is used below to find the order in the
        // history.
        String code = ((TextView) details.findViewById(R.id.tv_order)).getText().toString().replace("Order code: ", "");
        // £16.50 is £2.50 above the £14.00 of items for this delivery order with no tip.
        assertTrue(screen(details).contains("Thank you Test User, your delivery order of £16.50 has been received (" + slot + ")."));
        // Back in Main: the cart is empty, its badge gone, and the order is in the list.
        details.findViewById(R.id.tv_close).performClick();
        open(details, Main.class);
        // The Main kept in the static field is paused and resumed before the cart tab is checked
        // for emptiness.
        returnTo(main);
        waitFor(cart, "Your cart is empty.");
        assertEquals(View.GONE, APP.tv_badge_cart.getVisibility());
        // Moves to tab index 3, then waits on ParentSettings.group, the screen from which the
        // order history opens.
        APP.mTabHost.setCurrentTab(3);
        waitFor(ParentSettings.group, "Order history");
        tap(ParentSettings.group.getWindow().getDecorView(), "Order history");
        waitFor(ParentSettings.group, code);
        // The history row shows the order type, the total and the code, in that order.
        assertTrue(screen(ParentSettings.group).contains("Delivery\n£16.50\n" + code));
    }

    @Test
    public void cardOrderWithATipIsRefusedUntilBillingAccepts() {
        TabCart cart = cartWith("Garlic Bread", 1);
        // A collection order skips address selection and opens TimeAndNote directly.
        TimeAndNote time = checkout(cart, "Collection", TimeAndNote.class);
        waitFor(time, "Collection time");
        CartDetails details = pay(time, "Card");
        // Choosing card changes the complete button's label from the cash flow's.
        assertEquals("Continue to card details", ((TextView) details.findViewById(R.id.tv_complete)).getText().toString());
        details.findViewById(R.id.tv_complete).performClick();
        dialog("Would you like to add a tip?").findViewById(R.id.layYes).performClick();
        Dialog tips = dialog("Choose a tip");
        // The tip options arrive asynchronously, so this waits until the £ 2.00 option can be
        // found before tapping it.
        Host.waitUntil(() -> seek(tips.getWindow().getDecorView(), "£ 2.00", false));
        tap(tips.getWindow().getDecorView(), "£ 2.00");
        tips.findViewById(R.id.layOk).performClick();
        Dialog card = dialog("Card information");
        // One item at £3.50 plus the £2.00 tip gives the £5.50 charged.
        assertEquals("£5.50", ((TextView) card.findViewById(R.id.payment_amount)).getText().toString());
        ViewGroup form = card.findViewById(R.id.card_form);
        ((EditText) form.getChildAt(1)).setText("4242424242424241");
        ((EditText) form.getChildAt(2)).setText(String.format("12/%02d", (Year.now().getValue() + 1) % 100));
        ((EditText) form.getChildAt(3)).setText("123");
        card.findViewById(R.id.btn_pay).performClick();
        // The first card number is refused on the form as not valid, before any order request is
        // sent.
        dialog("The card details are not valid.").findViewById(R.id.status_ok).performClick();
        ((EditText) form.getChildAt(1)).setText("4242424242424242");
        card.findViewById(R.id.btn_pay).performClick();
        ok("Your order request will be sent.");
        // The corrected number passes the form and the order request is confirmed, but the backend
        // declines the payment.
        dialog("Your card payment was declined.").findViewById(R.id.status_ok).performClick();
        // A declined payment leaves the success panel hidden, and the same card dialog stays
        // usable.
        assertFalse(details.findViewById(R.id.lay_second).isShown());
        // Once the backend is told to accept cards, pressing Pay again on the same form succeeds.
        HostApp.backend.acceptCards(true);
        card.findViewById(R.id.btn_pay).performClick();
        ok("Your order request will be sent.");
        Host.waitUntil(() -> details.findViewById(R.id.lay_second).isShown());
        // A collection order adds nothing to the item and tip, unlike the £2.50 difference in the
        // delivery test.
        assertTrue(screen(details).contains("your collection order of £5.50 has been received"));
    }

    @Test
    public void addressesAreAddedAndEditedAndShowInBothLists() {
        AddressSelect select = checkout(cartWith("Garlic Bread", 4), "Delivery", AddressSelect.class);
        waitFor(select, "5 Park Row, Leeds");
        // The top-right button on the selection list opens the screen for managing addresses.
        select.findViewById(R.id.top_right).performClick();
        AddressUpdate update = open(select, AddressUpdate.class);
        waitFor(update, "5 Park Row, Leeds");
        // Add: each empty field is named in turn.
        update.findViewById(R.id.top_right).performClick();
        AddAddress add = open(update, AddAddress.class);
        // Saving an empty form names the postcode first; only once the postcode is filled does it
        // ask for the full address.
        add.findViewById(R.id.tv_right).performClick();
        dialog("Please enter your postcode.").findViewById(R.id.status_ok).performClick();
        ((EditText) add.findViewById(R.id.et_post)).setText("LS2 7EY");
        add.findViewById(R.id.tv_right).performClick();
        dialog("Please enter your full address.").findViewById(R.id.status_ok).performClick();
        ((EditText) add.findViewById(R.id.et_address)).setText("1 New Street, Leeds");
        add.findViewById(R.id.tv_right).performClick();
        // Saving goes through the server, so the test waits for the form to finish before resuming
        // the list.
        Host.waitUntil(add::isFinishing);
        returnTo(update);
        waitFor(update, "1 New Street, Leeds");
        // Edit: the form holds the address.
        tap(update.getWindow().getDecorView(), "1 New Street, Leeds");
        // Tapping an existing address reopens AddAddress as an edit form that is filled with that
        // address.
        AddAddress edit = open(update, AddAddress.class);
        assertEquals("LS2 7EY", ((EditText) edit.findViewById(R.id.et_post)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_address)).setText("2 New Street, Leeds");
        edit.findViewById(R.id.tv_right).performClick();
        Host.waitUntil(edit::isFinishing);
        returnTo(update);
        waitFor(update, "2 New Street, Leeds");
        // The edit replaces the address rather than adding a second one.
        assertFalse(screen(update), screen(update).contains("1 New Street"));
        // The top-left button closes the management screen and returns to the selection list.
        update.findViewById(R.id.top_left).performClick();
        returnTo(select);
        waitFor(select, "2 New Street, Leeds");
        // Both lists show each address followed by its postcode, with the original address first.
        assertTrue(screen(select).contains("5 Park Row, Leeds\nLS1 4AP\n2 New Street, Leeds\nLS2 7EY"));
        tap(select.getWindow().getDecorView(), "2 New Street, Leeds");
        open(select, TimeAndNote.class);
        // Choosing an address stores its postcode in APP.order_params under APP.address_postcode.
        assertEquals("LS2 7EY", APP.order_params.get(APP.address_postcode));
    }

    @Test
    public void endOfOrderOpensFeedbackWhichSendsTheRatings() {
        Host.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndOfOrder.class);
        // EndOfOrder is started directly, with order_id and order_desc extras in place of a
        // finished order.
        EndOfOrder end = Robolectric.buildActivity(EndOfOrder.class, intent.putExtra("order_id", "100042").putExtra("order_desc", "On its way")).setup().get();
        assertTrue(screen(end).contains("Order code: 100042\nOn its way"));
        end.findViewById(R.id.tv_close).performClick();
        // Close starts Main, yet the same EndOfOrder is still used below to open feedback.
        open(end, Main.class);
        end.findViewById(R.id.tv_evaluate).performClick();
        Feedback feedback = open(end, Feedback.class);
        waitFor(feedback, "How was the food?");
        ViewGroup form = feedback.findViewById(R.id.lay_form);
        // The form holds three rating rows, one per question, each starting at the lowest label.
        assertEquals(3, form.getChildCount());
        assertTrue(screen(feedback).contains("How was the food?\nVery bad\nHow was the delivery?\nVery bad\nHow was the app?\nVery bad"));
        ((ColoredRatingBar) form.getChildAt(1).findViewById(R.id.coloredRatingBar1)).setRating(4);
        // Rating 4 sets the row's label to "Good" and its face image to rat4.
        assertEquals("Good", ((TextView) form.getChildAt(1).findViewById(R.id.tv2)).getText().toString());
        assertEquals(R.drawable.rat4, shadowOf(((ImageView) form.getChildAt(1).findViewById(R.id.img_smile)).getDrawable()).getCreatedFromResId());
        ((EditText) feedback.findViewById(R.id.et_message)).setText("Hot and quick");
        feedback.findViewById(R.id.tv_send).performClick();
        dialog("Thank you for your feedback!").findViewById(R.id.status_ok).performClick();
        // Reads the feedback list of the backend's restaurant by reflection; in each sent row,
        // fields 1 to 3 are the user, the ratings and the message.
        List<String[]> sent = ReflectionHelpers.getField(ReflectionHelpers.getField(HostApp.backend, "restaurant"), "feedback");
        // The untouched rows are sent as 1.0 and the rated row as 4.0, so the ratings read
        // 1.0,4.0,1.0.
        assertEquals("Test User 1.0,4.0,1.0 Hot and quick", sent.get(0)[1] + " " + sent.get(0)[2] + " " + sent.get(0)[3]);
        // Opened from the order it returns to Main; opened from the settings it just closes.
        ShadowLooper.idleMainLooper();
        open(feedback, Main.class);
        // Copying the first intent keeps its order extras, and call_type "1" marks feedback opened
        // from the settings.
        Feedback fromSettings = Robolectric.buildActivity(Feedback.class, new Intent(intent).setClass(end, Feedback.class).putExtra("call_type", "1")).setup().get();
        fromSettings.onBackPressed();
        assertTrue(fromSettings.isFinishing());
    }

    @Test
    public void feedbackSentWhenItsFormFailedShowsTheError() {
        Host.signIn();
        // With the backend stopped, the Feedback form cannot load, so an error dialog appears as
        // soon as the screen is set up.
        HostApp.backend.stop();
        Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent(RuntimeEnvironment.getApplication(), Feedback.class).putExtra("call_type", "1")).setup().get();
        dialog("An unexpected error occurred").findViewById(R.id.status_ok).performClick();
        // Sending from the failed form shows the same error again.
        feedback.findViewById(R.id.tv_send).performClick();
        dialog("An unexpected error occurred");
    }
}
