/*
 * Lets the signed-in user edit their first name, last name, email and phone, and replace their
 * profile photo. onCreate fills the form from the shared APP.main_user and tries to resolve a city
 * from the device location. Save checks the fields, then Connection confirms the server reports
 * ONLINE, posts the base64-encoded fields, and on "OK" replaces APP.main_user and stores it as
 * JSON under "USER". The photo path runs from menuDialog through ImagePicker to onActivityResult,
 * which shows a preview and a confirm dialog, and then Connection3 uploads the file. Both tasks
 * share the progress dialog pd and report "true", "error" or "false" to onPostExecute.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.gson.Gson;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.USER;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MultipartRequest;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.MyZoomImageDialog;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyProfileSetting  extends AppCompatActivity {
    private Activity m_activity;
    private MyTextView tv_baslik;
    MyTextView tv_right,tv_done;
    LinearLayout top_left;


    ImageView img_left;
    ImageView img,img_photo;

    EditText et_mail,et_firstname,et_lastname,et_phone;

    private TransparentProgressDialog pd;
    public String[] mainPart1,mainPart2,mainPart3;
    /**
     * sendPart1 and sendPart2 hold the decoded part1 status and part2 message from Connection's
     * reply; onPostExecute shows sendPart2 to the user in both the success and error cases.
     */
    public String respPart1, respPart2,respPart3, sendPart1, sendPart2;
    String sendPart1New,sendPart2new,sendPart3;


    GPSTracker gps;
    /**
     * lat and lon stay 0.0, and city and sub_city stay empty, when GPS gives no location or
     * geocoding fails; Connection then sends an empty city.
     */
    double lat = 0.0D;
    double lon = 0.0D;
    private String city = "";
    private String sub_city = "";

    protected String s_firstname = "";
    protected String s_lastname = "";
    protected String s_phone = "";
    protected String s_mail = "";

    boolean is_new_image=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_profile_update);
        m_activity = MyProfileSetting.this;

        // One progress dialog is shared by Connection and Connection3: it is shown just before
        // each task starts and dismissed in each task's onPostExecute.
        pd = new TransparentProgressDialog(m_activity, "", true);

        is_new_image=false;

        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_account_information));
        top_left = findViewById(R.id.top_left); top_left.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {finish();}});
        img_left = findViewById(R.id.img_left); img_left.setImageResource(R.drawable.b_ic_close_black);
        tv_right = findViewById(R.id.tv_right);  tv_right.setText(getString(R.string.s_save));

        // Checks run in a fixed order: first name, last name, email, then phone. The first failure
        // shows its message and nothing is sent. Values are read untrimmed, so " Ann " passes the
        // blank check and the letter check and is sent with its spaces.
        tv_right.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            s_phone = et_phone.getText().toString();
            s_firstname = et_firstname.getText().toString();
            s_lastname = et_lastname.getText().toString();
            s_mail = et_mail.getText().toString();

            if (s_firstname.trim().length() > 0) {
                // The pattern must match the whole string and allows only Unicode letters and
                // whitespace, so "José" passes while "Ann2" or "Ann-Marie" fail and show the
                // cannot-contain-numbers message.
                if (Pattern.compile("[\\p{L}\\s]+").matcher(s_firstname).matches()) {
                    if (s_lastname.trim().length() > 0) {
                        if (Pattern.compile("[\\p{L}\\s]+").matcher(s_lastname).matches()) {

                            if (s_mail.trim().length() > 0) {
                                if (APP.isValidEmail(s_mail)) {
                                    if (s_phone.trim().length() > 0) {
                                        pd.show();
                                        // The profile request starts only while is_new_image is
                                        // false; the photo is uploaded separately by Connection3.
                                        if(!is_new_image) {
                                            new Connection().execute("IMAGE_IDS");
                                        }
                                    } else {
                                        APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your,getString(R.string.s_phone)));
                                    }
                                }else{
                                    APP.show_status(m_activity, 1, getString(R.string.s_please_enter_a_valid_email_address));
                                }
                            }else{
                                APP.show_status(m_activity, 1, getString(R.string.s_please_enter_a_valid_email_address));
                            }

                        } else {
                            APP.show_status(m_activity, 2, getString(R.string.s_can_not_contain_numbers,getString(R.string.s_lastname)));
                        }
                    } else {
                        APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your,getString(R.string.s_lastname)));
                    }
                } else {
                    APP.show_status(m_activity, 2, getString(R.string.s_can_not_contain_numbers,getString(R.string.s_firstname)));
                }
            }else {
                APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your,getString(R.string.s_firstname)));
            }
        }});

        tv_done = findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            // The password screen is started inside the ParentSettings group with CLEAR_TOP, and
            // its decor view replaces the current one in that group; this screen closes so that
            // the group, and the password screen on its top, shows.
            Intent i = new Intent(m_activity, PasswordChange.class); final View view = ParentSettings.group.getLocalActivityManager().startActivity(ParentSettings.results.get(ParentSettings.id_password_change), i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
            view.setId(ParentSettings.id_password_change); ParentSettings.group.replaceView(view); finish();
        }});


        img = findViewById(R.id.img); img.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { zoom(); }});
        img_photo = findViewById(R.id.img_photo); img_photo.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { menuDialog();  }});


        et_mail  = findViewById(R.id.et_mail);
        et_firstname  = findViewById(R.id.et_firstname);
        et_lastname  = findViewById(R.id.et_lastname);
        et_phone  = findViewById(R.id.et_phone);



        gps = new GPSTracker(m_activity);

        // The Geocoder call is synchronous and asks for at most one address. An IOException is
        // only printed, so city and sub_city keep their empty defaults.
        if(gps.canGetLocation()){
            lat = gps.getLatitude();
            lon = gps.getLongitude();
            Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(lat, lon, 1);
                if (addresses.size() > 0) {
                    // The admin area fills city and the sub-admin area fills sub_city; a null part
                    // becomes "" so that base64Encode and the USER built later never receive null.
                    city = (addresses.get(0).getAdminArea() != null) ? addresses.get(0).getAdminArea() : "";
                    sub_city =  (addresses.get(0).getSubAdminArea() != null) ? addresses.get(0).getSubAdminArea() : "";
                }
            } catch (IOException e) {e.printStackTrace();}
        }


        // The fields are filled from APP.main_user here without the null check that zoom makes, so
        // this screen expects a signed-in user to be present.
        et_phone.setText(APP.main_user.mobile);
        et_mail.setText(APP.main_user.email);
        et_firstname.setText(APP.main_user.name);
        et_lastname.setText(APP.main_user.surname);

        // The same Glide chain, with centre-inside, circular crop and the logo as placeholder, is
        // reused for the preview, the cancel path and the post-upload refresh, so the avatar looks
        // the same in every state.
        Glide.with(m_activity).load(APP.main_user.getImage()).centerInside().placeholder(R.drawable.logo).circleCrop().into(img);




    }//onCreate

    //Image zoom dialog
    private void zoom() {

        if(APP.main_user!=null) {
            // The dialog title joins name and surname with one space, e.g. "Ann" and "Lee" give
            // "Ann Lee".
            MyZoomImageDialog d = new MyZoomImageDialog(m_activity, APP.main_user.getName() + " " + APP.main_user.getSurname(), APP.main_user.getImage(),null,true);

            d.show();
        }

    }


    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }



    /**
     * Runs the profile update off the main thread. The String argument passed to execute is not
     * read.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // The status stays "false" when the server is not ONLINE, when the reply is null or
            // "fail", or when any exception is swallowed below; onPostExecute turns "false" into
            // the generic error message.
            String status = "false";
            try {
                // A GET to APP.online with 60-second connect and read timeouts; the lines are
                // joined with no separator and must equal "ONLINE" exactly before anything is
                // posted.
                URL url = new URL(APP.online);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(60000);
                httpURLConnection.setConnectTimeout(60000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String controlStatus = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    controlStatus = controlStatus + line;
                }
                //By this way we understand that our server works or not.
                if (controlStatus.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();
                    NodeList nl = null;

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // Every value is base64-encoded before posting. param8 is added before param7,
                    // so the list order differs from the numbering; param7 is always the literal
                    // "A".
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(s_firstname)) );
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(s_lastname)) );
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(s_mail)) );
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(s_phone)) );

                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(city))); //city
                    nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(APP.main_user.id)));
                    nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));

                    String path = APP.path + "/account_panel/change_account_settings.php";
                    String servCont = APP.post1(nameValuePairs,path);

                    if (servCont !=null && !servCont.contentEquals("fail")) {

                        // Drops everything up to and including the first '>', e.g. "<?xml
                        // version=\"1.0\"?><rows>…" becomes "<rows>…". If there is no '>', indexOf
                        // returns -1 and the +1 keeps the whole string.
                        String xmlUTF8 = servCont.substring(servCont.indexOf(">")+1);
                        Document doc = parser.getDomElement(xmlUTF8);

                        if(doc != null)  nl = doc.getElementsByTagName("row");

                        // sendPart1 is reset first so that a value from an earlier save is not
                        // reused. When several rows come back, the last row's part1 and part2 win.
                        sendPart1 = null;
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }

                        if (sendPart1.contentEquals("OK")) {
                            // The new USER keeps id, image and pass from the current user and
                            // takes the edited fields plus the geocoded city and sub_city, so a
                            // save with no location data stores empty city values.
                            APP.main_user = new USER(APP.main_user.id,s_firstname,s_lastname,s_mail,APP.main_user.image,s_phone,city,sub_city,APP.main_user.pass);
                            // The user is saved as JSON under "USER" through APP.e, and commit
                            // writes it synchronously before the task returns.
                            Gson gson = new Gson();  String json = gson.toJson(APP.main_user);  APP.e.putString("USER",json); APP.e.commit();

                            status = "true";

                        } else {
                            status = "error";
                        }
                    }

                }
            } catch (Exception e) {
            }

            return status;
        }



        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before any message, so the progress spinner never covers the
            // result dialog.
            if(pd != null) pd.dismiss();

            if (result.contentEquals("true"))
            {


                // On success the server's part2 message is shown, and the screen closes once that
                // dialog is dismissed.
                APP.show_status_with_dismiss(m_activity, 0,sendPart2, new DialogInterface.OnDismissListener() {@Override public void onDismiss(DialogInterface dialog) {
                    finish();
                }});


            }
            else if (result.contentEquals("error"))
            {
                // A reply other than "OK" shows the server's part2 text as the error message.
                APP.show_status(m_activity, 2,sendPart2);
            }
            else
            {
                APP.show_status(m_activity,1,getResources().getString(R.string.s_an_unexpected_error_occured));
            }

        }
    }


    private void menuDialog() {

        // A full-screen dialog with a transparent window acts as a bottom sheet. Tapping lay_main
        // or op_close dismisses it, and since outside-touch cancel is off, only those views or
        // Back close it.
        final Dialog sheetDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        sheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheetDialog.setContentView(R.layout.a_option_sheet_photo);
        sheetDialog.setCancelable(true);
        sheetDialog.setCanceledOnTouchOutside(false);

        LinearLayout m_layout = sheetDialog.findViewById(R.id.lay_main);
        m_layout.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { sheetDialog.dismiss();  }});

        MyTextView op_close = sheetDialog.findViewById(R.id.op_close); op_close.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {sheetDialog.dismiss(); }});
        MyTextView op1 = sheetDialog.findViewById(R.id.opt1); op1.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            // Gallery pick with crop, compressed to about 1024 KB and scaled within 1080×1080. The
            // result comes back through onActivityResult of this activity.
            ImagePicker.Companion.with(m_activity)
                    .galleryOnly()
                    .crop()
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                    .start();
            sheetDialog.dismiss();

        }});
        MyTextView op2 = sheetDialog.findViewById(R.id.opt2); op2.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            // Same options as the gallery choice, but the image is taken from the camera.
            ImagePicker.Companion.with(m_activity)
                    .cameraOnly()
                    .crop()
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                    .start();
            sheetDialog.dismiss();

        }});
        sheetDialog.show();


    }


    String new_image_name="", new_image_path="";
    Uri new_image_uri ;
    int current_pos=0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with RESULT_OK is treated as the picker's result, whatever the requestCode
        // is. The name comes from the intent's data string and the path from ImagePicker.
        if (resultCode == RESULT_OK) {
            new_image_name=data.getDataString();
            new_image_path=ImagePicker.Companion.getFilePath(data);
            new_image_uri = Uri.fromFile(new File(new_image_path));


            // The picked image is previewed before upload; the cancel button puts back the stored
            // avatar, so the preview is never kept without a successful upload.
            Glide.with(m_activity).load(new_image_uri).centerInside().placeholder(R.drawable.logo).circleCrop().into(img);

            MyAlertDialog alert = new MyAlertDialog(m_activity,0,getString(R.string.s_profile_photo),getString(R.string.s_profile_photo_desc),getString(R.string.s_add),getString(R.string.s_cancel),true);
            alert.setNegativeClicl(new View.OnClickListener() {@Override public void onClick(View v) { alert.dismiss();

                Glide.with(m_activity).load(APP.main_user.getImage()).centerInside().placeholder(R.drawable.logo).circleCrop().into(img);
            }});

            alert.setPositiveClicl(new View.OnClickListener() {@Override public void onClick(View v) {
                alert.dismiss();
                // pd is shown here and dismissed in Connection3.onPostExecute.
                pd.show();
                new Connection3().execute("");


            }});
            alert.show();


        }

    }
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Uploads the picked photo as a multipart request; the String argument to execute is not read.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String status = "false";
            // The fields mirror Connection's encoding: base64 user id, the literal "A" and the
            // language id. The file part is added only when a URI was built in onActivityResult.
            MultipartRequest m=new MultipartRequest(m_activity);
            m.addString("param1", APP.base64Encode((APP.main_user.id)));
            m.addString("param2", APP.base64Encode(("A")));
            m.addString("param3", APP.base64Encode((APP.language_id)));//dil
            if(new_image_uri!=null)  m.addFile("file",new_image_path,new_image_name);

            String rspn=m.execute(APP.IMAGE_REQUEST_URL);
            if(rspn!=null && !rspn.contentEquals("fail") ){
                try {
                    // Unlike Connection, the whole reply is parsed with DocumentBuilder, with no
                    // prefix stripping. If the parser does not support the DOCTYPE feature, the
                    // exception is ignored and parsing goes on without it.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // reject DOCTYPE declarations where the parser supports it
                    try { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException ignored) { }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // getBytes uses the platform default charset, which must match the server's
                    // encoding for non-ASCII text to decode correctly.
                    Document doc = db.parse(new ByteArrayInputStream(rspn.getBytes()));
                    NodeList node;
                    List<Element> elements = new ArrayList<Element>();
                    node = doc.getElementsByTagName("row");

                    sendPart1New = null;
                    // APP.getElement is given the whole document rather than the row, so each pass
                    // asks the same question. The loop only decides whether the lookups run, which
                    // happens when at least one row exists.
                    for(int i=0;i<node.getLength();i++){
                        sendPart1New = APP.base64Decode(APP.getElement(doc,"part1"));
                        sendPart2new = APP.base64Decode(APP.getElement(doc,"part2"));
                        sendPart3 = APP.base64Decode(APP.getElement(doc, "part3"));
                    }
                    if(sendPart1New.contentEquals("OK")){
                        status = "true";
                        // part3 becomes the user's new image reference, and the updated user is
                        // saved under "USER" the same way Connection saves it.
                        APP.main_user.setImage(sendPart3);  Gson gson = new Gson();  String json = gson.toJson(APP.main_user);  APP.e.putString("USER",json); APP.e.commit();
                    }else{    status = "error";    }
                }catch (Exception e) {  e.printStackTrace();   status = "false";  }
            }
            return status;
        }



        @Override
        protected void onPostExecute(String result) {
            if(pd != null) pd.dismiss();

            if (result.contentEquals("true"))
            {
                // On success the screen stays open and the avatar is reloaded from the updated
                // APP.main_user.
                Glide.with(m_activity).load(APP.main_user.getImage()).centerInside().placeholder(R.drawable.logo).circleCrop().into(img);

            }
            else if (result.contentEquals("error"))
            {
                // A status other than "OK" shows the server's part2 text; parse failures and null
                // or "fail" replies fall through to the generic message below.
                APP.show_status(m_activity, 2,sendPart2new);
            }
            else
            {
                APP.show_status(m_activity,1,getResources().getString(R.string.s_an_unexpected_payment_error_occured));
            }
        }
    }



}
