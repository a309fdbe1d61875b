/*
 * Lists the logged-in user's saved addresses and lets one be chosen for the current order. The
 * list reloads in every onResume, so it refreshes after returning from AddressUpdate, which the
 * plus button opens. Connection does the same "ONLINE" check as the add screen, then posts the
 * user and language to get_address_list.php. It splits the decoded part1 into records separated by
 * "[##]", each with fields separated by "[#]", and collects them into results. onPostExecute then
 * wraps results in a fresh lazy adapter. Tapping a row stores its id, address and postcode in
 * APP.order_params and opens TimeAndNote.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.twotoasters.jazzylistview.JazzyListView;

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
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class AddressSelect extends Activity {

	private Activity m_activity;
	private TransparentProgressDialog pd;

	public String[] respPart1;

	ArrayList<AddressItem> results;
	public lazy adapter;

	LinearLayout top_left;
	LinearLayout top_right;
	ImageView img_left;
	ImageView img_right;
	MyTextView tv_baslik;
	MyTextView tv_desc;

	JazzyListView list = null;

	@Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so pd and list already exist here.
        pd.show();
        new Connection().execute("");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_activity = this;
        
        setContentView(R.layout.z_addresses);
        
        pd = new TransparentProgressDialog(m_activity,"",true);
        
        tv_baslik = findViewById(R.id.tv_baslik); 
        tv_baslik.setText(getString(R.string.s_select_address));
        
        tv_desc = findViewById(R.id.tv_desc); 
        tv_desc.setVisibility(View.GONE);
        
        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        top_right = findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(m_activity, AddressUpdate.class));
			}
		});
        
        img_left = findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_prew_white);
        
        img_right = findViewById(R.id.img_right);
        img_right.setImageResource(R.drawable.b_ic_plus_white);
        
        list = findViewById(R.id.list);
        // The empty view appears whenever the adapter has no rows, including when the server
        // returns no addresses.
        list.setEmptyView( findViewById(R.id.empty_list_view) );

        
	}


	/**
	 * Adapter over the address list.
	 */
	public class lazy extends BaseAdapter {

	    private LayoutInflater inflater=null;
	    private ArrayList<AddressItem> data;
	    
	    /**
	     * Keeps the passed list itself, so the adapter shows whatever that list holds.
	     */
	    public lazy(ArrayList<AddressItem> d) {

	        data = d;
	        inflater = LayoutInflater.from(m_activity);
	    }

	    @Override
	    public int getCount() {
	        return data.size();
	    }

	    @Override
	    public AddressItem getItem(int position) {
	        return data.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
        
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	final AddressItem item = data.get(position);
	        final ViewHolder holder;
	        View vi;
	        // A recycled row reuses its ViewHolder instead of looking up the text views again.
	        if (convertView == null)
	        {
	        	holder = new ViewHolder();
	        	
	            vi = inflater.inflate(R.layout.c_item_address_list, null);
	            holder.post = vi.findViewById(R.id.post);
	            holder.address = vi.findViewById(R.id.address);
	            vi.setTag(holder);
	        }
	        else
	        {
	        	vi = convertView;
	        	holder = (ViewHolder)vi.getTag();
	        }
	        
	        holder.post.setText(item.getPost());
            holder.address.setText(item.getAddress());
	        
            // The listener is reattached on every bind, because recycled rows must capture the
            // item now at this position.
            vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// These APP keys carry the chosen address to the following order steps.
					APP.order_params.put(APP.address_id, item.getId());
					APP.order_params.put(APP.address_detail, item.getAddress());
					APP.order_params.put(APP.address_postcode, item.getPost());
					
					startActivity(new Intent(m_activity, TimeAndNote.class));
				}
			});
            
	        return vi;
	    }

	    public class ViewHolder
	    {
	    	MyTextView post;
	    	MyTextView address;
	    }

	}



    private class Connection extends AsyncTask<String, Void, String> 
    {
        @Override
        protected String doInBackground(String... urls) {
        	String str_response = "false";
        	InputStream is = null;
			try
			{
        	URL url = new URL(APP.online);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();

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
            if(resultString.contentEquals("ONLINE"))
			{
				XMLParser parser = new XMLParser();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				params.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
				params.add(new BasicNameValuePair("param3", APP.base64Encode("A")));

				//Get the XML
				String xml = APP.post1(params, APP.path + "/account_panel/get_address_list.php");
				if(xml!=null)
				{
					if (!xml.contentEquals("fail"))
					{	 

						//Buraya xml dönüyor geriye.
						Document doc = parser.getDomElement(xml.substring(xml.indexOf(">")+1));
						// A new list is built on each load, so an adapter from an earlier load
						// keeps its own list.
						results = new ArrayList<AddressItem>();
						NodeList nl = null;
						if(doc!=null)
							nl = doc.getElementsByTagName("row");

						respPart1 = null;
						// With several rows, only the last row's part1 is kept.
						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e = (Element) nl.item(i);

							// For example, "1[#]AB1 2CD[#]High St[##]2[#]CD3 4EF[#]Low Rd" gives
							// two records. The brackets are escaped because split takes a regex.
							respPart1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
						}
						// An empty part1 splits into a single empty string, meaning no addresses,
						// so results stays empty.
						if(!respPart1[0].contentEquals(""))
						{
							for(int i=0; i<respPart1.length; i++)
							{
								String[] st = respPart1[i].split("\\[#\\]");
								// Fields are id, postcode and address in that order; a missing
								// field becomes an empty string, e.g. "7[#]AB1 2CD" yields
								// address "".
								AddressItem item = new AddressItem(st.length>0?st[0]:"",
										st.length>1?st[1]:"",
										st.length>2?st[2]:"");
								results.add(item);
							}
						}

						// This counts as success even with zero addresses, as long as the reply
						// was not null or "fail" and nothing threw.
						str_response = "true";
					}
				}
			}
			}
			catch (Exception e)
			{
			} 
        	
			return str_response;
        }

        @Override
        protected void onPostExecute(String str_response)
        {
        	if(pd!=null)
        		pd.dismiss();
        	
    		if (str_response.contentEquals("true"))
    		{
    			// Each successful load replaces the adapter with one built on the new results.
    			adapter = new lazy(results);
        		list.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
    		}
    		else
    		{
    			// On failure, the list keeps whatever adapter it already had.
    			APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
    		}
        }
    }
}
