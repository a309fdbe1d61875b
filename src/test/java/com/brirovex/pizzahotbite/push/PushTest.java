/*
 * Robolectric tests of push handling and of the photo gallery. Two tests pass a RemoteMessage
 * straight to MyFirebaseMessagingService.onMessageReceived, then read the results from Robolectric
 * shadows: the application's list of sent broadcasts and the NotificationManager's notifications.
 * The third test starts GaleriAll with three photo URLs built on HostApp.backend.base(). It waits
 * until the served bitmaps show, then pages with the next and prew views, checking the counter
 * text, the pager position and which button is enabled. Host.settle runs after every test.
 */
package com.brirovex.pizzahotbite.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.brirovex.pizzahotbite.GaleriAll;
import com.brirovex.pizzahotbite.MyFirebaseMessagingService;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.SplashScreen;
import com.brirovex.pizzahotbite.host.Host;
import com.brirovex.pizzahotbite.host.HostApp;
import com.fenrilin.touchgallery.GalleryWidget.GalleryViewPager;
import com.fenrilin.touchgallery.GalleryWidget.UrlTouchImageView2;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    @Test
    public void aMessageMakesTheBroadcastAndANotificationThatOpensSplashScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The payload is one JSON string under the "message" key, which is how the service
        // receives it, not as separate data keys.
        String json = "{\"title\":\"Sample Eatery\",\"body\":\"Your order is on its way\",\"sound\":\"default\",\"click_action\":\"OPEN\"}";
        Bundle data = new Bundle();
        data.putString("message", json);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        // The first broadcast sent is taken, so this test expects no earlier broadcast in the same
        // application.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        // The expected action is the payload's title in upper case followed by one space, while
        // the extra carries the whole JSON string unchanged.
        assertEquals("SAMPLE EATERY ", broadcast.getAction());
        assertEquals(json, broadcast.getStringExtra("message"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under its NOTIFICATION_ID constant, so the notification is looked up
        // by that id.
        Notification notification = shadowOf(manager).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("Your order is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow of the PendingIntent exposes the Intent it wraps, so the test can see which
        // screen a tap opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
        // The opened screen gets only the body text as its "message" extra, not the JSON sent in
        // the broadcast.
        assertEquals("Your order is on its way", opens.getStringExtra("message"));
    }

    @Test
    public void aMessageWithoutThePayloadKeyStillNotifies() {
        Bundle data = new Bundle();
        data.putString("title", "Sample Eatery");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The data holds only a "title" key and no "message" key, yet exactly one notification
        // must still be posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void theGalleryPagesThroughThreePhotos() {
        String images = HostApp.backend.base() + "/images/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GaleriAll.class)
                .putExtra("photo", images + "one.png[#]" + images + "two.png[#]" + images + "three.png");
        GaleriAll gallery = Robolectric.buildActivity(GaleriAll.class, intent).setup().get();
        GalleryViewPager pager = gallery.findViewById(R.id.viewer);
        TextView counter = gallery.findViewById(R.id.tv_page);
        // The assertions below need every page loaded, and each load finishes on its own time.
        Host.waitUntil(() -> loaded(pager) == 3);

        // The counter is one-based, while getCurrentItem is zero-based: two clicks move from item
        // 0 to item 2, which shows "3 / 3".
        assertEquals("1 / 3", counter.getText().toString());
        // On the first page prew is disabled; on the last page next is disabled.
        assertFalse(gallery.findViewById(R.id.prew).isEnabled());
        gallery.findViewById(R.id.next).performClick();
        gallery.findViewById(R.id.next).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 / 3", counter.getText().toString());
        assertFalse(gallery.findViewById(R.id.next).isEnabled());
        gallery.findViewById(R.id.prew).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", counter.getText().toString());
        assertTrue(gallery.findViewById(R.id.next).isEnabled());

        // The top_right view closes the gallery, so the activity must be finishing.
        gallery.findViewById(R.id.top_right).performClick();
        assertTrue(gallery.isFinishing());
    }

    /** The pages that show the photo the backend served (240 x 160), not the fallback logo. */
    private static int loaded(GalleryViewPager pager) {
        // Only the pager's child views are counted, so a page counts once its view exists and
        // holds a 240-pixel-wide bitmap.
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            UrlTouchImageView2 page = (UrlTouchImageView2) pager.getChildAt(i);
            if (page.getImageView().getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getImageView().getDrawable()).getBitmap().getWidth() == 240) n++;
        }
        return n;
    }
}
