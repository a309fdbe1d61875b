/*
 * Shows the promotion tab, embedded in the ParentProm activity group: a pizza image picked by a
 * server-reported index, a badge count and a description text. When a user is logged in, each
 * onResume shows a progress dialog and starts Connection. Connection checks that a status URL
 * answers "ONLINE", posts base64-encoded parameters to the promotion-count script and parses the
 * returned rows into the part fields. onPostExecute then calls fillComponents, or shows an error.
 * Back navigation and the top-right button work through the ParentProm.group view stack.
 */
package com.brirovex.pizzahotbite.app.tab_prom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.user.LoginMain;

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

public class TabPromotion extends Activity{
	/**
	 * Holds the parent activity from getParent(), used as the context for dialogs and intents
	 * because this activity runs inside a group.
	 */
	private Activity m_activity;
	ImageView img_right;
	private TransparentProgressDialog pd;
	MyTextView tv_baslik, tv_badge, tv_desc;
	RelativeLayout top_right;
	/**
	 * Indexed by the server value part1, so a part1 of "3" shows pizza3; the seven entries cover
	 * indexes 0 to 6.
	 */
	int[] pizza_images={R.drawable.pizza0, R.drawable.pizza1,R.drawable.pizza2,
						R.drawable.pizza3, R.drawable.pizza4, R.drawable.pizza5, R.drawable.pizza6};
	private ImageView img_pizza;
	private int count;
	/**
	 * Written by doInBackground on the worker thread and read by fillComponents and gift on the UI
	 * thread after onPostExecute.
	 */
	public String part1, part2, part3, part5;
	public String part4[];

