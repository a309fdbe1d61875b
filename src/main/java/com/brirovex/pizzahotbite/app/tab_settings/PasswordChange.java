/*
 * Lets a signed-in user change their password from the settings tab. The Done button and the Enter
 * key on the new-password field run the same checks: the typed old password must match the one
 * cached in APP.main_user, and the new one must not be blank. When both pass, a background
 * Connection first probes APP.online for the text ONLINE, then posts the encoded id, both
 * passwords, language id and a fixed "A" to the change_password script. The reply's part1 picks
 * the outcome and part2 carries the message shown, and on OK the new password is saved into the
 * stored USER JSON.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;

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

import tr.brirovex.classes.USER;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PasswordChange extends Activity {

    /**
     * Captured from the fields on submit and then read by Connection on its worker thread, so the
     * request sends what was typed at that moment.
     */
    protected String old_pass;
    protected String new_pass;
    EditText et_old;
    EditText et_new;
    MyTextView tv_baslik;
    MyTextView tv_done;
    /**
     * Taken from getParent(); the progress dialog and every status message are attached to that
     * parent activity rather than to this one.
     */
    private Activity m_activity;
    private TransparentProgressDialog pd;
    /**
     * Filled by doInBackground from the reply rows; onPostExecute shows respPart2 as the message
     * for both the OK and FAIL outcomes.
     */
    private String respPart1;
    private String respPart2;
    private ImageView img_left;
    LinearLayout top_left;

    @Override
    public void onBackPressed() {
        ParentSettings.group.back();
    }

    /**
     * Consumes the Back key so that the parent group pops this screen instead of the default
     * finish; all other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ParentSettings.group.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the dialog is built, because the dialog is created on the parent
        // activity.
        this.m_activity = this.getParent();
        this.pd = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout.z_password_change);

        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_change_password));
        img_left = findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_close_black);
        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ParentSettings.group.back();
            }
        });

        tv_done = findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideKeyboard(et_old);
                old_pass = et_old.getText().toString();
                new_pass = et_new.getText().toString();

                // Checks run in order: old password not blank, then an exact, case-sensitive match
                // with the cached password, then new password not blank. Trim is only used for the
                // blank tests, so typing "abc " against a stored "abc" fails the match. A new
                // password equal to the old one is accepted.
                if (old_pass.trim().length() > 0) {
                    if (old_pass.contentEquals(APP.main_user.pass)) {
                        if (new_pass.trim().length() > 0) {
                            // The dialog is shown before the task starts and is dismissed in
                            // onPostExecute whatever the result.
                            pd.show();
                            new Connection().execute("");
                        } else {
                            APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_new_password)));
                        }
                    } else {
                        APP.show_status(m_activity, 2, getResources().getString(R.string.s_old_password_wrong));
                    }
                } else {
                    APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_old_password)));
                }
            }
        });
        et_old = findViewById(R.id.et_old);
        et_new = findViewById(R.id.et_new);
        // Repeats the Done button's checks for the Enter key. Returning true only on an Enter
        // key-down consumes that key, while false for every other key lets the field keep handling
        // normal typing.
        et_new.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        hideKeyboard(et_old);
                        old_pass = et_old.getText().toString();
                        new_pass = et_new.getText().toString();

                        if (old_pass.trim().length() > 0) {
                            if (old_pass.contentEquals(APP.main_user.pass)) {
                                if (new_pass.trim().length() > 0) {
                                    pd.show();
                                    new Connection().execute("");
                                } else {
                                    APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_new_password)));
                                }
                            } else {
                                APP.show_status(m_activity, 2, getResources().getString(R.string.s_old_password_wrong));
                            }
                        } else {
                            APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_old_password)));
                        }
                        return true;
                    }
                }
                return false;
            }
        });


    }

    /**
     * Hiding the keyboard only needs a window token, so passing either field closes it for the
     * whole screen.
     */
    private void hideKeyboard(final EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Produces "true", "error", "hata" or the default "false". "false" covers an offline probe, a
     * null or "fail" reply and any exception. onPostExecute shows the server text only for true
     * and error, and a generic error for the rest.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String resp = "false";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Allows up to 60 seconds each to connect and to read for the reachability probe.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream stream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, "UTF-8"));
                String s = "";
                String line = null;
                while ((line = reader.readLine()) != null) {
                    s += line;
                }
                // readLine drops the line breaks, so the joined body must be exactly ONLINE.
                // Otherwise nothing is posted and the result stays "false".
                if (s.contentEquals("ONLINE")) {
                    {
                        XMLParser parser = new XMLParser();
                        Document doc = null;
                        NodeList nl = null;
                        Element e;
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        // Each value is Base64-encoded with APP.base64Encode before it is posted
                        // as param1 to param5.
                        nameValuePairs.add(new BasicNameValuePair("param1", APP
                                .base64Encode(APP.main_user.id))); // id
                        nameValuePairs.add(new BasicNameValuePair("param2", APP
                                .base64Encode(old_pass))); // old password
                        nameValuePairs.add(new BasicNameValuePair("param3", APP
                                .base64Encode(new_pass))); // new password
                        nameValuePairs.add(new BasicNameValuePair("param4", APP
                                .base64Encode(APP.language_id)));
                        nameValuePairs.add(new BasicNameValuePair("param5", APP
                                .base64Encode("A")));

                        String retun_txt = APP.post1(nameValuePairs, APP.path
                                + "/account_panel/change_password.php");
                        if (retun_txt != null && !retun_txt.contentEquals("fail")) {
                            // Drops everything up to and including the first '>', so a reply such
                            // as '<?xml ...?><rows>…' is parsed from '<rows>…'. With no '>' at
                            // all, indexOf gives -1 and substring(0) keeps the whole text.
                            int first_index = retun_txt.indexOf(">");
                            retun_txt = retun_txt.substring(first_index + 1);
                            doc = parser.getDomElement(retun_txt);
                            if (doc != null)
                                nl = doc.getElementsByTagName("row");
                            respPart1 = null;
                            // Every row overwrites both parts, so only the last row's values
                            // decide the outcome.
                            for (int i = 0; i < nl.getLength(); i++) {
                                e = (Element) nl.item(i);
                                respPart1 = APP.base64Decode(parser.getValue(e,
                                        "part1"));
                                respPart2 = APP.base64Decode(parser.getValue(e,
                                        "part2"));
                            }
                            if (respPart1.contentEquals("OK")) {
                                resp = "true";
                                USER user = new USER();
                                // The whole user object is serialised again so that the stored
                                // copy holds the new password on the next launch. commit writes it
                                // before the task returns.
                                APP.main_user.setPass(new_pass);

                                Gson gsonObj = new Gson();
                                String Json_USER = gsonObj
                                        .toJson(APP.main_user);
                                APP.e.putString("USER", Json_USER);
                                APP.e.commit();
                            } else if (respPart1.contentEquals("FAIL")) {
                                resp = "error";
                            } else {
                                resp = "hata";
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                APP.show_status(m_activity, 0, respPart2);
            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, respPart2);
            } else {

                APP.show_status(m_activity, 1,
                        getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }

    }

}
