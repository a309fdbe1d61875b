/*
 * Checks the e-mail on the UI thread and, only when APP.isValidEmail accepts it, shows a progress
 * dialog and runs Connection. Connection checks that APP.online answers ONLINE, posts the address,
 * language id and device type to password_recovery.php, and maps the XML reply to true, error or
 * false. onPostExecute shows the backend's message, or a generic error; the screen closes after a
 * success message. The call_type extra only picks the top-left icon.
 */
package com.brirovex.pizzahotbite.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Asks the backend to send the account's password to the e-mail address given, and shows its
 * answer. The screen closes once a success message is dismissed.
 */
public class PassRecovery extends Activity {
	private Activity m_activity;
	LinearLayout top_left;
	private ImageView img_left;
	MyTextView tv_baslik, tv_done;
	EditText et_mail;
	String s_mail;
	/**
	 * Filled by the background task and read by onPostExecute; respPart2 is the text the user sees
	 * on both success and error.
	 */
	private String respPart1, respPart2;
	private TransparentProgressDialog pd;
	/**
	 * Defaults to "0" when no extra is passed; "0" selects the close icon, and any other value
	 * selects the double-back icon.
	 */
	String call_type = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, "", true);
		if (getIntent().hasExtra("call_type")) {
			call_type = getIntent().getExtras().getString("call_type");
		}
		setContentView(R.layout.z_pass_recovery);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_pass_recovery_title));
		// The same close or back icon as the log-in screen that opened this one.
		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(call_type.contentEquals("0") ? R.drawable.b_ic_close_black : R.drawable.b_ic_back_double_black);
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_mail = findViewById(R.id.et_mail);
		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(et_mail);
				s_mail = et_mail.getText().toString().trim();
				// An invalid address never reaches the network; the user sees the message and can
				// edit the field.
				if (APP.isValidEmail(s_mail)) {
					pd.show();
					new Connection().execute("");
				} else {
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_a_valid_email_address));
				}
			}
		});
	}

	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(APP.online);
				HttpURLConnection connn = (HttpURLConnection) url.openConnection();
				// Read and connect timeouts are one minute each; the body, with its lines joined,
				// must equal ONLINE or the task returns "false".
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
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Three positional parameters, each base64-encoded: the address, the language id
				// and the fixed device type A.
				nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(s_mail))); //email
				nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id))); //language id
				nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A"))); //device type
				String response = APP.post1(nameValuePairs, APP.path + "/account_panel/password_recovery.php");
				// A null reply or the literal fail is treated like a network failure.
				if (response == null || response.contentEquals("fail")) {
					return "false";
				}
				// drop everything up to the end of the first tag
				response = response.substring(response.indexOf(">") + 1);
				Document doc_part = parser.getDomElement(response);
				NodeList nl = doc_part.getElementsByTagName("row");
				// Each row overwrites both parts, so the last row's values win.
				for (int k = 0; k < nl.getLength(); k++) {
					Element xe = (Element) nl.item(k);
					respPart1 = APP.base64Decode(parser.getValue(xe, "part1"));
					respPart2 = APP.base64Decode(parser.getValue(xe, "part2"));
				}
				// With no row, respPart1 can be null here, and the exception it throws is caught
				// below as "false".
				return respPart1.contentEquals("OK") ? "true" : "error";
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first, for every result, before any status dialog appears.
			if (pd != null) pd.dismiss();
			if (result.contentEquals("true")) {
				// finish() waits for the dismiss listener, so the screen closes only after the
				// user has closed the success message.
				APP.show_status_with_dismiss(m_activity, 0, respPart2, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			} else if (result.contentEquals("error")) {
				// A backend refusal shows the backend's message and keeps the form open for a
				// corrected address.
				APP.show_status(m_activity, 2, respPart2);
			} else {
				// Network, parsing and any other failures show the generic string.
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}
}
