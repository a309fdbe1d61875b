/*
 * Tests the settings tab (index 3) and the screens it opens: profile, photo upload, password
 * change, notifications, order history and terms. PromotionsTest's helpers find and tap rows by
 * scrolling the real list and read status dialogs. Rows that open a separate activity are checked
 * by the intent they start, and the profile screen is then built from that intent. Password
 * changes are confirmed by posting log-ins to the backend directly and decoding the part1 field of
 * each reply.
 */
package com.brirovex.pizzahotbite.promsettings;

import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.assertImageLoads;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.post;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.row;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.settings;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.started;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.status;
import static com.brirovex.pizzahotbite.promsettings.PromotionsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.cart.AddressUpdate;
import com.brirovex.pizzahotbite.app.cart.Feedback;
import com.brirovex.pizzahotbite.app.tab_settings.MyProfileSetting;
import com.brirovex.pizzahotbite.app.tab_settings.Notifications;
import com.brirovex.pizzahotbite.app.tab_settings.OrdersList;
import com.brirovex.pizzahotbite.app.tab_settings.OrdersListSub;
import com.brirovex.pizzahotbite.app.tab_settings.PasswordChange;
import com.brirovex.pizzahotbite.app.tab_settings.TabSettingMain;
import com.brirovex.pizzahotbite.app.tab_settings.TermConditions;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.host.Host;
import com.brirovex.pizzahotbite.host.HostApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.MyZoomImageDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void settle() {
        // Lets the screens' server calls end within this test.
        Host.settle();
    }

    @Test
    public void headerAndRowsWithTheirBadgeEachDoWhatTheySay() {
        Host.signIn();
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        View notifications = row(settings().findViewById(R.id.list), "Notifications");
        // The notifications row carries its own badge with the unread count.
        assertEquals("2", ((TextView) notifications.findViewById(R.id.badge)).getText().toString());
        String shown = Host.texts(settings().getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("Profile and settings\nTest User\ntest@example.com\nProfile\nNotifications\n2\n"));
        assertImageLoads(settings().findViewById(R.id.img));
        // This waits for the version row, whose number matches StartMain.version.
        row(settings().findViewById(R.id.list), "Version 1.7");

        // Each of these rows opens a separate activity, so only the intent it starts is checked.
        assertStarts("Profile", MyProfileSetting.class.getName());
        assertStarts("Addresses", AddressUpdate.class.getName());
        assertStarts("Feedback", Feedback.class.getName());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap("App settings").getAction());
        tapRow(settings(), "Log out");
        // Confirming the log-out clears the stored user and starts the log-in screen.
        Host.showing(MyAlertDialog.class, "Log out").findViewById(R.id.positive).performClick();
        assertNull(APP.main_user);
        assertEquals(LoginMain.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void guestSeesTheRowsAndIsAskedToLogIn() {
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        View notifications = row(settings().findViewById(R.id.list), "Notifications");
        assertEquals(View.GONE, notifications.findViewById(R.id.badge).getVisibility());
        assertFalse(Host.texts(settings().getWindow().getDecorView()).contains("Test User"));
        // For a guest each of these rows starts log-in instead of opening its screen, and the tab
        // stays on its main list.
        for (String row : new String[]{"Profile", "Notifications", "My gifts", "Log out"}) {
            assertStarts(row, LoginMain.class.getName());
        }
        assertTrue(settings() instanceof TabSettingMain);
    }

    @Test
    public void profileSavesAndTheStoredUserFollows() {
        MyProfileSetting profile = openProfile();
        EditText first = profile.findViewById(R.id.et_firstname);
        // The fields come filled from the signed-in user.
        assertEquals("Test", first.getText().toString());
        assertEquals("07700 900123", ((EditText) profile.findViewById(R.id.et_phone)).getText().toString());
        first.setText("Tess");
        profile.findViewById(R.id.tv_right).performClick();
        // Saving closes the profile and updates both APP.main_user and the user JSON kept in the
        // preferences.
        assertEquals("Your account information has been saved.", status());
        assertTrue(profile.isFinishing());
        assertEquals("Tess", APP.main_user.name);
        assertTrue(APP.myPrefs.getString("USER", "").contains("\"Tess\""));
        // Leaving the tab and coming back makes the header show the new name.
        APP.mTabHost.setCurrentTab(0);
        APP.mTabHost.setCurrentTab(3);
        Host.waitUntil(() -> Host.texts(settings().getWindow().getDecorView()).contains("Tess User"));
    }

    @Test
    public void profileChecksShowTheirMessages() {
        MyProfileSetting profile = openProfile();
        // save restores each field after its click, so every check fails only on the field it
        // sets.
        assertEquals("Your first name can not contain numbers.", save(profile, R.id.et_firstname, "Ann2"));
        assertEquals("Please enter your last name.", save(profile, R.id.et_lastname, " "));
        assertEquals("Please enter a valid e-mail address.", save(profile, R.id.et_mail, "test@"));
        assertEquals("Please enter your phone number.", save(profile, R.id.et_phone, ""));
        // With the backend gone the form passes its checks but the save fails with the generic
        // error.
        HostApp.backend.stop();
        assertEquals("An unexpected error occurred. Please try again.", save(profile, R.id.et_firstname, "Tess"));
    }

    @Test
    public void photoIsPickedUploadedShownAndZoomed() throws IOException {
        MyProfileSetting profile = openProfile();
        profile.findViewById(R.id.img_photo).performClick();
        // The photo button offers a choice; opt1 is the gallery, which asks for content with a
        // result.
        Host.showing(Dialog.class, "Choose from gallery").findViewById(R.id.opt1).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The inline bytes are written to picked.png in the cache so that the result can point at
        // a real file.
        File png = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        // Returns the file as the gallery's pick, which brings up the upload confirmation.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.showing(MyAlertDialog.class, "Profile photo").findViewById(R.id.positive).performClick();
        // After upload the user's image becomes a backend path, which is also stored in the
        // preferences.
        Host.waitUntil(() -> APP.main_user.image.contains("/images/profile-"));
        assertImageLoads(profile.findViewById(R.id.img));
        assertTrue(APP.myPrefs.getString("USER", "").contains("/images/profile-"));

        // Tapping the picture opens it in the zoom dialog, titled with the user's name.
        profile.findViewById(R.id.img).performClick();
        Host.showing(MyZoomImageDialog.class, "Test User").findViewById(R.id.zoom_close).performClick();
    }

    @Test
    public void passwordRowOpensPasswordChangeWhichChangesIt() {
        MyProfileSetting profile = openProfile();
        // The profile's done button opens the password screen in the settings tab and closes the
        // profile.
        profile.findViewById(R.id.tv_done).performClick();
        assertTrue(profile.isFinishing());
        assertTrue(settings() instanceof PasswordChange);
        // The old password is refused afterwards, and the new one is accepted.
        assertEquals("Your password has been changed.", change("123456", "654321"));
        assertEquals("FAIL", login("123456"));
        assertEquals("OK", login("654321"));
    }

    @Test
    public void passwordChecksItsFieldsAndAWrongOldOne() {
        openProfile().findViewById(R.id.tv_done).performClick();
        // Each refusal leaves the password as it was, so the original still logs in.
        assertEquals("Please enter your old password.", change(" ", "654321"));
        assertEquals("The old password is wrong.", change("12345", "654321"));
        assertEquals("Please enter your new password.", change("123456", ""));
        assertEquals("OK", login("123456"));
    }

    @Test
    public void notificationsAreListedAndARemovedOneStaysGone() {
        Host.signIn();
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        tapRow(settings(), "Notifications");
        Activity notes = settings();
        assertTrue(notes instanceof Notifications);
        ListView list = notes.findViewById(R.id.list);
        row(list, "Welcome to Sample Eatery!");
        TextView edit = notes.findViewById(R.id.tv_left);
        // The left button toggles edit mode, which shows the remove buttons and relabels itself
        // Cancel.
        edit.performClick();
        assertEquals("Cancel", edit.getText().toString());
        row(list, "Stamps").findViewById(R.id.img_remove).performClick();
        assertEquals("The notification \"Stamps\" was removed.", status());
        // The list reloads without the removed notification and keeps the rest.
        Host.waitUntil(() -> !Host.texts(list).contains("Stamps") && Host.texts(list).contains("Welcome"));

        notes.findViewById(R.id.tv_done).performClick();
        assertTrue(settings() instanceof TabSettingMain);
        // With no unread notifications left, both the row's badge and the tab's badge hide.
        Host.waitUntil(() -> row(settings().findViewById(R.id.list), "Notifications").findViewById(R.id.badge).getVisibility() == View.GONE);
        assertEquals(View.GONE, APP.tv_badge_notification.getVisibility());
        tapRow(settings(), "Notifications");
        // Reopening reloads from the server, so the removal has stuck there.
        row(settings().findViewById(R.id.list), "Welcome");
        assertFalse(Host.texts(settings().findViewById(R.id.list)).contains("Stamps"));
    }

    /** The detail opens in the tab and stays on top when the user leaves the tab and comes back. */
    @Test
    public void ordersAreListedOpenedAndRemoved() {
        Host.signIn();
        PromotionsTest.order();
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        tapRow(settings(), "Order history");
        assertTrue(settings() instanceof OrdersList);
        View order = row(settings().findViewById(R.id.list), "Collection");
        // (?s) lets .+ match the date line; the order number is 1000 followed by digits and the
        // total is the garlic bread's £3.50.
        assertTrue(Host.texts(order).matches("(?s)Collection\n£3.50\n1000\\d+\n.+\nCash\nReceived\n"));
        tapRow(settings(), "Collection");
        assertTrue(settings() instanceof OrdersListSub);
        // The order detail is HTML loaded into the web view and lists the ordered item.
        String html = shadowOf((WebView) settings().findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("1 x Garlic Bread"));

        APP.mTabHost.setCurrentTab(0);
        APP.mTabHost.setCurrentTab(3);
        // Coming back to the tab keeps the detail on top.
        assertTrue(settings() instanceof OrdersListSub);
        settings().findViewById(R.id.top_left).performClick();
        assertTrue(settings() instanceof OrdersList);
        // Deleting needs a confirmation, and the list then shows its empty view.
        row(settings().findViewById(R.id.list), "Collection").findViewById(R.id.delete).performClick();
        Host.showing(MyAlertDialog.class, "Delete").findViewById(R.id.positive).performClick();
        assertTrue(status().matches("Order 1000\\d+ was removed from your list."));
        Host.waitUntil(() -> settings().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void termsAreShownAndBackReturns() {
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        tapRow(settings(), "Terms and conditions");
        assertTrue(settings() instanceof TermConditions);
        // The terms screen opens in the tab, and its back button returns to the main list.
        assertTrue(Host.texts(settings().getWindow().getDecorView()).contains("Terms and Conditions\n1. Orders"));
        settings().findViewById(R.id.top_left).performClick();
        assertTrue(settings() instanceof TabSettingMain);
    }

    // ---- helpers ----

    /** Signs in, opens the settings tab and its profile row, and starts the profile screen it asks for. */
    static MyProfileSetting openProfile() {
        // The Profile row starts a separate activity, so it is built here from the intent the row
        // started.
        Host.signIn();
        Host.startMain();
        APP.mTabHost.setCurrentTab(3);
        Intent intent = tap("Profile");
        return Robolectric.buildActivity(MyProfileSetting.class, intent).setup().get();
    }

    /** Taps a settings row, checks that the rows scrolled past keep their own layout, and answers the screen asked for. */
    static Intent tap(String row) {
        // After the tap every laid-out row is checked: a title view is a MyTextView exactly when
        // its text is empty, except for the version row.
        tapRow(settings(), row);
        ListView list = settings().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && !title.getText().toString().startsWith("Version")) {
                assertEquals("row '" + title.getText() + "' in the other row type's layout", title.length() == 0, title instanceof MyTextView);
            }
        }
        // Returns the next recorded start, which is null when the row opened nothing outside the
        // tab.
        return started();
    }

    static void assertStarts(String row, String screen) {
        assertEquals(screen, tap(row).getComponent().getClassName());
    }

    /** Fills the password screen on top of the settings tab, sends it and answers the message shown. */
    static String change(String old, String now) {
        // The password screen has to be on top of the settings tab already.
        Activity password = settings();
        ((EditText) password.findViewById(R.id.et_old)).setText(old);
        ((EditText) password.findViewById(R.id.et_new)).setText(now);
        password.findViewById(R.id.tv_done).performClick();
        return status();
    }

    /** The backend's answer (OK or FAIL) to the seed user's log-in with this password. */
    static String login(String password) {
        String xml = post("/account_panel/login.php", "param1", "test@example.com", "param2", password);
        // Takes the text between <part1> and </part1> (7 is the opening tag's length) and
        // base64-decodes it with the platform charset.
        return new String(Base64.getDecoder().decode(xml.substring(xml.indexOf("<part1>") + 7, xml.indexOf("</part1>"))));
    }

    /** Sets one field, saves, and answers the message shown; the field is then set back. */
    static String save(MyProfileSetting profile, int field, String value) {
        EditText text = profile.findViewById(field);
        // Keeps the old text to restore once the save has been clicked.
        String was = text.getText().toString();
        text.setText(value);
        profile.findViewById(R.id.tv_right).performClick();
        text.setText(was);
        return status();
    }
}
