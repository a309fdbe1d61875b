/*
 * Sets up process-wide state when the application starts, and offers static helpers used from
 * activities. onCreate opens the "myPrefs" preferences and their shared editor, moves the backend
 * URLs when a "server" system property is set, creates the image loaders, restores the saved user
 * from JSON, resets the order fields to empty strings, and then asks Firebase for an instance
 * token, which it stores under "regId" once the request succeeds. The other methods are stateless
 * helpers, apart from PreparedListener, which writes the static mediaPlayer.
 */
package com.brirovex.pizzahotbite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.TabHost;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.singhajit.sherlock.core.Sherlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

import tr.brirovex.classes.USER;
import tr.brirovex.extras.ImageLoader;
import tr.brirovex.extras.ImageLoaderCircle;
import tr.brirovex.extras.MyStatusDialog;
import tr.brirovex.extras.MyTextView;

public class APP extends Application {

    public static TabHost mTabHost = null;
    public static String device_id = "";
    public static SharedPreferences myPrefs;
    public static SharedPreferences.Editor e;
    public static String app_name = "Sample Eatery";

    public static ImageLoader imageLoade;
    public static ImageLoaderCircle imageLoadeCircler;
    public static String android_id = "NOT_PERMITED";
    public static String language_id = "2";

    public static String package_name = BuildConfig.APPLICATION_ID;

    /**
     * Stays null when no "USER" JSON is stored in preferences; onCreate fills it from that JSON
     * otherwise.
     */
    public static USER main_user = null;

    /**
     * These defaults, with path and IMAGE_REQUEST_URL, are replaced in onCreate when the "server"
     * property is set.
     */
    public static String online = "https://sample-eatery.example/check_con.php";

    public static String path = "https://sample-eatery.example/mobil";

    public static MyTextView tv_badge_cart;
    public static MyTextView tv_badge_notification;

    public static int count_badge_cart = 0;
    public static int count_badge_notification = 0;

    public static String IMAGE_REQUEST_URL = "https://sample-eatery.example/mobil/account_panel/add_profile_image.php";

    public static String file_prefix = "SAMPLEEATERY";
    public static String video_file_prefix = file_prefix + "/" + "videos";

    /**
     * Keyed by the string constants below, whose values equal their own field names; onCreate
     * resets the first twelve of them to "".
     */
    public static HashMap<String, String> order_params = new HashMap<>();

