/*
 * Shows a feedback form whose questions and star-label texts are downloaded from the server, and
 * sends the chosen star ratings plus a free-text message back. onCreate wires the views and starts
 * Connection. Connection fills the formPart fields on a background thread, and on the UI thread
 * componenets() turns them into one rating row per question inside lay_form. The send button reads
 * those rows into rating and message and starts Connection2, which posts them and shows the
 * server's reply text. Back navigation depends on call_type: "0" brings Main to the front, and any
 * other value just finishes this screen.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.ColoredRatingBar;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Feedback extends Activity {
    /**
     * Indexed by whole star count minus one, so a row may only reach five stars; a sixth star
     * would run past the five drawables.
     */
    int[] smiles = {R.drawable.rat1, R.drawable.rat2, R.drawable.rat3, R.drawable.rat4, R.drawable.rat5};
    Activity m_activity;
    /**
     * Overwritten in onCreate from the launching intent, so the intent must carry a "call_type"
     * extra; if it is missing, the contentEquals checks in the back handlers throw.
     */
    String call_type = "0";
    MyTextView tv_baslik;
    private ImageView img_left;
    private LinearLayout top_left;
    private TransparentProgressDialog pd;
    /**
     * Filled by Connection from the last "row" element of the form reply and read by
     * componenets(); ratePart1 and ratePart2 hold the status and display text of the send reply.
     */
    public String formPart1, ratePart1, ratePart2;
    public String[] formPart2, formPart3, formPart4;
    public String formPart5;
    /**
     * Both are rebuilt by the send button just before Connection2 runs, and Connection2 reads them
     * from its background thread.
     */
    public String message;
    public String rating;
    private MyTextView tv_send;
    private LinearLayout lay_form;
    private ActionEditText et_message;
    private ImageView second_target;
    private ColoredRatingBar first_target;

    @Override
    public void onBackPressed() {
        // CLEAR_TOP with an existing Main in the task removes the activities above it, this one
        // included, instead of stacking a new Main on top.
        if (call_type.contentEquals("0")) {
            Intent intent = new Intent(m_activity, Main.class);
            intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling never runs and the same
        // call_type rule applies as in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (call_type.contentEquals("0")) {
                Intent intent = new Intent(m_activity, Main.class);
                intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // One dialog is shared by both loads; each onPostExecute dismisses it.
        pd = new TransparentProgressDialog(m_activity, "", true);
        call_type = getIntent().getStringExtra("call_type");
        setContentView(R.layout.z_feedback);
        tv_baslik = findViewById(R.id.tv_baslik);
        // The header bar layout is shared with other screens, so its title and back icon are set
        // here.
        tv_baslik.setText(getString(R.string.s_feedback));
        img_left = findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_prew_white);
        rating = "";
        message = "";
        top_left = findViewById(R.id.top_left);
        // Also triggered from code after a successful send, so closing the success message leaves
        // the screen the same way as pressing back.
        top_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (call_type.contentEquals("0")) {
                    Intent intent = new Intent(m_activity, Main.class);
                    intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });

        tv_send = findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // et_message is assigned further down in onCreate, but clicks can only arrive
                // after onCreate returns.
                message = et_message.getText().toString();
                rating = "";
                // lay_form holds one row per formPart2 entry, built by componenets() in the same
                // order. Before the form has loaded, or when its load failed, it holds none and the
                // rating stays empty.
                for (int i = 0; i < lay_form.getChildCount(); i++) {

                    // Each row comes from R.layout.z_feedback_row, which must contain a
                    // ColoredRatingBar with this id, or the cast fails.
                    ColoredRatingBar coloredRatingBar1 = (ColoredRatingBar) lay_form.getChildAt(i).findViewById(R.id.coloredRatingBar1);
                    float rating_part = coloredRatingBar1.getRating();

                    if (i == 0) {
                        // Example: three rows at 4, 2.5 and 5 stars give "4.0,2.5,5.0", because
                        // String.valueOf(float) always writes a decimal part.
                        rating = String.valueOf(rating_part);
                    } else {
                        rating += "," + String.valueOf(rating_part);
                    }
                }
                pd.show();
                // Nothing blocks a second tap while a send is in progress; each tap starts a new
                // Connection2.
                new Connection2().execute("");
            }
        });

        lay_form = findViewById(R.id.lay_form);
        // Starting empty keeps the send loop from counting any rows the layout file may hold, so
        // lay_form only ever contains rows added by componenets().
        lay_form.removeAllViews();
        et_message = findViewById(R.id.et_message);
        pd.show();
        // The form rows appear only after this finishes with "true"; until then lay_form is empty.
        new Connection().execute("");
    }


    /**
     * Builds the question rows from formPart2, formPart3 and formPart4. Only the first "[#]"
     * section of formPart3 and formPart4 is used, and these are shared by all rows. This must run
     * on the UI thread after Connection has filled those fields.
     */
    private void componenets() {
        String[] part3 = formPart3[0].split("-");
        String[] temp_part4 = formPart4[0].split("-");

        // Example: formPart3[0] = "h-a-b-c-d-e" splits into six parts, so max is 5 and every bar
        // gets five stars. The star labels come from formPart4[0], which must split into at least
        // as many parts, or the copy loop below goes out of bounds.
        int max = part3.length - 1;
        String[] trimmed_part3 = new String[max];
        String[] part4 = new String[(temp_part4.length - 1)];

        // The first entry of each dash-separated list is skipped
        int x = 0;
        // Copies parts 1..max into index 0..max-1 of both arrays, so part4[k] is the label for k+1
        // stars.
        for (int i = 1; i < part3.length; i++) {
            trimmed_part3[x] = part3[i];
            part4[x] = temp_part4[i];
            x++;
        }
        for (int i = 0; i < formPart2.length; i++) {
            final View row = LayoutInflater.from(this).inflate(R.layout.z_feedback_row, null, false);
            final ImageView img_smile = row.findViewById(R.id.img_smile);
            final MyTextView tv1 = row.findViewById(R.id.tv1);
            // Question texts may contain HTML markup, which is rendered rather than shown as tags.
            tv1.setText(Html.fromHtml(formPart2[i]));
            final MyTextView tv2 = row.findViewById(R.id.tv2);
            final ColoredRatingBar coloredRatingBar1 = row.findViewById(R.id.coloredRatingBar1);
            coloredRatingBar1.setNumStars(max);
            coloredRatingBar1.setOnRatingBarChangeListener(new ColoredRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(ColoredRatingBar ratingBar, float ratings, boolean fromUser) {
                    // A bar cannot be left at zero: dragging below one star snaps it back to one.
                    if (ratings < 1) {
                        ratingBar.setRating(1);
                    } else {
                        // Fractional ratings are truncated. For example, 3.5 stars uses part4[2]
                        // and smiles[2], the same as 3 stars.
                        tv2.setText(part4[(int) ratings - 1]);
                        img_smile.setImageResource(smiles[(int) ratings - 1]);
                    }
                }
            });
            // Every question starts at one star, so an untouched row is sent as "1.0".
            coloredRatingBar1.setRating(1);
            lay_form.addView(row);
            if (i == 0) {
                first_target = coloredRatingBar1;
                second_target = img_smile;
            }
        }
    }

    private class Connection extends AsyncTask<String, Void, String> {
        /**
         * First checks that the endpoint at APP.online answers with exactly "ONLINE". Lines are
         * joined without separators, so a body split over lines still matches. Only then does it
         * post the base64-encoded user id, language id and "A" to get_feedback.php. Any exception,
         * including a null user or a reply without rows, ends in "false". Any result other than
         * "true" leads to the same generic error on screen.
         */
        protected String doInBackground(String... path) {
            String result = "";
            try {
                URL u = new URL(APP.online);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Both timeouts are 60 000 ms, so a stalled server keeps the progress dialog up
                // for up to a minute per phase.
                c.setReadTimeout(60 * 1000);
                c.setConnectTimeout(60 * 1000);
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();
                InputStream is = c.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                StringBuilder builder = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (builder.toString().contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    String xml = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    xml = APP.post1(params, APP.path
                            + "/feedback/get_feedback.php");

                    if ((xml != null) && (!xml.contentEquals("fail"))) {
                        // Everything up to and including the first ">" is dropped before parsing,
                        // and the rest goes to the DOM parser.
                        Document doc = parser.getDomElement(xml.substring(xml.indexOf(">") + 1));
                        NodeList nl = null;
                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }

                        // If the reply has several rows, each one overwrites the fields, so only
                        // the last row's values remain.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            formPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            String t2 = APP.base64Decode(parser.getValue(e, "part2"));
                            String t3 = APP.base64Decode(parser.getValue(e, "part3"));
                            String t4 = APP.base64Decode(parser.getValue(e, "part4"));
                            String t5 = APP.base64Decode(parser.getValue(e, "part5"));

                            // Each part is split on the literal separator "[#]". For example,
                            // "Q1[#]Q2" gives two questions and so two rating rows.
                            formPart2 = t2.split("\\[#\\]");
                            formPart3 = t3.split("\\[#\\]");
                            formPart4 = t4.split("\\[#\\]");
                            formPart5 = t5;
                        }
                        // A reply that parses but carries an empty part1 is treated as no form,
                        // and componenets() is not called.
                        if (formPart1 != null && !formPart1.contentEquals("")) {
                            result = "true";
                        } else {
                            result = "yok";
                        }
                    } else {
                        result = "hata";
                    }
                } else {
                    result = "bos";
                }
            } catch (Exception e) {
                result = "false";
            }
            return result;

        }

        /**
         * Runs on the UI thread after doInBackground, so it can build views from the formPart
         * fields written in the background.
         */
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                componenets();

            } else {
                APP.show_status(m_activity, 1,
                        getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }
    }

    private class Connection2 extends AsyncTask<String, Void, String> {
        /**
         * Uses the same "ONLINE" gate as Connection, then posts language id, rating list, message,
         * user id, full name and "A" to send_feedback.php.
         */
        protected String doInBackground(String... path) {
            String result = "";
            try {
                URL u = new URL(APP.online);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setReadTimeout(60 * 1000);
                c.setConnectTimeout(60 * 1000);
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();
                InputStream is = c.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                StringBuilder builder = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (builder.toString().contentEquals("ONLINE")) {
                    GPSTracker gps = new GPSTracker(m_activity);

                    if (gps.canGetLocation()) {

                        gps.getLatitude();
                        gps.getLongitude();

                    }
                    XMLParser parser = new XMLParser();
                    String xml = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(rating)));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(message)));
                    String param4 = "";
                    // The user id falls back to an empty string when no user is signed in.
                    if (APP.main_user != null)
                        param4 = APP.main_user.id;
                    params.add(new BasicNameValuePair("param4", APP.base64Encode(param4)));
                    params.add(new BasicNameValuePair("param5", APP.base64Encode(APP.main_user.name + " " + APP.main_user.surname)));
                    params.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
                    xml = APP.post1(params, APP.path
                            + "/feedback/send_feedback.php");

                    if ((xml != null) && (!xml.contentEquals("fail"))) {
                        Document doc = parser.getDomElement(xml.substring(xml.indexOf(">") + 1));
                        NodeList nl = null;
                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }

                        // Cleared first so that an "OK" left over from an earlier send cannot
                        // count as success for this one.
                        ratePart1 = null;
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            ratePart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            ratePart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }
                        // If no row came back, ratePart1 is null and this throws, which ends in
                        // "false".
                        if (ratePart1.contentEquals("OK")) {
                            result = "true";
                        } else {
                            result = "error";
                        }
                    } else {
                        result = "hata";
                    }
                } else {
                    result = "bos";
                }
            } catch (Exception e) {
                result = "false";
            }
            return result;

        }

        /**
         * On "true", ratePart2 is shown as a success message, and closing that message navigates
         * away. On "error", ratePart2 is shown with status type 2, so the server's own text
         * explains the rejection.
         */
        protected void onPostExecute(String result) {

            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                APP.show_status_with_dismiss(m_activity, 0,
                        ratePart2,
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface arg0) {
                                top_left.performClick();
                            }
                        }
                );
            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2,
                        ratePart2);
            } else {
                APP.show_status(m_activity, 1,
                        getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }
    }

}
