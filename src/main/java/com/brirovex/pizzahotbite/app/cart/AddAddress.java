/*
 * Shows a postcode and address form that adds a new address or, when started with call_type 1 and
 * a serialized AddressItem extra, edits that address. Save validates the input, shows the progress
 * dialog and runs Connection off the UI thread. Connection first requires the status URL to answer
 * exactly "ONLINE", then posts base64-encoded fields to the add or update endpoint and reads part1
 * and part2 from the XML reply. The click handler fills s_post and s_address before the task
 * starts, and the task fills part1 and part2 before onPostExecute reads them. A successful save
 * closes the screen.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class AddAddress extends Activity {

	private Activity m_activity;
	private TransparentProgressDialog pd;
	private ActionEditText et_address;
	private EditText et_post;
	private AddressItem item;

	protected String s_post;
	protected String s_address;
	public String part1;
	public String part2;

	LinearLayout top_left;
	ImageView img_left;
	MyTextView tv_baslik;
	MyTextView tv_right;

	int call_type = 0;

	@Override
    protected void onResume() {
        super.onResume();

    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_activity = this;
        pd = new TransparentProgressDialog(m_activity,"",true);
        
        // The activity must be started with extras. Any call_type other than 1 means add mode.
        call_type = getIntent().getExtras().getInt("call_type");
		if(call_type == 1)
			item = (AddressItem) getIntent().getExtras().getSerializable("item");
        
        setContentView(R.layout.z_add_address);
        
        tv_baslik = findViewById(R.id.tv_baslik); 
        tv_baslik.setText(getString(R.string.s_add_address));
        
        tv_right = findViewById(R.id.tv_right); 
        tv_right.setText(getString(R.string.s_save));
        
		tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				s_post = et_post.getText().toString();
				s_address = et_address.getText().toString();

				// trim is used only for the blank check; the untrimmed text is what gets sent.
				// When both fields are blank, the postcode message is shown.
				if(s_post.trim().length()>0)
				{
					if(s_address.trim().length()>0)
					{
			             pd.show();
			             new Connection().execute("");
					}
					else
						APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_full_address)));
				}
				else
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_postcode)));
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
        
        et_post = findViewById(R.id.et_post);
        et_address = findViewById(R.id.et_address);
        
        if(call_type == 1)
        {
        	// In edit mode, the form is prefilled from the passed item.
        	et_post.setText(item.getPost());
        	et_address.setText(item.getAddress());
        }
	}
	
    private class Connection extends AsyncTask<String, Void, String> 
    {
        @Override
        protected String doInBackground(String... urls) 
        {
        	// Returns "true", "error" or "false", which onPostExecute maps to closing the screen,
        	// the server message or the generic error.
        	String str_response = "false";
        	InputStream is = null;
			try
			{
        	URL url = new URL(APP.online);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Both connect and read wait up to 60 seconds.
			connection.setReadTimeout(60000 /* milliseconds */);
			connection.setConnectTimeout(60000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			is = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String resultString = "";
            String line;
            while ((line = reader.readLine()) != null) {
                resultString += line;
            }
            // Lines are joined without separators, so the body must be exactly "ONLINE". Otherwise
            // nothing is posted and "false" is returned.
            if(resultString.contentEquals("ONLINE"))
			{
				XMLParser parser = new XMLParser();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// When nobody is logged in, "0" is sent as the user id.
				params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				// the address id is only sent when an existing address is updated
				if(call_type == 1)
					params.add(new BasicNameValuePair("param2", APP.base64Encode(item.getId())));
				params.add(new BasicNameValuePair("param3", APP.base64Encode(s_address)));
				params.add(new BasicNameValuePair("param4", APP.base64Encode(s_post)));
				params.add(new BasicNameValuePair("param5", APP.base64Encode(APP.language_id)));
				params.add(new BasicNameValuePair("param6", APP.base64Encode("A")));

				//Get the XML
				String xml;
				// Edit mode posts to update_address.php, and add mode to add_address.php.
				if(call_type == 1)
					xml = APP.post1(params, APP.path + "/account_panel/update_address.php");
				else
					xml = APP.post1(params, APP.path + "/account_panel/add_address.php");
				if(xml!=null)
				{
					if (!xml.contentEquals("fail"))
					{	 	
						// Drops everything up to and including the first '>'. For example, "<?xml
						// version=\"1.0\"?><rows>" becomes "<rows>" before parsing.
						Document doc = parser.getDomElement(xml.substring(xml.indexOf(">")+1));
						NodeList nl = null;
						if(doc!=null)
							nl = doc.getElementsByTagName("row");

						part1 = null;
						// With several rows, the values from the last row win.
						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e = (Element) nl.item(i);

							part1 = APP.base64Decode(parser.getValue(e, "part1"));
							part2 = APP.base64Decode(parser.getValue(e, "part2"));

						}

						// "OK" maps to "true" and "FAIL" to "error"; any other part1 maps to
						// "false".
						if(part1.contentEquals("OK"))
							str_response = "true";
						else
						{
							if(part1.contentEquals("FAIL"))
								str_response = "error";
							else
								str_response = "false";
						}
					}
				}
			}
			}
			catch (Exception e)
			{
			} 
        	
			// Any exception leaves the default "false".
			return str_response;
        }

        @Override
        protected void onPostExecute(String str_response)
        {
        	if(pd!=null)
        		pd.dismiss();
        	
    		if (str_response.contentEquals("true"))
    		{
    			finish();
    		}
    		else
    		{
    			if(str_response.contentEquals("error"))
        		{
					// For "error", part2 carries the server's message, shown with the same status
					// type as the validation messages.
					APP.show_status(m_activity, 2, part2);
        		}
    			else
    				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
    		}
        }
    }
	
}
