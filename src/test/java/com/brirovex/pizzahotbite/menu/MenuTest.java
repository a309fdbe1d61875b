/*
 * Drives the app's menu tab end to end under Robolectric against the local Backend server. Each
 * test starts the main screen through Host, gets the menu activity from ParentMenu's activity
 * group, and polls its list adapter until the screens' server replies arrive. The helpers read
 * rows through the adapter rather than laid-out children, advance the main looper's clock for
 * timed slider and dialog steps, and fire the pull-to-refresh listener directly. reseed restarts
 * the backend on an edited seed. State lives in statics on APP, ParentMenu.group and
 * HostApp.backend and carries from one step of a test to the next. ProductsTest imports several of
 * these helpers statically.
 */
package com.brirovex.pizzahotbite.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.StartMain;
import com.brirovex.pizzahotbite.SelfAd;
import com.brirovex.pizzahotbite.app.tab_menu.ParentMenu;
import com.brirovex.pizzahotbite.app.tab_menu.Products;
import com.brirovex.pizzahotbite.app.tab_menu.TabMenu;
import com.brirovex.pizzahotbite.host.Host;
import com.brirovex.pizzahotbite.host.HostApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BiConsumer;

import server.Backend;
import tr.brirovex.extras.MyInfoDialog;
import tr.brirovex.extras.MyStatusDialog;

