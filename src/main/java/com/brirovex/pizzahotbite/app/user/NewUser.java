/*
 * Collects name, surname, e-mail, password and phone, checks them on the UI thread, and on success
 * shows a progress dialog and runs Connection in the background. onCreate also tries one location
 * fix and reverse-geocodes it, so lat, lon, city and sub_city are set before any submit.
 * Connection first checks that APP.online answers ONLINE, then posts sixteen base64-encoded fields
 * to register.php and parses the XML reply. onPostExecute turns its string result into closing the
 * screen, the backend's message or a generic error.
 */
package com.brirovex.pizzahotbite.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.StartMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.USER;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * New account form. On success the new user is logged in and stored as LoginMain stores a user, and
 * the screen answers RESULT_OK with "result" = "OK" to LoginMain, which then closes too.
 */
public class NewUser extends Activity {
	private Activity m_activity;
	LinearLayout top_left;
	MyTextView tv_baslik, tv_done;
	EditText et_firstname, et_lastname, et_mail, et_pass, et_phone;
	/**
	 * These stay 0 unless GPSTracker reports that it can get a location.
	 */
	double lat = 0, lon = 0;
	String s_firstname, s_lastname, s_mail, s_pass, s_phone;
	/**
	 * respPart1 and respPart2 are written by the background task and read afterwards by
	 * onPostExecute on the UI thread.
	 */
	private String city = "", sub_city = "", respPart1, respPart2;
	private TransparentProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_new_user);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_new_user));
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_firstname = findViewById(R.id.et_firstname);
		et_lastname = findViewById(R.id.et_lastname);
		et_mail = findViewById(R.id.et_mail);
		et_pass = findViewById(R.id.et_pass);
		et_phone = findViewById(R.id.et_phone);

		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(et_firstname);
				s_firstname = et_firstname.getText().toString().trim();
				s_lastname = et_lastname.getText().toString().trim();
				s_mail = et_mail.getText().toString().trim();
				// Only the password is not trimmed, so leading or trailing spaces count as part of
				// it.
				s_pass = et_pass.getText().toString();
				s_phone = et_phone.getText().toString().trim();
				// Only the first failing field is reported, in the order of the form.
				if (s_firstname.length() == 0) {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_firstname)));
				} else if (!Pattern.compile("[\\p{L}\\s]+").matcher(s_firstname).matches()) {
					APP.show_status(m_activity, 2, getString(R.string.s_can_not_contain_numbers, getString(R.string.s_firstname)));
				} else if (s_lastname.length() == 0) {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_lastname)));
				} else if (!Pattern.compile("[\\p{L}\\s]+").matcher(s_lastname).matches()) {
					APP.show_status(m_activity, 2, getString(R.string.s_can_not_contain_numbers, getString(R.string.s_lastname)));
				} else if (!APP.isValidEmail(s_mail)) {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_a_valid_email_address));
				} else if (s_pass.length() == 0) {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your_password));
				} else if (s_phone.length() == 0) {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_phone)));
				} else {
					// The dialog is dismissed in onPostExecute, whatever the result.
					pd.show();
					new Connection().execute("");
				}
			}
		});

		// The location is read only once, here, so a later submit sends the values found when the
		// screen opened.
		GPSTracker gps = new GPSTracker(m_activity);
		if (gps.canGetLocation()) {
			lat = gps.getLatitude();
			lon = gps.getLongitude();
			Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
			try {
				// Asks for at most one address; an empty list or an IOException leaves city and
				// sub_city as "".
				List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
				if (addresses.size() > 0) {
					city = addresses.get(0).getAdminArea() != null ? addresses.get(0).getAdminArea() : "";
					sub_city = addresses.get(0).getSubAdminArea() != null ? addresses.get(0).getSubAdminArea() : "";
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Refreshes the push registration id from preferences; it is "" when none was stored.
			APP.device_id = APP.myPrefs.getString("regId", "");
			try {
				// A GET to APP.online must return a body that, with its lines joined without
				// separators, equals ONLINE exactly; otherwise the task returns "false" and no
				// registration is sent.
				URL url = new URL(APP.online);
				HttpURLConnection connn = (HttpURLConnection) url.openConnection();
				// Both timeouts are 60000 ms, that is one minute.
				connn.setReadTimeout(1 * 60000);
				connn.setConnectTimeout(1 * 60000);
				connn.setRequestMethod("GET");
				connn.setDoInput(true);
				connn.connect();
				InputStream stream = connn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String respserv = "", line;
				while ((line = reader.readLine()) != null) {
					respserv += line;
				}
				if (!respserv.contentEquals("ONLINE")) {
					return "false";
				}
				XMLParser parser = new XMLParser();
				String device = "", android_ver = "";
				try {
					// These values feed param13 and param14; if reading them throws, both stay ""
					// and the request still goes out.
					device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
					android_ver = android.os.Build.VERSION.RELEASE;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Parameter names are positional, and every value goes through APP.base64Encode,
				// including the password and the coordinates.
				nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(s_firstname))); //name
				nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(s_lastname))); //surname
				nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(s_mail))); //email
				nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(s_pass))); //pass
				nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(s_phone))); //mobile
				// Concatenating a double gives its Java text form, such as "0.0" with no fix or
				// "12.5" with one.
				nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(lat + ""))); //lat
				nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(lon + ""))); //lon
				nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode(city))); //city
				nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(sub_city))); //sub city
				nameValuePairs.add(new BasicNameValuePair("param10", APP.base64Encode(APP.device_id))); //push registration id
				nameValuePairs.add(new BasicNameValuePair("param11", APP.base64Encode("A"))); //device type
				nameValuePairs.add(new BasicNameValuePair("param12", APP.base64Encode(APP.android_id))); //device android id
				nameValuePairs.add(new BasicNameValuePair("param13", APP.base64Encode(device))); //phone model
				nameValuePairs.add(new BasicNameValuePair("param14", APP.base64Encode(android_ver))); //android version
				// When StartMain.version was never set, an empty string is sent instead.
				nameValuePairs.add(new BasicNameValuePair("param15", APP.base64Encode(StartMain.version != null ? StartMain.version : ""))); //app version
				nameValuePairs.add(new BasicNameValuePair("param16", APP.base64Encode(APP.language_id))); //language id
				String response = APP.post1(nameValuePairs, APP.path + "/account_panel/register.php");
				// A null reply or the literal fail is treated as a network failure, not as a
				// backend message.
				if (response == null || response.contentEquals("fail")) {
					return "false";
				}
				// drop everything up to the end of the first tag
				response = response.substring(response.indexOf(">") + 1);
				Document doc_part = parser.getDomElement(response);
				NodeList nl = doc_part.getElementsByTagName("row");
				// Each row overwrites both parts, so with several rows the last one decides.
				for (int k = 0; k < nl.getLength(); k++) {
					Element xe = (Element) nl.item(k);
					respPart1 = APP.base64Decode(parser.getValue(xe, "part1"));
					respPart2 = APP.base64Decode(parser.getValue(xe, "part2"));
				}
				// If the reply had no row, respPart1 can still be null here; the exception that
				// follows is caught below and becomes "false".
				if (respPart1.contentEquals("OK")) {
					// part2 is the new user in LoginMain's layout: id, name, surname, email, image,
					// mobile, city, sub_city, pass, split by [#].
					String[] news_string = respPart2.split("\\[#\\]");
					// Pads the record to nine fields, so a short reply such as "7[#]Ann[#]Lee"
					// gives id 7, name Ann, surname Lee and "" for the other six.
					String[] fields = new String[9];
					for (int i = 0; i < fields.length; i++) {
						fields[i] = news_string.length > i ? news_string[i] : "";
					}
					APP.main_user = new USER(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8]);
					Gson gson = new Gson();
					String json = gson.toJson(APP.main_user);
					// The user is stored as Gson JSON under USER, with welcome set to no; commit
					// writes synchronously, here on the background thread.
					APP.e.putString("USER", json);
					APP.e.putString("welcome", "no");
					APP.e.commit();
					return "true";
				}
				// Any other part1 means the backend refused the account, and respPart2 holds its
				// message.
				return "error";
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) pd.dismiss();
			// result is one of true, error or false, as set by doInBackground.
			if (result.contentEquals("true")) {
				Intent intent = new Intent();
				intent.putExtra("result", "OK");
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (result.contentEquals("error")) {
				// Shows the backend's own text, and the form stays open for another try.
				APP.show_status(m_activity, 2, respPart2);
			} else {
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}
}
