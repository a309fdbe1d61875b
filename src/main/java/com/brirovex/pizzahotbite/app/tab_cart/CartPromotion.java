/*
 * Runs a prize wheel shown inside the ParentCart activity group. Connection loads the winnable
 * items and the wheel image. Tapping the wheel runs a 4-second rotation with a sound, and at its
 * end a random item is chosen. Connection2 then submits that item and shows the server's message.
 * Back presses, the top-left button and every result dialog's dismissal all call
 * ParentCart.group.back(), so this screen never finishes itself.
 */
package com.brirovex.pizzahotbite.app.tab_cart;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.CartPromotionItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class CartPromotion extends Activity  {

	private Activity m_activity;
	private TransparentProgressDialog pd;
	private TransparentProgressDialog pd2;
	
	LinearLayout top_left;
	ImageView img_left;
	MyTextView tv_baslik;
	private MyTextView tv_evaluate;
	LinearLayout lay_second;

	public String[] part1;
	public String part2;

	RelativeLayout lay_spin;
	ImageView img_spin;
	MyTextView tv_prom;
	ImageView img_prom;
	ArrayList<CartPromotionItem> results;
	public String addPart1;
	public String addPart2;
	CartPromotionItem selected_item;
	
	boolean spinning = false;
	
	MediaPlayer mp;
	
	@Override
	public void onBackPressed() {

		// Lets the host group pop its view history instead of calling super, which would act on
		// this embedded activity alone.
		ParentCart.group.back();
    	
    	return;
    }
     
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
       
        	ParentCart.group.back();
        	
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the hosting parent activity as the window for dialogs and status messages rather
		// than this embedded one.
		m_activity = getParent();
		pd = new TransparentProgressDialog(m_activity, "", true);	
		pd2 = new TransparentProgressDialog(m_activity, "", false);	
		setContentView(R.layout.z_cart_poromotion);

		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_win_gift));
		
		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		
		lay_second = findViewById(R.id.lay_second);
		// Stays hidden until a prize has been confirmed by Connection2.
		lay_second.setVisibility(View.GONE);
		
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentCart.group.back();
			}
		});
		
		lay_spin = findViewById(R.id.lay_spin);
		lay_spin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocks a second spin while one is running. It also blocks spinning before
				// Connection has filled results or when the list came back empty.
				if (!spinning && results != null && results.size() > 0)
					startSpinAnimation();
			}
		});
		
		tv_prom = findViewById(R.id.tv_prom);
		
		img_prom = findViewById(R.id.img_prom);
		
		img_spin = findViewById(R.id.img_spin);
		
	    pd.show();
		new Connection().execute("");	
	}	
	
    /**
     * Submits selected_item for the current user and decodes the reply. It returns "true" for OK,
     * "error" for FAIL, and "false" for anything else or for any exception.
     */
    private class Connection2 extends AsyncTask<String, Void, String>
        {    
        	@Override
        	protected String doInBackground(String... urls) {
        		
        		String out = "false";
        		    		
        		try {
        			
        		    URL url = new URL(APP.online);
        		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		    urlConnection.setReadTimeout(60000* 1);
        		    urlConnection.setConnectTimeout(60000* 1);
        		    urlConnection.setRequestMethod("GET");
        		    urlConnection.setDoInput(true);
        			urlConnection.connect();
        			InputStream inputStream = urlConnection.getInputStream();

        			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

        			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        			String response = "", inputLine;
        			while ((inputLine = bufferedReader.readLine()) != null) {
        			    response += inputLine;
        			}
        			
        			if (response.contentEquals("ONLINE")) {
        				
        				XMLParser xmlParser = new XMLParser();
                    	String xml = "";
                        Document doc = null;
                        NodeList nl = null;
                        
                    		// Send the user id and the won item id.
                    		List<NameValuePair> data = new ArrayList<NameValuePair>();
                    		data.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id :"0")));
                    		// selected_item is assigned in onAnimationEnd before this task is
                    		// started, so it is already set when the background thread reads it.
                    		data.add(new BasicNameValuePair("param2", APP.base64Encode(selected_item.getId())));
                    		data.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    		data.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                    		xml = APP.post1(data, APP.path + "/send_cart_promotion.php");

                    		if (xml!=null && !xml.contentEquals("fail")) { 
                    			
                    			xml = xml.substring(xml.indexOf(">")+1);
                                doc = xmlParser.getDomElement(xml);
                            	if (doc!=null)
                            		nl = doc.getElementsByTagName("row");
                            	
                            	for (int i = 0; i < nl.getLength(); i++) {
                            		Element e = (Element) nl.item(i);
                            		
                            		// The last row wins. addPart2 carries the message that
                            		// onPostExecute shows for both OK and FAIL.
                            		addPart1 = APP.base64Decode(xmlParser.getValue(e, "part1"));
                            		addPart2 = APP.base64Decode(xmlParser.getValue(e, "part2"));
                            	}
                            	
                            	// If no row was parsed, addPart1 is null on a first run, and the
                            	// caught exception leaves out at "false".
                            	if (addPart1.contentEquals("OK")) { 
                            		out = "true";
                            	} else if (addPart1.contentEquals("FAIL")) { 
                            		out = "error";
                            	}
                            	
                    		}
        				
        			}
        			
        			
        		}	catch (Exception ex) { }
        		    	
        		return out;
        	}
        	
        	@Override
        	protected void onPostExecute(String result) {
        		
        		// pd2 was shown in onAnimationEnd just before this task started.
        		if (pd2!=null) pd2.dismiss();
        		
        		if (result.contentEquals("true")) {

        			// This local player shadows the field mp, which still holds the spin sound.
        			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.right);
        			mp.start();
        			
        			lay_second.setVisibility(View.VISIBLE);
        			tv_prom.setText(selected_item.getName());
        			
        			APP.imageLoade.DisplayImage(selected_item.getImage(), img_prom);

					// Shows the server message as status type 0. Dismissing it pops back through
					// the group, as the other two branches also do.
					APP.show_status_with_dismiss(m_activity, 0, addPart2, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {

							ParentCart.group.back();
							
						}
					});
        			
        		} else if (result.contentEquals("error")) {
					APP.show_status_with_dismiss(m_activity, 2, addPart2, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {

							ParentCart.group.back();
							
						}
					});
        			
        		} else {
        			// Covers "false": offline, a failed request, or an unrecognised reply.
        			APP.show_status_with_dismiss(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							ParentCart.group.back();

						}
					});
        		}
        	}
        	
        }
    		
    		
    		
    /**
     * Spins img_spin once and hands the outcome to Connection2. The spinning flag is true from the
     * start to the end of the animation, which is what the wheel's click guard checks.
     */
    protected void startSpinAnimation() {

		// With a single value the animator goes from the view's current rotation to 360 degrees
		// over the 4000 ms set below.
		ObjectAnimator animation = ObjectAnimator.ofFloat(img_spin, "rotation", 360f);
	    animation.setDuration(4000);
	    animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				spinning = true;

				// A new player is created for every spin and stored in mp so onAnimationEnd can
				// pause it.
				mp = MediaPlayer.create(getApplicationContext(), R.raw.spin);
				mp.setVolume(0.5f, 0.5f);
				mp.start();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				spinning = false;
				mp.pause();
				mp.setVolume(0.1f, 0.1f);
				
			    // Pick a random item and submit it
			    int i = new Random().nextInt(results.size() - 0) + 0;
			    
			    selected_item = results.get(i);
			    
			     // Shown before the request and dismissed in Connection2's onPostExecute.
			     pd2.show();
			    new Connection2().execute("");
			    
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		animation.start();    	
    }
    
    
    
    
	/**
	 * Loads the list of winnable items into results and the wheel image URL into part2. It returns
	 * "true" whenever a usable reply was parsed, even if the list is empty.
	 */
	private class Connection extends AsyncTask<String, Void, String>
    {    
    	@Override
    	protected String doInBackground(String... urls) {
    		
    		String out = "false";
    		    		
    		try {
    			
    		    URL url = new URL(APP.online);
    		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    		    urlConnection.setReadTimeout(60000* 1);
    		    urlConnection.setConnectTimeout(60000* 1);
    		    urlConnection.setRequestMethod("GET");
    		    urlConnection.setDoInput(true);
    			urlConnection.connect();
    			InputStream inputStream = urlConnection.getInputStream();

    			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

    			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    			String response = "", inputLine;
    			while ((inputLine = bufferedReader.readLine()) != null) {
    			    response += inputLine;
    			}
    			
    			if (response.contentEquals("ONLINE")) {
    				
    				XMLParser xmlParser = new XMLParser();
    				
    				// results is replaced by an empty list only after the online check passes, so
    				// when offline it stays null and the wheel cannot be spun.
    				results = new ArrayList<CartPromotionItem>();
                	
                	String xml = "";
                    Document doc = null;
                    NodeList nl = null;
                    
                		List<NameValuePair> data = new ArrayList<NameValuePair>();
                		data.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id :"0")));
                		data.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                		data.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                		xml = APP.post1(data, APP.path + "/get_win_items_list.php");

                		if (xml!=null && !xml.contentEquals("fail")) { 
                			
                			xml = xml.substring(xml.indexOf(">")+1);
                            doc = xmlParser.getDomElement(xml);
                        	if (doc!=null)
                        		nl = doc.getElementsByTagName("row");
                        	
                        	// part1 holds items separated by [##], their fields by [#]; part2 is the wheel image
                        	for (int i = 0; i < nl.getLength(); i++) {
                        		Element e = (Element) nl.item(i);
                        		
                        		// For example "a[#]b[#]c[##]d[#]e[#]f" splits into two records,
                        		// "a[#]b[#]c" and "d[#]e[#]f".
                        		part1 = APP.base64Decode(xmlParser.getValue(e, "part1")).split("\\[##\\]");
                        		part2 = APP.base64Decode(xmlParser.getValue(e, "part2"));
                        	}

                        	if (!part1[0].contentEquals("")) {
                        		
                        		for (int i=0; i<part1.length; i++) {
                        			
                        			String[] parts = part1[i].split("\\[#\\]");

        							// Missing fields become "", so a record with fewer than three
        							// parts still yields an item instead of throwing.
        							CartPromotionItem item = new CartPromotionItem(
        									parts.length > 0 ? parts[0] : "",
        									parts.length > 1 ? parts[1] : "",
        									parts.length > 2 ? parts[2] : "");

                        			results.add(item);                        			
                        		}
                        		
                        	}
                        	
                        	// Reached even when part1[0] is empty. The wheel image is still shown,
                        	// but the empty results list keeps spinning disabled.
                        	out = "true";
                        	
                		}
    				
    			}
    			
    			
    		}	catch (Exception ex) { }
    		    	
    		return out;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		
    		if (pd!=null) pd.dismiss();
    		
    		if (result.contentEquals("true")) {
    			
    			// The wheel graphic comes from the server's part2 value.
    			APP.imageLoade.DisplayImage(part2, img_spin);
    			
    		} else {
    			APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
    		}
    	}
    	
    }
	
}