    //paramet listesi
    public static String address_detail = "address_detail";
    public static String address_postcode = "address_postcode";
    public static String address_id = "address_id";
    public static String order_payment_method_option = "order_payment_method_option";
    public static String telephone = "telephone";
    public static String full_name = "full_name";
    public static String delivery_time = "delivery_time";
    public static String total_payment = "total_payment";
    public static String delivery_type = "delivery_type";
    public static String delivery_comment = "delivery_comment";
    public static String payment_sepatator = "payment_sepatator";
    public static String payment_type = "payment_type";
    /**
     * onCreate does not seed this key or payment_card_info, so order_params.get returns null for
     * them until a value is put.
     */
    public static String part_total_amount_visible = "part_total_amount_visible";
    public static String payment_card_info = "payment_card_info";
    /**
     * Set by PreparedListener to the player that has just been prepared.
     */
    public static MediaPlayer mediaPlayer;
    @Override
    public void onCreate() {

        super.onCreate();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This second assignment is the one kept, so every later read and write uses the private
        // "myPrefs" file.
        myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
        // One shared editor; changes only reach the file after commit or apply. It is created
        // before the Firebase listener is registered, because that callback writes through it.
        e = myPrefs.edit();
        // The "server" setting (a system property) points the app at another backend.
        String server = System.getProperty("server");
        if (server != null) {
            // "/check_con.php" and "/mobil" are appended directly, so the property value should
            // have no trailing slash.
            online = server + "/check_con.php";
            path = server + "/mobil";
            // Built from the new path, so the upload URL follows the override.
            IMAGE_REQUEST_URL = path + "/account_panel/add_profile_image.php";
        }
        imageLoade = new ImageLoader(getApplicationContext());
        imageLoadeCircler = new ImageLoaderCircle(getApplicationContext());

        Gson gson = new Gson();

        // "USER" holds the Gson JSON of a USER; a missing key leaves main_user null.
        String json_user = myPrefs.getString("USER", null);
        if (json_user != null) {
            main_user = gson.fromJson(json_user, USER.class);
        }else{
            main_user = null;

        }
        // Forced to "2" again in onConfigurationChanged, so a locale change never alters it.
        language_id = "2";


        order_params.put(address_detail,"");
        order_params.put(address_postcode,"");
        order_params.put(address_id,"");
        order_params.put(order_payment_method_option,"");
        order_params.put(telephone,"");
        order_params.put(full_name,"");
        order_params.put(delivery_time,"");
        order_params.put(total_payment,"");
        order_params.put(delivery_type,"");
        order_params.put(delivery_comment,"");
        order_params.put(payment_sepatator,"");
        order_params.put(payment_type,"");

        // The request is asynchronous. On failure the callback returns without writing anything,
        // and commit writes "regId" synchronously.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener( new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        APP.e.putString( "regId" , task.getResult().getToken());
                        APP.e.commit();
                    }
                } );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        language_id = "2";
    }

    /**
     * Form-encodes the pairs as UTF-8, posts them to url, and returns the response body read as
     * UTF-8, or "fail" on a ClientProtocolException or IOException. The call blocks until the
     * whole body has been read, and other exceptions propagate to the caller.
     */
    public static String post1(List nameValuePairs, String url) {
        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        String result = "error";

        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity, "UTF-8");

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "fail";
        } catch (IOException e) {
            e.printStackTrace();
            result = "fail";
        }

        return result;

    }

    /**
     * The pattern has no grouping and the separator is forced to '.' whatever the locale, so 3.5
     * gives "3.50" and 1234.567 gives "1234.57". A null argument makes format throw.
     */
    public static String formatFigureTwoPlaces(Double gelen) {
        DecimalFormat decim = new DecimalFormat("##0.00");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setMaximumFractionDigits(2);
        decim.setMinimumFractionDigits(2);
        decim.setDecimalFormatSymbols(otherSymbols);
        return decim.format(gelen);
    }

    /**
     * Same as the two-place version but with one fraction digit: 4.0 gives "4.0" and 3.14 gives
     * "3.1".
     */
    public static String formatFigureOnePlaces(Double gelen) {
        DecimalFormat decim = new DecimalFormat("##0.0");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setMaximumFractionDigits(1);
        decim.setMinimumFractionDigits(1);
        decim.setDecimalFormatSymbols(otherSymbols);
        return decim.format(gelen);
    }


    /**
     * The string is encoded as UTF-8 bytes, and NO_WRAP keeps the result on one line with no
     * trailing newline, so "ab" gives "YWI=".
     */
    public static String base64Encode(String gelen) {
        String base64 = "";
        byte[] data = null;
        try {
            data = gelen.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        return base64;
    }

    public static String base64Decode(String gelen) {

        String myData = "";
        // DEFAULT accepts input that contains line breaks; input that is not valid Base64 makes
        // decode throw IllegalArgumentException rather than returning "fail".
        byte[] data = Base64.decode(gelen, Base64.DEFAULT);
        try {
            myData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            myData = "fail";
            e.printStackTrace();
        }

        return myData;
    }

    /**
     * Null or empty input returns false before the platform email pattern is tried.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String getDeviceId(Context context) {
        String deviceId;

        // Returns ANDROID_ID when the platform provides one, and falls back to Build.SERIAL only
        // when that lookup returns null.
        deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (deviceId != null) {
            return deviceId;
        } else {
            return android.os.Build.SERIAL;
        }
    }

    public static boolean isPhoneNumberValid(String phoneNumber)
    {
        boolean isValid = false;

        // Requires the exact shape "(5dd) ddd-dddd" or "(5dd) ddd dddd": "(532) 123-4567" matches,
        // while "532 123 4567" and "(432) 123-4567" do not.
        String expression = "^\\(5(\\d{2})\\)[ ](\\d{3})[- ](\\d{4})$";
        CharSequence inputStr = phoneNumber;
        // Create a Pattern object
        Pattern pattern = Pattern.compile(expression);
        // Create Matcher object
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches()) isValid = true;
        return isValid;
    }

    public static void show_status( Activity gelen,int id, String txt){
        // The activity is passed as both of the first two constructor arguments; id and txt are
        // handed through unchanged.
        MyStatusDialog msdAlertDialog = new MyStatusDialog(gelen,gelen,id,txt);
        msdAlertDialog.show();
    }

    public static void show_status_with_dismiss(Activity gelen, int id, String txt, DialogInterface.OnDismissListener listener){
        MyStatusDialog msdAlertDialog = new MyStatusDialog(gelen,gelen,id,txt);
        // The listener is attached before show, so it also runs for this dialog's first dismissal.
        msdAlertDialog.setCustomDismiss(listener);
        msdAlertDialog.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so Sherlock is initialised before any of the
        // setup above.
        Sherlock.init(this);
    }

    /**
     * Keeps the prepared player in APP.mediaPlayer and starts it looping. Any exception from the
     * player calls is printed and swallowed.
     */
    public static MediaPlayer.OnPreparedListener PreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            APP.mediaPlayer = mp;

            try {
                if (APP.mediaPlayer.isPlaying()){
                    APP.mediaPlayer.stop();
                    APP.mediaPlayer.release();
                    APP.mediaPlayer = new MediaPlayer();
                }
                APP.mediaPlayer.setLooping(true);
                APP.mediaPlayer.start();
                // The volume is set to zero on both channels right after start, so the loop plays
                // silently.
                APP.mediaPlayer.setVolume(0,0);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    };



    public static String getElement(Document input, String name) {
        // Returns the text of the first element with that tag, or "" when there is none: for
        // <a>x</a><a>y</a> and name "a" it returns "x".
        return input.getElementsByTagName(name).getLength() > 0 ? input.getElementsByTagName(name).item(0).getTextContent() : "";
    }

}
