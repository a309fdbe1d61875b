/*
 * Lets the user check the delivery or collection time and add a note at checkout, then moves on to
 * ConfirmDetails. onCreate wires the views, shows a progress dialog and starts Connection.
 * Connection fetches the available times into the shared part1 array, and its onPostExecute shows
 * the first one. timeDialog lists part1 through the lazy adapter so the user can pick another
 * time. The done button copies the shown time and the note into APP.order_params before starting
 * the next screen.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class TimeAndNote extends Activity  {

	private Activity m_activity;
	private TransparentProgressDialog pd;
	
	MyTextView tv_baslik;
	LinearLayout top_left;
	ImageView img_left;
	private MyTextView tv_done;
	MyTextView tv_type;
	MyTextView tv_time;
	private ActionEditText et_message;
	public String[] part1;
	protected String s_message="";
	protected String s_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, "", true);	
		setContentView(R.layout.z_time_and_note);
		
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_checkout));
		
		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are read when the button is tapped, so a time picked in the dialog
				// replaces the first loaded one.
				APP.order_params.put(APP.delivery_time, tv_time.getText().toString());
				APP.order_params.put(APP.delivery_comment, et_message.getText().toString());
				
				startActivity(new Intent(m_activity, ConfirmDetails.class));
			}
		});
		
		tv_type = findViewById(R.id.tv_type);
		tv_time = findViewById(R.id.tv_time);
		tv_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeDialog();
			}
		});
		
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		
		et_message = findViewById(R.id.et_message);
		
        pd.show();
		// The "" argument is never read by doInBackground, which uses only APP fields.
		new Connection().execute("");	
		
	}	
	
	private class Connection extends AsyncTask<String, Void, String>
    {    
    	@Override
    	protected String doInBackground(String... urls) {
    		
    		// Stays "false" unless a non-empty time list is parsed. Any exception is swallowed by
    		// the empty catch, so onPostExecute then gets "false" as well.
    		String out = "false";
    		    		
    		try {
    			
    		    URL url = new URL(APP.online);
    		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    		    // 60000 * 1 ms gives 60 seconds each for connecting and for reading.
    		    urlConnection.setReadTimeout(60000* 1);
    		    urlConnection.setConnectTimeout(60000* 1);
    		    urlConnection.setRequestMethod("GET");
    		    urlConnection.setDoInput(true);
    			urlConnection.connect();
    			InputStream inputStream = urlConnection.getInputStream();

    			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

    			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    			String response = "", inputLine;
    			// readLine strips line endings, so a body of "ONLINE\n" becomes "ONLINE" and
    			// passes the check below.
    			while ((inputLine = bufferedReader.readLine()) != null) {
    			    response += inputLine;
    			}
    			
    			if (response.contentEquals("ONLINE")) {
    				
    				XMLParser xmlParser = new XMLParser();
                	String xml = "";
                    Document doc = null;
                    NodeList nl = null;
                    
                		List<NameValuePair> data = new ArrayList<NameValuePair>();
                		// Sends the logged-in user's id, or "0" when there is no user.
                		data.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id :"0")));
                		data.add(new BasicNameValuePair("param2", APP.base64Encode(APP.order_params.get(APP.delivery_type)=="DELIVERY"?"1":"0")));
                		data.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                		data.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                		xml = APP.post1(data, APP.path + "/get_delivery_time.php");

                		if (xml!=null && !xml.contentEquals("fail")) { 
                			
                			// Drops everything up to and including the first '>'. If there is no
                			// '>', indexOf gives -1 and substring(0) keeps the whole string.
                			xml = xml.substring(xml.indexOf(">")+1);
                            doc = xmlParser.getDomElement(xml);
                        	if (doc!=null)
                        		nl = doc.getElementsByTagName("row");
                        	
                        	for (int i = 0; i < nl.getLength(); i++) {
                        		Element e = (Element) nl.item(i);
                        		
                        		// Each row overwrites part1, so only the last row's list survives.
                        		// The brackets are escaped because split takes a regex, so
                        		// "12:00[#]12:30" gives {"12:00","12:30"}.
                        		part1 = APP.base64Decode(xmlParser.getValue(e, "part1")).split("\\[#\\]");
                        	}
                        	
                        	// Splitting an empty string yields {""}, so an empty list leaves out
                        	// at "false". If no row was parsed, part1 is still null and the
                        	// exception is caught, which also leaves "false".
                        	if (!part1[0].contentEquals("")) 
                        		out = "true";
                        	
                		}
    				
    			}
    			
    			
    		}	catch (Exception ex) { }
    		    	
    		return out;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		
    		// Runs on the UI thread after the background work, and closes the spinner before
    		// either branch.
    		if (pd!=null) pd.dismiss();
    		
    		if (result.contentEquals("true")) {

    			// Picks the Delivery or Collection label and fills it into the s_x_time format
    			// string for the heading.
    			String t = APP.order_params.get(APP.delivery_type)=="DELIVERY" ? getString(R.string.s_delivery) : getString(R.string.s_collection);
    			tv_type.setText(getString(R.string.s_x_time, t));
    			tv_time.setText(part1.length > 0 ? part1[0] : "");
    			
    		} else {
    			// On failure only an error status (type 1) is shown, and tv_time keeps its layout
    			// text.
    			APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
    		}
    	}
    	
    }
	
	/**
	 * Builds a cancelable dialog from a_dialog_selection_list whose list shows every entry of
	 * part1. tv_left closes the dialog, and tapping a row copies that entry into tv_time.
	 */
	protected void timeDialog() {
		
    	final Dialog dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_dialog_selection_list);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        
        MyTextView tv_left = dialog.findViewById(R.id.tv_left);
        tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
  
        ListView list = dialog.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The position indexes part1 directly because lazy reports part1.length rows in
				// the same order.
				tv_time.setText(part1[position]);
				dialog.dismiss();
				
			}
		});
        lazy adapter = new lazy();
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        dialog.show();
    }
	
	/**
	 * Adapter that reads the outer part1 field on every call, so it shows whatever array
	 * Connection last stored.
	 */
	public class lazy extends BaseAdapter {

	    private LayoutInflater inflater=null;
	    public class ViewHolder{
			MyTextView text;
	    }

	    public lazy() {
	        inflater = LayoutInflater.from(m_activity);
	    }

	    @Override
	    public int getCount() {
	        // The times may not have been loaded yet
	        return part1 != null ? part1.length : 0;
	    }

	    @Override
	    public String getItem(int position) {
	        return part1[position];
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses a recycled row when one is offered and keeps its text view in a ViewHolder
	        // tag, so findViewById runs only for newly inflated rows.
	        View vi=convertView;
	        ViewHolder holder;
	        if (convertView==null) {
	            vi = inflater.inflate(R.layout.c_item_dialog_selection_list, null);
	            holder=new ViewHolder();

			  holder.text= vi.findViewById(R.id.text);

	            vi.setTag(holder);
	        }
	        else
	            holder = (ViewHolder)vi.getTag();

	        // Each row shows one time string from part1.
	        holder.text.setText(part1[position]);
	        
	        
	        
	        return vi;
	    }
	}
}
