/*
 * Handles Firebase data messages whose "message" entry holds JSON. onMessageReceived takes "body"
 * from that JSON and sends the raw "message" text inside the app as a broadcast. It then calls
 * generateNotification, which posts a notification that opens SplashScreen with that body. The
 * channel is created on Android O and later, just before posting.
 */
package com.brirovex.pizzahotbite;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * A fixed ID, so each new notification replaces the one before it instead of stacking.
     */
    public static final int NOTIFICATION_ID = 84628;
    /**
     * Used both as the notification channel id and in the builder, so the two must stay equal.
     */
    public static final String CHANNEL = "SAMPLE EATERY";// Default Channel id

    @Override
    public void onNewToken(String s) {
        // The new token is not stored here; APP.onCreate stores the token it gets at startup under
        // "regId".
        super.onNewToken(s);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String data = remoteMessage.getData().get("message");
        String body = "";

        // title, sound and click_action only have to be present; a missing key, or a message
        // without the "message" key, jumps to the catch and leaves body as it was.
        try {
            JSONObject jsonObject = new JSONObject(data == null ? "" : data);
            jsonObject.getString("title");
            body = jsonObject.getString("body");
            jsonObject.getString("sound");
            jsonObject.getString("click_action");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The action ends in a space, so receivers must register for this exact string. The extra
        // carries the raw JSON text, which is null when the message had no "message" entry.
        Intent intent = new Intent("SAMPLE EATERY ");
        intent.putExtra("message", data);
        // broadcast inside the app
        this.sendBroadcast(intent);

        body.split(Pattern.quote("[#]"));

        // broadcast outside the app
        generateNotification(body);
    }

    private void generateNotification(String body) {
        String title = getString(R.string.app_name);
        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP is added below
        // with addFlags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("message", body);
        // The extras tell SplashScreen what the message text and call type are.
        intent.putExtra("call_type", "0");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, with its extras
        // replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon).setContentTitle(getString(R.string.app_name)).setContentText(body);

        builder.setAutoCancel(true).setSound(soundUri).setContentIntent(pendingIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one; the system
            // keeps the existing channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(soundUri,attributes);

            notificationManager.createNotificationChannel(channel);
        }

        // On Android O and later the notification goes to the channel created above; on older
        // versions the builder's sound is used.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