/** Start and the menu tab run from SplashScreen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    @Test
    public void signedInMenuShowsBadgesCategoriesSliderGiftAdAndOpensProducts() {
        // The cart post below reads APP.main_user.id, so signing in has to come first.
        Host.signIn();
        // A garlic bread left in the cart from an earlier visit.
        APP.post1(Arrays.<NameValuePair>asList(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)),
                new BasicNameValuePair("param3", APP.base64Encode("201"))), APP.path + "/send_cart_list.php");
        // startMain hands back the main activity, whose tab widget must hold four tabs.
        assertEquals(4, Host.startMain().getTabHost().getTabWidget().getChildCount());
        assertEquals("1.7", StartMain.version);
        TabMenu menu = menu();
        ListView list = menu.findViewById(R.id.list);
        // rows stays -1 until an adapter is set, so this waits for the category load itself and
        // not merely for any count.
        Host.waitUntil(() -> rows(list) == 4);
        // With the sign-in and the cart post above, the notification badge shows 2 and the cart
        // badge shows the one garlic bread.
        assertEquals(View.VISIBLE, APP.tv_badge_notification.getVisibility());
        assertEquals("2", APP.tv_badge_notification.getText().toString());
        assertEquals(View.VISIBLE, APP.tv_badge_cart.getVisibility());
        assertEquals("1", APP.tv_badge_cart.getText().toString());
        // Row 0 is a text block, not a category, and row 1 is the first category.
        assertEquals("Fresh from the oven\nAll our pizzas are hand-stretched and baked to order.\n", Host.texts(row(list, 0)));
        assertEquals("Pizzas\n", Host.texts(row(list, 1)));

        ViewPager pager = menu.findViewById(R.id.pager1);
        assertEquals(3, pager.getAdapter().getCount());
        int page = pager.getCurrentItem();
        // Idling 5100 ms lets the slider's timer move on exactly one page, wrapping modulo 3: from
        // page 2 it returns to 0.
        later(5100);
        assertEquals((page + 1) % 3, pager.getCurrentItem());

        // The gift pop-up opened on start is the latest dialog here.
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(gift instanceof MyInfoDialog && gift.isShowing());
        assertTrue(Host.texts(gift.getWindow().getDecorView()).startsWith("Spend 20.00 or more"));
        gift.findViewById(R.id.info_button).performClick();
        assertFalse(gift.isShowing());
        // The ad screen starts 300 ms after the dialog closes, so the clock has to move before
        // started() finds it.
        later(300);
        Intent ad = started();
        assertEquals(SelfAd.class.getName(), ad.getComponent().getClassName());
        // Only the tail after the [#][#] separator, the ad text, is checked.
        assertTrue(ad.getStringExtra("onemli").endsWith("[#][#]Family deal: 2 large pizzas and a side for 24.99"));
        // Builds the ad screen from the very intent that was started, to check that it shows the
        // text it was given.
        Activity selfAd = Robolectric.buildActivity(SelfAd.class, ad).setup().get();
        assertEquals("Family deal: 2 large pizzas and a side for 24.99\n", Host.texts(selfAd.findViewById(R.id.tv_ad_text)));

        // Tapping the text row pushes nothing, so the group's history still holds only the menu
        // view.
        row(list, 0).performClick();
        assertEquals(1, ParentMenu.group.history.size());
        // Tapping a category pushes the products view onto ParentMenu's history.
        row(list, 1).performClick();
        assertEquals(ParentMenu.id_products, top().getId());
        Products products = (Products) ParentMenu.group.getLocalActivityManager().getActivity("id_products");
        assertEquals("Pizzas", ((TextView) products.findViewById(R.id.tv_baslik)).getText().toString());
        // The products screen takes its title from the tapped row at once, but its list only after
        // its own server call.
        Host.waitUntil(() -> rows((ListView) products.findViewById(R.id.list)) == 2);
        // The back button pops the products view, which leaves the menu on top again.
        products.findViewById(R.id.top_left).performClick();
        assertEquals(ParentMenu.id_tab_menu, top().getId());
    }

    @Test
    public void commentsAndStoreInfoModesShowTheirRowsAndReloadOnPull() throws Exception {
        Host.startMain();
        TabMenu menu = menu();
        ListView list = menu.findViewById(R.id.list);
        Host.waitUntil(() -> rows(list) == 4);

        // The second radio switches the list to customer comments, five rows in the seed.
        menu.findViewById(R.id.lay_radio2).performClick();
        Host.waitUntil(() -> rows(list) == 5);
        View first = row(list, 0);
        assertEquals("Amy R.\n02.03.2024\nBest margherita in town, arrived hot.\n", Host.texts(first));
        // starOf returns the star image's resource id; five stars here, three for the recycled row
        // below.
        assertEquals(R.drawable.ic_star5, starOf(first));
        View reply = row(list, 1);
        assertEquals("Restaurant reply\nReply\nThank you Amy, see you soon!\n", Host.texts(reply));
        // A reply row the list recycles for a plain comment shows that comment's date and stars.
        View recycled = list.getAdapter().getView(list.getHeaderViewsCount() + 2, reply, list);
        assertEquals("Tom B.\n28.02.2024\nTasty but delivery took an hour.\n", Host.texts(recycled));
        assertEquals(R.drawable.ic_star3, starOf(recycled));
        Object comments = list.getAdapter();
        // A new adapter object, and not only an equal row count, proves the pull really reloaded
        // the comments.
        pull(menu);
        Host.waitUntil(() -> list.getAdapter() != comments && rows(list) == 5);

        // The third radio shows store info: seven opening-hours rows plus a header with the map,
        // the address and a web view.
        menu.findViewById(R.id.lay_radio3).performClick();
        Host.waitUntil(() -> rows(list) == 7);
        assertEquals("Monday\n00:00 - 23:59\n", Host.texts(row(list, 0)));
        View info = menu.findViewById(R.id.lay_main);
        String map = "Map 53.79740, -1.54380 zoom 14\nSample Eatery 14 Market Street, Leeds (53.79740, -1.54380)\n";
        assertTrue(Host.texts(info).startsWith(map + "Sample Eatery\n"));
        assertTrue(shadowOf((android.webkit.WebView) menu.findViewById(R.id.webView1))
                .getLastLoadDataWithBaseURL().data.contains("14 Market Street"));
        Object hours = list.getAdapter();
        pull(menu);
        Host.waitUntil(() -> list.getAdapter() != hours && rows(list) == 7);
        // After the reload the header still begins with the map line.
        assertTrue(Host.texts(info).startsWith(map));

        menu.findViewById(R.id.img_call).performClick();
        Dialog call = ShadowDialog.getLatestDialog();
        // The call dialog shows the store's number, and its call button starts a dial intent with
        // that number as typed.
        assertEquals("0113 496 0000", ((TextView) call.findViewById(R.id.txt_no)).getText().toString());
        call.findViewById(R.id.tv_call).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0113 496 0000", dial.getDataString());
        // The directions link prints the coordinates with six decimals, so 53.79740 shows as
        // 53.797400.
        menu.findViewById(R.id.img_path).performClick();
        assertEquals("http://maps.google.com/maps?daddr=53.797400,-1.543800 (Sample Eatery)", started().getDataString());
    }

    @Test
    public void guestSeesNoBadgesAndALostBackendShowsTheErrorDialog() throws Exception {
        Host.startMain();
        TabMenu menu = menu();
        ListView list = menu.findViewById(R.id.list);
        Host.waitUntil(() -> rows(list) == 4);
        // Without a sign-in both tab badges stay hidden.
        assertEquals(View.GONE, APP.tv_badge_notification.getVisibility());
        assertEquals(View.GONE, APP.tv_badge_cart.getVisibility());

        // With the backend stopped the pull fails, the error dialog appears, and the list keeps
        // the four rows it already had.
        HostApp.backend.stop();
        pull(menu);
        assertEquals("An unexpected error occurred. Please try again.\nOK\n", status());
        assertEquals(4, rows(list));
    }

    @Test
    public void emptyMenuWithVideoHeaderAndAStoreLinkGift() throws Exception {
        // The seed is edited before start: no categories, a header video served by the new
        // backend, and popup entries 2 and 3 replaced.
        reseed((seed, base) -> {
            seed.add("categories", new JsonArray());
            seed.getAsJsonObject("header").addProperty("video", base + "/images/promo_video.png");
            seed.getAsJsonArray("popup").set(2, new JsonPrimitive("https://shop.example/app"));
            seed.getAsJsonArray("popup").set(3, new JsonPrimitive("ACT"));
        });
        Host.startMain();
        TabMenu menu = menu();
        ListView list = menu.findViewById(R.id.list);
        // rows is 0 here, so the wait is for the adapter itself.
        Host.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, rows(list));
        assertEquals(View.GONE, menu.findViewById(R.id.lay_slider).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lay_video).getVisibility());
        View ring = menu.findViewById(R.id.progress);
        // The progress ring hides once the header video has downloaded, and the counter then reads
        // %100.
        Host.waitUntil(() -> ring.getVisibility() == View.GONE);
        assertEquals("%100", ((TextView) menu.findViewById(R.id.tv_percentage)).getText().toString());
        VideoView video = menu.findViewById(R.id.video);
        // Each poll idles the looper 100 ms so the video's delayed start can run.
        Host.waitUntil(() -> { later(100); return shadowOf(video).getVideoURIString() != null; });
        // The video plays from the file saved under APP.video_file_prefix, not from the remote
        // URL.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + APP.video_file_prefix + "/promo_video.png"));

        // The gift's button here opens the store link and finishes the whole menu group.
        ShadowDialog.getLatestDialog().findViewById(R.id.info_button).performClick();
        Intent link = started();
        assertEquals("https://shop.example/app", link.getDataString());
        assertTrue(ParentMenu.group.isFinishing());
    }

    // ---- helpers ----

    /** Waits for the app's status dialog, reads it and closes it with its OK button. */
    static String status() {
        Host.waitUntil(() -> Host.showing(MyStatusDialog.class, "") != null);
        Dialog dialog = Host.showing(MyStatusDialog.class, "");
        String text = Host.texts(dialog.getWindow().getDecorView());
        dialog.findViewById(R.id.status_ok).performClick();
        // Waiting for the dismissal keeps this dialog from being found again by the next lookup.
        Host.waitUntil(() -> !dialog.isShowing());
        return text;
    }

    /**
     * The menu screen is the group's child activity kept under the key id_tab_menu.
     */
    static TabMenu menu() {
        return (TabMenu) ParentMenu.group.getLocalActivityManager().getActivity("id_tab_menu");
    }

    /**
     * The last view in the group's history is the one on screen.
     */
    static View top() {
        return ParentMenu.group.history.get(ParentMenu.group.history.size() - 1);
    }

    /**
     * Header views are not counted: five adapter entries with one header give 4, and no adapter at
     * all gives -1.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Builds a fresh view for the position past the headers, with no view to recycle, so it works
     * whether or not the list has been laid out.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    static int starOf(View row) {
        ImageView img = row.findViewById(R.id.img);
        // A hidden star image counts as 0, which no drawable resource id equals.
        return img.getVisibility() == View.VISIBLE ? shadowOf(img.getDrawable()).getCreatedFromResId() : 0;
    }

    static void later(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity a child of the menu group last started. */
    static Intent started() {
        // Each call consumes one recorded start, so a second call returns the next one or null.
        return shadowOf((Activity) ParentMenu.group).getNextStartedActivity();
    }

    /** Pulls the screen's list down, as SwipeRefreshLayout hands the gesture to its listener. */
    static void pull(Activity screen) throws Exception {
        // The listener sits in a private field; if the library renames it, getDeclaredField throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.refresh))).onRefresh();
    }

    /** Restarts the backend stand-in on an edited copy of its seed and points the app at it. */
    static void reseed(BiConsumer<JsonObject, String> edit) throws Exception {
        int port;
        // Binding port 0 asks the system for a free port; the socket is closed so the backend can
        // bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The path is relative to the working directory the tests run in.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The edit receives the new base URL so any URL it seeds points at this server.
        edit.accept(seed, "http://127.0.0.1:" + port);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        HostApp.backend.stop();
        // The seed property is set only around the start call and cleared even if start throws, so
        // it does not leak into later starts.
        System.setProperty("backend.seed", file.toString());
        try {
            HostApp.backend = Backend.start(port);
        } finally {
            System.clearProperty("backend.seed");
        }
        // The app's statics still point at the old server until they are set here.
        APP.online = HostApp.backend.base() + "/check_con.php";
        APP.path = HostApp.backend.base() + "/mobil";
    }
}