    @Override
    public void onBackPressed() {
    	// Back is handed to the group so it can return to its previous view instead of finishing
    	// this child activity.
    	ParentProm.group.back();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Returning true consumes the back key so the default handling does not also run.
	    if(keyCode==KeyEvent.KEYCODE_BACK){
	    	ParentProm.group.back();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fetch runs on every resume, so coming back from login or from MyPromotions refreshes
		// the data; without a user the screen resets to image 0 with the badge hidden.
		if(APP.main_user!=null){
			pd.show();
			new Connection().execute("");
		}
		else{
			tv_desc.setText(this.getString(R.string.s_please_login_to_access));
			count=0;
			img_pizza.setImageResource(pizza_images[count]);
			tv_badge.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity=getParent();
		setContentView(R.layout.z_promotion);
		pd = new TransparentProgressDialog(m_activity, "", true);
		tv_baslik=findViewById(R.id.tv_baslik);
		tv_baslik.setText(this.getString(R.string.s_promotion));
		tv_badge=findViewById(R.id.tv_badge);
		tv_desc=findViewById(R.id.tv_desc);
		img_pizza=findViewById(R.id.img_pizza);
		img_right=findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.b_ic_promotions_white1);
		top_right=findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(APP.main_user==null){
					TabPromotion.this.startActivity(new Intent(m_activity,LoginMain.class).putExtra("call_type", "0"));
				}
				else{
					// Starts MyPromotions through the group's LocalActivityManager under the id
					// key stored in ParentProm.results, tags the decor view with that id and swaps
					// it into the group.
					View groupView = ParentProm.group.getLocalActivityManager().startActivity(ParentProm.results.get(ParentProm.id_my_promotions), new Intent(m_activity, MyPromotions.class).putExtra("call_type", "1").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();  
			    	groupView.setId(ParentProm.id_my_promotions);
					ParentProm.group.replaceView(groupView);
				}
			}
		});
	}

	//// Connect to Server
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			// Any exception below is swallowed, which leaves "false" so onPostExecute reports the
			// generic error.
			String result="false";
			try {
				//to check we are connecting to server or not
				URL online_url = new URL(APP.online);
				HttpURLConnection urlc = (HttpURLConnection) online_url.openConnection();
				urlc.setReadTimeout(60000);
				urlc.setConnectTimeout(60000);
				urlc.setRequestMethod("GET");
				urlc.setDoInput(true);
				urlc.connect();
				InputStream in_strm = urlc.getInputStream();
				BufferedReader reader=new BufferedReader(new InputStreamReader(in_strm,"UTF-8"));
				String line, response="";
				while((line = reader.readLine()) != null){
					response+=line;
				}
				// The status body is joined without line breaks and must equal "ONLINE" exactly;
				// otherwise no promotion request is sent.
				if(response.contentEquals("ONLINE")){
					XMLParser parser = new XMLParser();
					String xml="fail";
					Document doc = null;
					NodeList nl = null;
					Element e = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        // param1 carries the user id, or an empty string when no user is set; param2
			        // and param3 both carry the device id; param4 is the constant "A".
			        nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user!=null)?APP.main_user.id:""))); 
			        nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
			        nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id))); 
			        nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode("A"))); 
			        xml=APP.post1(nameValuePairs, APP.path+"/promotions/get_promotion_count.php");
					if(xml!=null && !xml.contentEquals("fail")){
						// Drops everything up to and including the first '>', such as a leading
						// declaration; with no '>' indexOf gives -1 and substring(0) keeps the
						// whole reply.
						xml=xml.substring(xml.indexOf(">")+1);
						doc = parser.getDomElement(xml);
						if(doc!=null) nl = doc.getElementsByTagName("row");
						// Each row overwrites the same fields, so with several rows the last one's
						// values are kept.
						for (int i = 0; i < nl.getLength(); i++) {
					        e = (Element) nl.item(i);
					        part1=APP.base64Decode(parser.getValue(e, "part1"));
			        		part2=APP.base64Decode(parser.getValue(e, "part2"));
			        		part3=APP.base64Decode(parser.getValue(e, "part3"));
			        		// Splits on the literal "[#]", so "Title[#]Text" gives the title and
			        		// description that gift shows.
			        		part4=APP.base64Decode(parser.getValue(e, "part4")).split("\\[#\\]");
			        		part5=APP.base64Decode(parser.getValue(e, "part5"));
					    }
						// A reply without rows leaves result "false" rather than showing null or
						// earlier part fields.
						if(nl.getLength()>0) result="true";
					}
				}
			} 
		    catch (Exception e) {}
			return result;
		}
	    ////when given result
		@Override
		protected void onPostExecute(String result) {   
			if(pd!=null) pd.dismiss();
			if(result.contentEquals("true")){
				fillComponents();
		    }
		    else{//unexpected error!
		    	APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
		    }
	    }
	}

	public void fillComponents(){
		if(APP.main_user!=null){
			tv_desc.setText(part5);
		}
		else{
			tv_desc.setText(this.getString(R.string.s_please_login_to_access));
		}
		// The badge shows only for a positive count, e.g. "2" shows "2" and "0" hides it.
		if(Integer.parseInt(part2)>0){
			tv_badge.setText(part2);
			tv_badge.setVisibility(View.VISIBLE);
		}
		else{
			tv_badge.setVisibility(View.GONE);
		}
		// The gift dialog opens only when part3 is exactly "CANDOIT".
		if(part3.contentEquals("CANDOIT")){
			gift();
		}
		count=Integer.parseInt(part1);
		img_pizza.setImageResource(pizza_images[count]);
	}

	private void gift(){
		final Dialog code_dialog=new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().getAttributes().windowAnimations = R.style.Exit_exit;
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_dialog_gift);
		// Back presses and outside touches do not close the dialog, so only the ok button
		// dismisses it.
		code_dialog.setCancelable(false);
		code_dialog.setCanceledOnTouchOutside(false);
		((MyTextView)code_dialog.findViewById(R.id.title)).setText(part4[0]);
		((MyTextView)code_dialog.findViewById(R.id.desc)).setText(part4[1]);
		((MyTextView)code_dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});
		code_dialog.show();
		// The sound starts right after the dialog is shown.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(),R.raw.right);
		mp.start();
	}
}
