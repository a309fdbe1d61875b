/*
 * Signs a user in by email and password or through the Facebook SDK, then stores the account the
 * server returns. Both paths first fetch APP.online and go on only if the body reads exactly
 * "ONLINE". They then post base64-encoded fields to a login script and read the first tag-stripped
 * XML "row" elements. On "OK" they build a USER from fields split on "[#]", save it as JSON under
 * "USER" via APP.e, and close the screen. Location and geocoded city are read once in onCreate and
 * shared by both tasks, and call_type decides the header layout and whether the email path returns
 * a result.
 */
package com.brirovex.pizzahotbite.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.USER;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class LoginMain extends Activity {
	private Activity m_activity;
	LinearLayout top_left;
	MyTextView tv_baslik, tv_right, tv_done, tv_forget;
	private ImageView img_left;
	ImageView img_facebook;
	EditText et_user, et_pass;
	GPSTracker gps;		
	/**
	 * Stay 0 when no location is available and are then sent as the string "0.0", since lat + ""
	 * formats a double.
	 */
	double lat = 0, lon = 0;
	/**
	 * Copied from the form on the UI thread just before Connection starts, because doInBackground
	 * reads these fields rather than the views.
	 */
	String logEmail, LogPass;
	/**
	 * Reset to false at the start of every submit attempt, from both the button and the Enter key.
	 */
	boolean checkMail = false, checkValid = false, checkPass = false;
	/**
	 * City fields default to "" so the posted values stay non-null when geocoding fails. respPart1
	 * and respPart2 are written by Connection's background thread and read afterwards in
	 * onPostExecute.
	 */
	private String city = "", sub_city = "", respPart1, respPart2;
	private TransparentProgressDialog pd;
	/**
	 * "0" shows the new-user link and close icon and finishes without a result. Any other value
	 * hides the link, shows the back icon, and returns RESULT_OK with "result" set to "OK" after
	 * an email login.
	 */
	String call_type = "0"; 
	
	@Override
	protected void onResume(){
		super.onResume();
		// Refills the form from the stored user each time the screen resumes, for example on
		// return from NewUser or PassRecovery. The view checks skip this if onCreate has not
		// assigned the fields.
		if(et_user != null && et_pass != null){
			if(APP.main_user != null){
				et_user.setText(APP.main_user.email);
				et_pass.setText(APP.main_user.pass);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;	
		// One dialog is shared by both login paths and the Facebook listener. Each shows it before
		// starting work, and onPostExecute or a listener callback dismisses it.
		pd = new TransparentProgressDialog(m_activity, "", true);
		if(getIntent().hasExtra("call_type")){
			call_type = getIntent().getExtras().getString("call_type");
		}		
		setContentView(R.layout.z_login_main);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_login));	

		img_left = findViewById(R.id.img_left);

		img_facebook = findViewById(R.id.img_facebook);
		img_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new Facebook object is built on every tap, and restoreCredentials loads the
				// saved token and expiry into it. A still-valid session skips the dialog and goes
				// straight to the profile request.
				facebook = new Facebook(APP_ID);
				mAsyncRunner = new AsyncFacebookRunner(facebook);
				restoreCredentials(facebook);
				if(!facebook.isSessionValid()){
					loginAndPostToWall();
				}
				else{
					pd.show();
					getProfileInformation();
				}
			}
		});
		
		
		tv_right = findViewById(R.id.tv_right);
		tv_right.setText(getString(R.string.s_new_user));
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_activity, NewUser.class);
				// Request code 2 is matched in onActivityResult, which closes this screen when
				// NewUser reports "OK".
				startActivityForResult(intent, 2);
			}
		});
		if(call_type.contentEquals("0")){
			tv_right.setEnabled(true);
			tv_right.setVisibility(View.VISIBLE);
			img_left.setImageResource(R.drawable.b_ic_close_black);
		}
		else {
			tv_right.setEnabled(false);
			tv_right.setVisibility(View.INVISIBLE);
			img_left.setImageResource(R.drawable.b_ic_back_double_black);
		}
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//Login form checks
		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkMail =  false;
				checkPass = false;
				checkValid = false;
				// Only the button path hides the keyboard; the Enter-key path below leaves it
				// open.
				hideKeyboard(et_user);
				logEmail = et_user.getText().toString();
				LogPass = et_pass.getText().toString();
				if(APP.isValidEmail(logEmail)){
					if(LogPass.length() > 0){
						pd.show();
						new Connection().execute("");
					}
					else {
						APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_your_password));
					}
				}
				else {
					APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_a_valid_email_address));
				}
			}
		});
		et_user = findViewById(R.id.et_user);		
		et_pass = findViewById(R.id.et_pass);
		et_pass.setOnKeyListener(new View.OnKeyListener(){
		    public boolean onKey(View v, int keyCode, KeyEvent event){
		        // Consumes only the ACTION_DOWN of Enter and runs the same checks as the button.
		        // Every other key event, including the Enter ACTION_UP, returns false and passes
		        // through.
		        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
		        	checkMail =  false;
					checkPass = false;
					checkValid = false;
					logEmail = et_user.getText().toString();
					LogPass = et_pass.getText().toString();
					if(APP.isValidEmail(logEmail)){
						if(LogPass.length() > 0){
							pd.show();
							new Connection().execute("");
						}
						else {
							APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_your_password));
						}
					}
					else {
						APP.show_status(m_activity, 2, getResources().getString(R.string.s_please_enter_a_valid_email_address));
					}
		            return true;
		        }
		        return false;
		    }
		});
		// Location is read once when the screen is created, and the geocoder call runs on the main
		// thread. The first address's admin area becomes city and its sub-admin area becomes
		// sub_city, with null parts turned into "". An IOException leaves both as "".
		gps = new GPSTracker(m_activity);			
		if(gps.canGetLocation()){			
			lat = gps.getLatitude();
			lon = gps.getLongitude();			
			Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());		    
		    try {
		    	List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
		    	if(addresses.size() > 0){
		    		city = addresses.get(0).getAdminArea() != null ? addresses.get(0).getAdminArea() : ""; 
		    		sub_city = addresses.get(0).getSubAdminArea() != null ? addresses.get(0).getSubAdminArea() : ""; 
		    	}
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}
		tv_forget = findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_activity, PassRecovery.class).putExtra("call_type", call_type);
				startActivity(intent);
			}
		});
	}
		
	private void hideKeyboard(EditText editText){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the given view, so any view attached to this window would
		// serve.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);	
	}
		
	/**
	 * Returns one of three strings for onPostExecute: "true" when the server accepted the login,
	 * "error" when it answered with a refusal, and "false" for an unreachable server, a "fail"
	 * reply or any exception.
	 */
	private class Connection extends AsyncTask<String, Void, String> {
				
		@Override
		protected String doInBackground(String... params) {
			// Reread from preferences on every run, so a registration id saved after the screen
			// opened is still sent, and "" if none exists.
			APP.device_id = APP.myPrefs.getString("regId", "");
			try{
				URL url = new URL(APP.online);
				HttpURLConnection connn = (HttpURLConnection) url.openConnection();
				// 1 * 60000 ms gives a 60-second limit for both connecting and reading.
				connn.setReadTimeout(1 * 60000);
				connn.setConnectTimeout(1 * 60000);
				connn.setRequestMethod("GET");
				connn.setDoInput(true);
				connn.connect();
				InputStream stream = connn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
				String respserv = "", line;
				// readLine strips line breaks before joining, so a body of "ONLINE\n" still
				// matches, but "ONLINE " with a trailing space does not.
				while ((line = reader.readLine()) != null) {
					respserv += line;
				}
				if(respserv.contentEquals("ONLINE")){
					XMLParser parser = new XMLParser();
					String device = "", android_ver = "";
					try { 
						device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
						android_ver = android.os.Build.VERSION.RELEASE; 
					} catch (Exception e1){
						e1.printStackTrace();
					}	
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Every value passes through APP.base64Encode. There is no param11, and param9
					// and param13 both carry APP.android_id.
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail))); //email
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(LogPass))); //pass
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(lat + ""))); //lat
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(lon + ""))); //lon
					nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(city))); //city
					nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(sub_city))); //sub city
					nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(APP.device_id))); //push registration id
					nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode("A"))); //device type
					nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(APP.android_id))); //device android id
					nameValuePairs.add(new BasicNameValuePair("param10", APP.base64Encode(device)));	//phone model
					nameValuePairs.add(new BasicNameValuePair("param12", APP.base64Encode(android_ver))); //android version			
					nameValuePairs.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id))); //android id	
					// A null StartMain.version is sent as an empty string instead of failing the
					// encode.
					nameValuePairs.add(new BasicNameValuePair("param14", APP.base64Encode(StartMain.version != null ? StartMain.version : ""))); //app version
					nameValuePairs.add(new BasicNameValuePair("param15", APP.base64Encode(APP.language_id))); //language id	
					String response = APP.post1(nameValuePairs, APP.path + "/account_panel/login.php");
					if(response != null && !response.contentEquals("fail")){	
						// drop everything up to the end of the first tag
						response = response.substring(response.indexOf(">") + 1);
						Document doc_part = parser.getDomElement(response);
						NodeList nl = null;
						if(doc_part != null){
							nl = doc_part.getElementsByTagName("row");
						}
						// Cleared so a value from an earlier attempt is not reused. When several
						// rows arrive, the loop keeps the last row's parts.
						respPart1 = null;
						for (int k = 0; k<nl.getLength(); k++) {	
							Element xe = (Element) nl.item(k);
	
							respPart1 = parser.getValue(xe, "part1");
							respPart1 = APP.base64Decode(respPart1);
							respPart2 = parser.getValue(xe, "part2");
							respPart2 = APP.base64Decode(respPart2);
						}
						if(respPart1.contentEquals("OK")){
							// The delimiter is escaped because split takes a regex. A reply of
							// "a[#]b" gives two fields and the other seven become "". Java's split
							// also drops trailing empty pieces, so "a[#]b[#]" likewise yields two.
							String [] news_string = respPart2.split("\\[#\\]");
							APP.main_user = new USER((news_string.length > 0 ? news_string[0] : ""), (news_string.length > 1 ? news_string[1] : ""), 
									(news_string.length > 2 ? news_string[2] : ""), (news_string.length > 3 ? news_string[3] : ""), 
									(news_string.length > 4 ? news_string[4] : ""), (news_string.length > 5 ? news_string[5] : ""), 
									(news_string.length > 6 ? news_string[6] : ""), (news_string.length > 7 ? news_string[7] : ""), 
									(news_string.length > 8 ? news_string[8] : ""));																		
							// The user is serialized with Gson under "USER", and "welcome" is set
							// to "no". commit writes synchronously, which is why it runs here on
							// the background thread.
							Gson gson = new Gson();
					    	String json = gson.toJson(APP.main_user);     
					    	APP.e.putString("USER", json);	
							APP.e.putString("welcome", "no");								
							APP.e.commit();	
							return "true";
						}
						else {
							// On a non-OK answer the stored user is removed and respPart2 carries
							// the server's message, which onPostExecute shows.
							APP.main_user = null;
							APP.e.putString("USER", null);
							APP.e.commit();
							return "error";
						}
					}		
					else return "false";
				}
				else return "false";
			}catch(Exception e){		
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before the result is checked, so the dialog closes for every outcome.
			if(pd != null) pd.dismiss();
			if(result.contentEquals("true")){				
				// A result is set only when another screen opened this one with a non-"0"
				// call_type.
				if(!call_type.contentEquals("0")){
					Intent intent = new Intent();
					intent.putExtra("result", "OK");
		            setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
			else if(result.contentEquals("error")){
				// The server's own text from part2 is shown for refusals; only "false" falls
				// through to the generic message.
				APP.show_status(m_activity, 2, respPart2);
			}
			else APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
		}
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) { 
		case (2) : { 
			// Closes this screen only when NewUser returns RESULT_OK with a "result" extra of
			// "OK"; any other outcome leaves the form open.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("result");
				if(result.contentEquals("OK")){
					finish();
				}
			}
			break; 
		} 
		}
	}
	
	
	
	
	//--------------------------------FACEBOOK--------------------------------------//
	
	protected Facebook facebook;
    private AsyncFacebookRunner mAsyncRunner;    
    protected Session session;  
    
    /**
     * The app id passed to each new Facebook object built on a tap.
     */
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";  
    private static final String[] PERMISSIONS = new String[] {"public_profile", "email"};   
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    /**
     * KEY names the private preferences file, and TOKEN and EXPIRES are the keys inside it that
     * hold the saved session.
     */
    private static final String KEY = "facebook-credentials";    


	/**
	 * Requests the /me profile and, on success, fills the face_* fields and starts Connection2.
	 * The callback acts only when the session field is the same object as
	 * Session.getActiveSession() and both user and graph object are non-null. A JSONException, for
	 * example a missing "email", stops before Connection2 starts.
	 */
	public void getProfileInformation() {
		Request.GraphUserCallback callback = new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null){
						final GraphObject graphObject = response.getGraphObject();
						if (graphObject != null) {
							final JSONObject jsonObject = graphObject.getInnerJSONObject();
							try{
								face_id = jsonObject.getString("id");
								String old_name = jsonObject.getString("name");
								// The first word goes to face_name, the last to face_surname, and
								// any middle words are appended to face_name. "Ana Maria Lopez"
								// gives "Ana Maria" and "Lopez", while a one-word name leaves
								// face_surname unchanged.
								final String [] demo_name = old_name.split(" ");
								for(int i = 0; i < demo_name.length; i++){
									if(i == 0) face_name = demo_name[i];
									else if(i+1 == demo_name.length) face_surname = demo_name[i];
									else face_name += " " + demo_name[i];
								}						
								face_mail = jsonObject.getString("email");	
								// The picture URL is built from the id, not taken from the
								// "picture" field in the response.
								face_pic = "https://graph.facebook.com/"+face_id+"/picture?type=large";					
								new Connection2().execute("");
							}
							catch(JSONException ex){
								ex.printStackTrace();
							}
						}
					}
				}
				response.getError();
			}
		};
		Request request = Request.newMeRequest(facebook.getSession(),callback);		
		// Joins to "id,name,picture,email", the fields requested from the Graph API.
		String fqlQuery = TextUtils.join(",", new String[] {"id", "name", "picture", "email"});
		Bundle parameters = new Bundle();
		parameters.putString("fields", fqlQuery);
		request.setParameters(parameters);
		Request.executeBatchAsync(request);		
	}
    
    public void loginAndPostToWall(){
    	// FORCE_DIALOG_AUTH makes the SDK show its login dialog, and LoginDialogListener receives
    	// the outcome.
    	facebook.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
    }

    /**
     * Saves the current token and expiry so the next tap's restoreCredentials can skip the dialog;
     * returns whether the commit succeeded.
     */
    public boolean saveCredentials(Facebook facebook){
	   	 SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(KEY, MODE_PRIVATE).edit();
	     editor.putString(TOKEN, facebook.getAccessToken());
	     editor.putLong(EXPIRES, facebook.getAccessExpires());
	     return editor.commit();
    }

    public boolean restoreCredentials(Facebook facebook){
         // With nothing saved, the token is null and the expiry 0, so isSessionValid is false and
         // the tap takes the dialog path.
         SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(KEY, MODE_PRIVATE);
         facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
         facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
    	 return facebook.isSessionValid();	     
    }	

    class LoginDialogListener implements Facebook.DialogListener {
    	
        /**
         * Credentials are saved before the profile request so that a later tap reuses this
         * session.
         */
        public void onComplete(Bundle values) {
        	saveCredentials(facebook);
        	getProfileInformation();
		}

		public void onFacebookError(FacebookError e) {
			// Each failure or cancel callback only closes the progress dialog and leaves the form
			// as it is.
			if(pd != null) pd.dismiss();
		}	

		public void onError(DialogError e) {
			if(pd != null) pd.dismiss();
		}

		public void onCancel() {
			if(pd != null) pd.dismiss();
		}
    }  
    
    public String facePart1, facePart2, facePart3;
    /**
     * Start as "" and are filled by getProfileInformation before it starts Connection2, which
     * reads them on its background thread.
     */
    String face_id = "", face_name = "", face_surname = "", face_mail = "", face_pic = "";
        
    /**
     * Follows the same reachability check and XML handling as Connection, but posts to the
     * social-media login script. Its reply has three parts: part2 is the message for refusals and
     * part3 holds the "[#]"-separated user fields.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
    				
		@Override
		protected String doInBackground(String... params) {
			APP.device_id = APP.myPrefs.getString("regId", "");
			try{
				URL url = new URL(APP.online);
				HttpURLConnection connn = (HttpURLConnection) url.openConnection();
				connn.setReadTimeout(1 * 60000);
				connn.setConnectTimeout(1 * 60000);
				connn.setRequestMethod("GET");
				connn.setDoInput(true);
				connn.connect();
				InputStream stream = connn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
				String respserv = "", line;
				while ((line = reader.readLine()) != null) {
					respserv += line;
				}
				if(respserv.contentEquals("ONLINE")){
					XMLParser parser = new XMLParser();
					String device = "", android_ver = "";
					try { 
						device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
						android_ver = android.os.Build.VERSION.RELEASE; 
					} catch (Exception e1){
						e1.printStackTrace();
					}
					double mLat = 0, mLong = 0;
					String mCity = "", mSubCity = "";
					// Takes a fresh location on the background thread for param6 and param7,
					// falling back to 0 when unavailable.
					GPSTracker gps = new GPSTracker(m_activity);
					if(gps.canGetLocation()){
						mLat = gps.getLatitude();
						mLong = gps.getLongitude();		
						Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());			    
					    try {
					    	List<Address> addresses = geocoder.getFromLocation(mLat, mLong, 1);
					    	if(addresses.size() > 0){
					    		mCity = addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : ""; 
					    		mSubCity = addresses.get(0).getSubAdminArea() != null ? addresses.get(0).getSubAdminArea() : ""; 
					    	}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(face_id))); 
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(face_mail)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(face_name)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(face_surname)));
					nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(face_pic))); 
					nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(mLat + "")));
					nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(mLong + "")));
					// param8 and param9 send the city and sub_city fields filled in onCreate.
					nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode(city))); 
					nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(sub_city)));	
					nameValuePairs.add(new BasicNameValuePair("param11", APP.base64Encode("A"))); 					
					nameValuePairs.add(new BasicNameValuePair("param12", APP.base64Encode(APP.android_id)));						
					nameValuePairs.add(new BasicNameValuePair("param13", APP.base64Encode(device)));	
					nameValuePairs.add(new BasicNameValuePair("param15", APP.base64Encode(android_ver)));								
					nameValuePairs.add(new BasicNameValuePair("param16", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param17", APP.base64Encode(StartMain.version != null ? StartMain.version : "")));
					nameValuePairs.add(new BasicNameValuePair("param18", APP.base64Encode(APP.language_id)));
					APP.device_id = APP.myPrefs.getString("regId", "");
					// param10 is added only when a registration id exists, so an empty one is left
					// out of the request instead of sent as "".
					if(!APP.device_id.contentEquals("")) nameValuePairs.add(new BasicNameValuePair("param10", APP.base64Encode(APP.device_id)));
					String response = APP.post1(nameValuePairs, APP.path + "/account_panel/login_with_social_media.php");
					if(response != null && !response.contentEquals("fail")){	
						// drop everything up to the end of the first tag
						response = response.substring(response.indexOf(">") + 1);
						Document doc_part = parser.getDomElement(response);
						NodeList nl = null;
						if(doc_part != null){
							nl = doc_part.getElementsByTagName("row");
						}
						facePart1 = null;
						for (int k = 0; k<nl.getLength(); k++) {	
							Element xe = (Element) nl.item(k);
	
							facePart1 = parser.getValue(xe, "part1");
							facePart1 = APP.base64Decode(facePart1);
							facePart2 = parser.getValue(xe, "part2");
							facePart2 = APP.base64Decode(facePart2);
							facePart3 = parser.getValue(xe, "part3");
							facePart3 = APP.base64Decode(facePart3);
						}
						// Unlike Connection, success here does not write the "welcome" key.
						if(facePart1.contentEquals("OK")){
							String [] news_string = facePart3.split("\\[#\\]");
							APP.main_user = new USER((news_string.length > 0 ? news_string[0] : ""), (news_string.length > 1 ? news_string[1] : ""), 
									(news_string.length > 2 ? news_string[2] : ""), (news_string.length > 3 ? news_string[3] : ""), 
									(news_string.length > 4 ? news_string[4] : ""), (news_string.length > 5 ? news_string[5] : ""), 
									(news_string.length > 6 ? news_string[6] : ""), (news_string.length > 7 ? news_string[7] : ""), 
									(news_string.length > 8 ? news_string[8] : ""));															
							Gson gson = new Gson();
					    	String json = gson.toJson(APP.main_user);     
					    	APP.e.putString("USER", json);							
							APP.e.commit();	
							return "true";
						}
						else {
							APP.main_user = null;
							APP.e.putString("USER", null);
							APP.e.commit();
							return "error";
						}
					}		
					else return "false";
				}
				else return "false";
			}catch(Exception e){		
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(pd != null) pd.dismiss();
			// Finishes without setting a result, whatever call_type is.
			if(result.contentEquals("true")){
				finish();
			}				
			else if(result.contentEquals("error")){
				// Shows facePart2, the server's message, when the social login is refused.
				APP.show_status(m_activity, 2, facePart2);
			}
			else APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
		}
	}    
    
    //--------------------------------FACEBOOK--------------------------------------//
}
