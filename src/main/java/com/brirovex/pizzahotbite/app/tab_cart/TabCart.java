/*
 * Shows the shopping cart inside a tab, and lets the user delete lines and start checkout. Each
 * resume clears the pending order fields in APP.order_params and runs Connection. Connection
 * checks the server's online endpoint, posts the user, delivery type, device and language to the
 * cart-list script, and parses the base64 row fields into the shared part_* fields and the
 * CartItem list. fillList then binds these to the header, the footer web view and a new lazy
 * adapter. A delete runs Connection2, which on an OK reply reruns Connection to reload the cart.
 */
package com.brirovex.pizzahotbite.app.tab_cart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.app.cart.AddressSelect;
import com.brirovex.pizzahotbite.app.cart.TimeAndNote;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.twotoasters.jazzylistview.JazzyListView;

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

import tr.brirovex.classes.CartItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class TabCart extends FragmentActivity{
	/**
	 * Parent activity from getParent(), since this screen runs inside ParentCart's activity group;
	 * dialogs, the inflater and started intents all use it.
	 */
	Activity m_activity;
	ArrayList<CartItem> results;
	private JazzyListView list;
	private TransparentProgressDialog pd;
	private MyTextView tv_desc,tv_total,tv_message,tv_check;
	MyTextView tv_right,tv_baslik;
	private LinearLayout lay_gift,lay_radio1,lay_radio2;
	private WebView webView1;
	private lazy adapter;
	/**
	 * 0 marks the DELIVERY radio and 1 the COLLECTION radio; fillList reads it to choose which
	 * radio is drawn as selected.
	 */
	int selection=0;
	boolean editing=false;
	/**
	 * onCreate overwrites this with "COLLECTION" before any request, so the first load asks for
	 * the collection cart.
	 */
	String delivery_type="DELIVERY";
	/**
	 * Set on the background thread by Connection from the last parsed row; part_cart_lines is
	 * split on "[##]" and part_message on "[#]".
	 */
	public String part_cart_count,part_total_amount,part_total_amount_visible,part_gift_button,part_cart_lines[],part_minimum_order_message,part_footer_info,part_can_send,removePart1,removePart2,part_close,part_message[];
	/**
	 * Keeps the server's part_close dialog to one showing per activity instance, even though the
	 * cart reloads on every resume.
	 */
	boolean first_time = true;
	/**
	 * Set by a row's delete click just before Connection2 starts, which reads it as param2.
	 */
	protected String selected_item_id;
	@Override
	public void onBackPressed() {

		// Back is handed to the group so it steps back within the tab's own view stack.
		ParentCart.group.back();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling does not also run after the
		// group goes back.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			ParentCart.group.back();
			return true;}
		
		else return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resets every pending order field each time the tab comes back, so values from an earlier
		// checkout do not leak into the next one; the cart is then fetched again.
		APP.order_params.put(APP.address_detail, "");
		APP.order_params.put(APP.address_postcode, "");
		APP.order_params.put(APP.address_id, "");
		APP.order_params.put(APP.order_payment_method_option, "");
		APP.order_params.put(APP.telephone, "");
		APP.order_params.put(APP.full_name, "");
		APP.order_params.put(APP.delivery_time, "");
		APP.order_params.put(APP.total_payment, "");
		APP.order_params.put(APP.delivery_type, "");
		APP.order_params.put(APP.delivery_comment, "");
		APP.order_params.put(APP.payment_sepatator, "");
		APP.order_params.put(APP.payment_type, "");
		APP.order_params.put(APP.part_total_amount_visible, "");
		// Dismissed in Connection.onPostExecute whatever the outcome.
		pd.show();
		new Connection().execute("");
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity=this.getParent();
		editing = false;
		selection = 1;
		delivery_type = "COLLECTION";
		first_time = true;
		// Created here because onResume shows it right after onCreate returns.
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_cart);
		list = findViewById(R.id.list);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_cart));
		tv_message = findViewById(R.id.tv_message);
		tv_right = findViewById(R.id.tv_right);
		tv_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label names the next action: "Cancel" while editing, "Edit" otherwise;
				// redrawing the rows makes getView show or hide each delete icon.
				if(editing){
					tv_right.setText(getString(R.string.s_edit));
				}else{
					tv_right.setText(getString(R.string.s_cancel));
				}
				editing = !editing;
				// the adapter only exists once the cart has been loaded
				if(adapter != null) adapter.notifyDataSetChanged();	
				
			}
		});
		tv_right.setText(getString(R.string.s_edit));
		
		lay_gift = findViewById(R.id.lay_gift);
		lay_gift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Promotions need a logged-in user; the promotion screen is then started in the
				// group's LocalActivityManager and its decor view swapped in, while guests are
				// sent to login.
				if(APP.main_user != null)
				{
					Intent intent = new Intent(m_activity, CartPromotion.class);
					Window window = ParentCart.group.getLocalActivityManager().startActivity(ParentCart.results.get(ParentCart.id_cart_promotion), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					View view = window.getDecorView();
					view.setId(ParentCart.id_cart_promotion);
			        ParentCart.group.replaceView(view);

				}
				else
				{
					startActivity(new Intent(m_activity, LoginMain.class));
				}
				
			}
		});
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent and attached through addHeaderView below; older Android versions
		// require headers and footers to be added before setAdapter, which fillList calls later.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.c_item_head_cart_list, null, false);
		tv_desc = header.findViewById(R.id.tv_desc);
		tv_total = header.findViewById(R.id.tv_total);
		tv_check = header.findViewById(R.id.tv_check);
		tv_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copied before the login check so the later checkout screens read the type and
				// totals last loaded by Connection.
				APP.order_params.put(APP.delivery_type, delivery_type);
				APP.order_params.put(APP.total_payment, part_total_amount);
				APP.order_params.put(APP.part_total_amount_visible, part_total_amount_visible);
				
				if(APP.main_user != null)
				{
					// A part_can_send of "1" from the server allows checkout; any other value
					// shows the server's minimum order message instead.
					if(part_can_send.contentEquals("1")){
						final MyAlertDialog alert = new MyAlertDialog(m_activity, 0, getString(R.string.s_submission_type), getString(R.string.s_your_order_submission,delivery_type),getString(R.string.s_continue),getString(R.string.s_cancel),true);
						alert.setNegativeClicl(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								alert.dismiss();	
							}
						});
						alert.setPositiveClicl(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								alert.dismiss();
								// DELIVERY goes to address selection first, while COLLECTION skips
								// straight to choosing time and note.
								if(delivery_type=="DELIVERY")
								{
									startActivity(new Intent(m_activity, AddressSelect.class));
								}
								else{
									startActivity(new Intent(m_activity, TimeAndNote.class));
								}
								
							}
						});
						alert.show();
					}
					else
					{
						APP.show_status(m_activity, 2, part_minimum_order_message);
					}
					
				}
				else
				{
					startActivity(new Intent(m_activity, LoginMain.class));
				}
				
			}
		});
		lay_radio1 = header.findViewById(R.id.lay_radio1);
		lay_radio1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Changing the radio reloads the cart, because the cart request sends
				// delivery_type as param2.
				delivery_type="DELIVERY";
				selection=0;
				pd.show();
				new Connection().execute("");				
			}
		});
		lay_radio2 = header.findViewById(R.id.lay_radio2);
		lay_radio2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delivery_type="COLLECTION";
				selection=1;
				pd.show();
				new Connection().execute("");				
			}
		});
		// The footer's WebView shows server-provided HTML; a transparent background lets the list
		// layout show through.
		ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.c_item_footer_cart_list, null, false);
		webView1 = footer.findViewById(R.id.webView1);
		webView1.setBackgroundColor(Color.TRANSPARENT); 
		list.addHeaderView(header);
		list.addFooterView(footer);
	}
	/**
	 * Runs on the UI thread from Connection.onPostExecute only after a successful load with a
	 * positive count, so all part_* fields are set; each call builds a new adapter over results.
	 */
	public void fillList()
	{
		if(selection==0) 
		{
			lay_radio1.setSelected(true);
			lay_radio2.setSelected(false);
		}
		else if(selection==1) 
		{
			lay_radio1.setSelected(false);
			lay_radio2.setSelected(true);
		}
		tv_total.setText(part_total_amount_visible);
		tv_desc.setText(getString(R.string.s_order_total_x_item, part_cart_count));	
		webView1.loadDataWithBaseURL("", part_footer_info, "text/html", "UTF-8", "");
		// The gift/promotion entry is shown only when the server sends "1".
		if(part_gift_button.contentEquals("1"))
		{
			lay_gift.setVisibility(View.VISIBLE);
		}
		else
		{
			lay_gift.setVisibility(View.GONE);
		}
		tv_right.setEnabled(true);
		tv_message.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		adapter = new lazy(results);		
		list.setAdapter(adapter);
		
	}
	private class Connection extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Stays "false" on any exception or a non-ONLINE reply, which onPostExecute shows as
			// the general error.
			String result = "false";
			try
			{                   	        
				// the server must report ONLINE before the cart is requested
	      		URL url = new URL(APP.online);
	      		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	      		connection.setReadTimeout(60000);
	            connection.setConnectTimeout(60000);
	      		connection.setRequestMethod("GET");
	      		connection.setDoInput(true);
	      		connection.connect();
	      		
	      		InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				String on = "";
				// readLine drops line breaks, so the body must read exactly "ONLINE" once its
				// lines are joined.
				while ((line = reader.readLine()) != null) 
					on+=line;
				if(on.contentEquals("ONLINE"))
				{
					XMLParser parser = new XMLParser();


					// A fresh list per request keeps reloads from repeating lines already shown.
					results = new ArrayList<CartItem>();
					String htmlText = null;
					Document doc=null;
					NodeList nl=null;
					
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					    // Every parameter is base64-encoded; a guest is sent as user id "0", and
					    // param5 is always "A".
					    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(delivery_type)));
					    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
					    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
						htmlText = APP.post1(nameValuePairs, APP.path + "/get_cart_list.php");
						if (htmlText != null && !htmlText.contentEquals("fail")) {
							// Drops everything up to and including the first '>', e.g. "x><rows/>"
							// becomes "<rows/>"; with no '>' indexOf gives -1, so substring(0)
							// leaves the text whole.
							htmlText = htmlText.substring(htmlText.indexOf(">")+1);
							doc = parser.getDomElement(htmlText);
							if(doc!=null){
								nl = doc.getElementsByTagName("row");
							}
							// Each row overwrites the same fields, so only the last row's values
							// remain.
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								part_cart_lines = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
								part_total_amount = APP.base64Decode(parser.getValue(e, "part2"));
								part_minimum_order_message = APP.base64Decode(parser.getValue(e, "part3"));
								part_gift_button = APP.base64Decode(parser.getValue(e, "part4"));
								part_cart_count = APP.base64Decode(parser.getValue(e, "part5"));
								part_footer_info = APP.base64Decode(parser.getValue(e, "part6"));
								part_can_send = APP.base64Decode(parser.getValue(e, "part7"));
								part_total_amount_visible = APP.base64Decode(parser.getValue(e, "part8"));
								part_close = APP.base64Decode(parser.getValue(e, "part9"));
								part_message = APP.base64Decode(parser.getValue(e, "part10")).split("\\[#\\]");
								
							}
							try{
								// An unparsable count leaves the previous badge value unchanged.
								APP.count_badge_cart = Integer.parseInt(part_cart_count);
							}catch (Exception e) {
							}
							try{
								// Splitting an empty part1 still yields one empty element, so an
								// empty cart adds no items yet still counts as a successful load.
								if(!part_cart_lines[0].contentEquals(""))
								{										
									for (int i = 0; i < part_cart_lines.length; i++) {
										String[] extras = part_cart_lines[i].split("\\[#\\]");
										// Missing fields become "", which matters because split
										// drops trailing empties: "a[#]b[#][#]" gives only two
										// elements and the other ten are padded; fields past the
										// twelfth are ignored.
										CartItem item = new CartItem(extras.length>0 ? extras[0] : "",extras.length>1 ? extras[1] : "",extras.length>2 ? extras[2] : "",extras.length>3 ? extras[3] : "",extras.length>4 ? extras[4] : "",extras.length>5 ? extras[5] : "",extras.length>6 ? extras[6] : "",extras.length>7 ? extras[7] : "",extras.length>8 ? extras[8] : "",extras.length>9 ? extras[9] : "",extras.length>10 ? extras[10] : "",extras.length>11 ? extras[11] : "");
										results.add(item);
									}										
								}
								result = "true";

							}catch (Exception e) {}
						}					
				}
			}catch (Exception e) {}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before branching so the spinner stops on success and failure alike.
			if(pd!=null) pd.dismiss();
			if(result.contentEquals("true"))
			{
				// Refreshes the tab badges from the count stored above.
				Main.updateTabBadges();
				// The list is filled only when the parsed count is above zero; otherwise the
				// empty-cart message shows in place of the list and the gift button, and the edit
				// button is disabled.
				if(APP.count_badge_cart>0)fillList();
				else
				{
					list.setVisibility(View.GONE);
					lay_gift.setVisibility(View.GONE);
					tv_message.setVisibility(View.VISIBLE);
					tv_right.setEnabled(false);
				}
				if(first_time && part_close.contentEquals("1"))
				{
					first_time = false;
					// Arguments follow the same order as the checkout dialog: part_message[2] as
					// title, [0] as message, [1] as positive label; both buttons only dismiss.
					final MyAlertDialog alert = new MyAlertDialog(m_activity, 0, part_message.length>2 ? part_message[2] : "", part_message.length>0 ? part_message[0] : "", part_message.length>1 ? part_message[1] : "",getString(R.string.s_cancel),true);
					alert.setNegativeClicl(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							alert.dismiss();	
						}
					});
					alert.setPositiveClicl(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							alert.dismiss();
						}
					});
					alert.show();
				}
			}
			else APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
		}		
	}
	/**
	 * Binds the cart lines to rows using a ViewHolder kept in each row's tag, and reads the
	 * activity's editing flag.
	 */
	public class lazy extends BaseAdapter {
        private ArrayList<CartItem> data;
        private LayoutInflater inflater=null;

        public lazy(ArrayList<CartItem> d) {
        	data = d;
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }

        public CartItem getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Positions stand in as ids since the adapter has no stable ids.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final CartItem item = data.get(position);
            // A new row is inflated only when the list has none to recycle; otherwise its cached
            // views are reused.
            if (convertView == null) {
            	viewHolder = new ViewHolder();
            	convertView = inflater.inflate(R.layout.c_item_cart_list, null);
            	viewHolder.name = convertView.findViewById(R.id.name);
            	viewHolder.count = convertView.findViewById(R.id.count);
            	viewHolder.price = convertView.findViewById(R.id.price);
            	viewHolder.desc = convertView.findViewById(R.id.desc);
            	viewHolder.img_delete = convertView.findViewById(R.id.img_delete);
                convertView.setTag(viewHolder);
                
            } else {
            	viewHolder = (ViewHolder) convertView.getTag();
            }
        	viewHolder.name.setText(item.getProduct_cart_name());
        	viewHolder.count.setText(item.getProduct_quantity());
        	// Price is shown as a pound sign followed by the item's per-line total text.
        	viewHolder.price.setText("£"+item.getPerTotal());
        	viewHolder.desc.setText(item.getOption_list());   
        	// The listener is set again on every bind so a recycled row deletes the item it now
        	// shows, not the one it showed before.
        	viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selected_item_id = item.getCart_id();
					pd.show();
					new Connection2().execute("");		
					
				}
			});
        	// Set on each bind because recycled rows keep the visibility of their previous item.
        	if(editing) viewHolder.img_delete.setVisibility(View.VISIBLE);
        	else viewHolder.img_delete.setVisibility(View.GONE);
        	// An option list of only whitespace counts as empty and hides the description line.
        	if(item.getOption_list().trim().length()>0) viewHolder.desc.setVisibility(View.VISIBLE);
        	else viewHolder.desc.setVisibility(View.GONE);
        	
        	
            return convertView;
        }

        public class ViewHolder{
        	MyTextView name,count,price,desc;
        	ImageView img_delete;
        }
    }		
	/**
	 * Posts the selected cart id to the remove script and reloads the cart on success.
	 */
	private class Connection2 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String result = "false";
			try
			{                   	        
	      		URL url = new URL(APP.online);
	      		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	      		connection.setReadTimeout(60000);
	            connection.setConnectTimeout(60000);
	      		connection.setRequestMethod("GET");
	      		connection.setDoInput(true);
	      		connection.connect();
	      		
	      		InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				String on = "";
				while ((line = reader.readLine()) != null) 
					on+=line;
				if(on.contentEquals("ONLINE"))
				{
					XMLParser parser = new XMLParser();
					String htmlText = null;
					Document doc=null;
					NodeList nl=null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(selected_item_id)));
				    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
					htmlText = APP.post1(nameValuePairs, APP.path + "/remove_items_in_cart.php");
					if (htmlText != null && !htmlText.contentEquals("fail")) {
						htmlText = htmlText.substring(htmlText.indexOf(">")+1);
						doc = parser.getDomElement(htmlText);
						if(doc!=null){
							nl = doc.getElementsByTagName("row");
						}
						// Cleared so a value left by an earlier delete cannot be taken as this
						// reply's status.
						removePart1 = null;
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							removePart1 = APP.base64Decode(parser.getValue(e, "part1"));
							removePart2 = APP.base64Decode(parser.getValue(e, "part2"));
						}
						// A reply with no rows leaves removePart1 null, which ends as the general
						// failure.
						if(removePart1.contentEquals("OK")){
							// Only "OK" and "FAIL" change the result; any other status text stays
							// "false".
							result = "true";
						}
						else if(removePart1.contentEquals("FAIL")){
							// "error" carries the server's own text in removePart2 to
							// onPostExecute.
							result = "error";
						}
					}
				}
			}catch (Exception e) {}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.contentEquals("true"))
			{
				// The progress dialog stays up here; the reload's onPostExecute dismisses it once
				// the new cart arrives.
				new Connection().execute("");					
			}
			else if(result.contentEquals("error")){
				if(pd!=null) pd.dismiss();
				// Shows the server's failure message with status type 2, as the checkout
				// minimum-order message does.
				APP.show_status(m_activity, 2, removePart2);							
			}
			else 
			{
				if(pd!=null) pd.dismiss();
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}		
	}
}
