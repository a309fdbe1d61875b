/*
 * Shows one category's products in a swipe-refreshable list inside ParentMenu's activity group,
 * and lets a logged-in user add products to or remove them from a server-side cart. Each onResume
 * and each swipe starts Connection, which checks a status URL, posts Base64-encoded parameters,
 * and parses the XML reply into ProductsItem rows, a cart count and a total before rebuilding the
 * adapter. The adapter's click handlers store the chosen product in
 * selected_item_id/selected_item_price and then start Connection3 (add) or Connection2 (remove);
 * on success, each of those starts Connection again to reload the list. The progress dialog is
 * shown before a task starts and dismissed in that task's onPostExecute.
 */
package com.brirovex.pizzahotbite.app.tab_menu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;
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

import tr.brirovex.classes.MainCategoryItem;
import tr.brirovex.classes.ProductsItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Products extends Activity {
	/**
	 * Replaced after every successful load; kept in a field so the delayed Runnable in
	 * Connection.onPostExecute can notify the current adapter.
	 */
	public lazy adapter;
	// listview
	private JazzyListView list;
	TextView empty;

	/**
	 * Filled on Connection's background thread and handed to a new adapter in onPostExecute; each
	 * successful parse creates a new list rather than clearing the old one.
	 */
	ArrayList<ProductsItem> results;

	private TransparentProgressDialog pd;
	/**
	 * The hosting ActivityGroup from getParent, used as the context for the progress dialog, the
	 * row inflater, status messages and intents.
	 */
	Activity m_activity;
	// Buttons and views
	private LinearLayout top_left, top_right;

	/**
	 * Values from the last XML row of a load: part1 holds the product records split on "[##]",
	 * part2 is the cart count (also parsed into the badge), and part3 is the total shown in the
	 * header.
	 */
	public String[] part1;
	public String part2, part3;
	MainCategoryItem item_category;

	ImageView img_left;
	MyTextView tv_baslik, count, price;

	/**
	 * Written by the adapter's click handlers just before Connection2 or Connection3 starts, and
	 * read in their doInBackground; it starts as "" so encoding it is never done on null.
	 */
	public String selected_item_id = "", selected_item_price;

	/**
	 * Results of the add (addPart*) and remove (respPart*) requests, taken from the last XML row;
	 * each part2 text is shown to the user as a status message.
	 */
	public String addPart1, addPart2, addPart3,respPart1,respPart2;
	
	private SwipeRefreshLayout refresh;
	
	
	@Override
	public void onBackPressed() {

		// Back pops the group's view history instead of finishing this embedded activity.
		ParentMenu.group.back();
	}

	/**
	 * Handles back button for older API level.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key so the default back handling does not also run.
			ParentMenu.group.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is reloaded every time this activity resumes, including when
		// ParentMenu.onRefresh calls onResume directly after a back step; pd is created in
		// onCreate, so onCreate must run first.
		pd.show();
		new Connection().execute("");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This activity is embedded in ParentMenu, so the parent supplies the context used for
		// windows and status messages.
		m_activity = this.getParent();
		// The "item" extra is required: its name fills the title, and its id is sent with every
		// load and add request.
		item_category = (MainCategoryItem) getIntent().getExtras()
				.getSerializable("item"); 
		
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_products);
		
		
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ParentMenu.group.back();
			}
		});

		top_right = findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Switches the app-wide tab host to the tab at index 1.
				APP.mTabHost.setCurrentTab(1);
			}
		});
		
		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);

		count = findViewById(R.id.count);
		price = findViewById(R.id.price);
		
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(item_category.getName());
		
		list = findViewById(R.id.list);
		empty = findViewById(android.R.id.empty);
		empty.setTextColor(getResources().getColor(R.color.a_black12));
		// The empty text view appears whenever the adapter reports zero rows, including before the
		// first load finishes.
		list.setEmptyView(empty);
		
		refresh = findViewById(R.id.refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh.setRefreshing(true);
				// A swipe reload does not show pd; the spinner is cleared in onPostExecute
				// whatever the result.
				new Connection().execute("");
			}
		});
		
	}

	/**
	 * Loads the category's product list. It returns "true" only after a reply is parsed; a status
	 * other than "ONLINE", a null or "fail" reply, or any exception leaves "false".
	 */
	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			String response = "false";

			try {

				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String line;
				String result = "";
				// Lines are joined with no separator, so the body must be exactly "ONLINE" for the
				// check below to pass.
				while ((line = rd.readLine()) != null) {
					result += line;
				}

				if (result.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nodes = null;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(item_category.getId())));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param4",
							APP.base64Encode("A")));

					String resp = APP.post1(nameValuePairs, APP.path+"/get_products_data_list.php");					

					if (resp != null) {
						
						if (!resp.contentEquals("fail")) {
	
							// Drops everything up to and including the first '>', so a reply such
							// as "<?xml version=\"1.0\"?><rows>…" is parsed from "<rows>"; with no
							// '>' at all, indexOf gives -1 and the whole string is kept.
							resp = resp
									.substring(resp.indexOf(">") + 1);						
	
							Document doc = parser.getDomElement(resp);
	
							results = new ArrayList<ProductsItem>();
	
							if (doc != null) {
								nodes = doc.getElementsByTagName("row");
							}
	
							// Each row overwrites part1 to part3, so only the last row's values
							// are used.
							for (int i = 0; i < nodes.getLength(); i++) {
								Element elem = (Element) nodes.item(i);
								part1 = APP.base64Decode(parser.getValue(elem, "part1")).split("\\[##\\]");
								part2 = APP.base64Decode(parser.getValue(elem, "part2"));
								part3 = APP.base64Decode(parser.getValue(elem, "part3"));
							}
							
							try {
								// If part2 is not an integer, the cart badge keeps its previous
								// value.
								APP.count_badge_cart = Integer.parseInt(part2);
							} catch (Exception e) {}
	
							// Splitting "" yields [""], so an empty part1 means no products:
							// results stays empty and the empty view shows.
							if (!part1[0].contentEquals("")) {
	
								ProductsItem item;
								String[] splitten;
	
								for (int i = 0; i < part1.length; i++) {
	
									// Each record splits on "[#]" into at most seven fields, and
									// missing trailing fields become "". For example
									// "5[#]Margherita" gives ("5","Margherita","","","","","").
									splitten = part1[i].split("\\[#\\]");
	
									item = new ProductsItem(
											splitten.length > 0 ? splitten[0]
													: "",
													splitten.length > 1 ? splitten[1]
															: "",
															splitten.length > 2 ? splitten[2]
																	: "",
																	splitten.length > 3 ? splitten[3]
																			: "",
																					splitten.length > 4 ? splitten[4]
																							: "",
																							splitten.length > 5 ? splitten[5]
																									: "",
																									splitten.length > 6 ? splitten[6]
																											: "");
	
									results.add(item);
								}
								
							}
	
							response = "true";
						}
					}
				}

			} catch (Exception ex) {
			}

			return response;
		}

		// Called once the background activity has completed
		@Override
		protected void onPostExecute(String response) {
			
			if (pd != null)
				pd.dismiss();//dismiss ProgressDialog
			
			if (refresh != null)
				refresh.setRefreshing(false);
			
			// all went well, rebuild listview
			if (response.contentEquals("true")) {
				
				Main.updateTabBadges();//update number of products in cart
	
				// A fresh adapter per load binds the list to the new results list.
				adapter = new lazy(results);
				list.setAdapter(adapter);//set data
				
				// Notifies the adapter a second time 500 ms after it is attached.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 500); //delays the refresh by 0.5 seconds

				count.setText(part2);
				// For example, a part3 of "12.50" shows as "£12.50".
				price.setText("£"+part3);
	
			} else {
				APP.show_status(
						m_activity,
						1,
						getResources().getString(
								R.string.s_an_unexpected_error_occured));
			}

		}
	}
	
	/**
	 * Removes selected_item_id from the cart. The last row's part1 maps "OK" to "true" and "FAIL"
	 * to "error" (its part2 is then shown); any other value maps to "hata", which takes the
	 * generic error branch.
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			String response = "false";

			try {

				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String line;
				String result = "";
				while ((line = rd.readLine()) != null) {
					result += line;
				}

				if (result.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nodes = null;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(selected_item_id)));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param4",
							APP.base64Encode("A")));

					String resp = APP.post1(nameValuePairs, APP.path+"/remove_items_in_cart.php");					

					if (resp != null) {
						
						if (!resp.contentEquals("fail")) {
	
							resp = resp
									.substring(resp.indexOf(">") + 1);						
	
							Document doc = parser.getDomElement(resp);
	
							if (doc != null) {
								nodes = doc.getElementsByTagName("row");
							}
	
							// Cleared so an earlier request's value is not reused; if the reply
							// has no rows, the contentEquals below throws and the task returns
							// "false".
							respPart1 = null;
							for (int i = 0; i < nodes.getLength(); i++) {
								Element elem = (Element) nodes.item(i);
								respPart1 = APP.base64Decode(parser.getValue(elem, "part1"));
								respPart2 = APP.base64Decode(parser.getValue(elem, "part2"));
							}
	
							if (respPart1.contentEquals("OK")) {
								response = "true";
							} else if (respPart1.contentEquals("FAIL")) {
								response = "error";
							} else {
								response = "hata";
							}
						}
					}
				}

			} catch (Exception ex) {
			}

			return response;
		}

		// Called once the background activity has completed
		@Override
		protected void onPostExecute(String response) {
			
			if (pd != null)
				pd.dismiss();//dismiss ProgressDialog
			
			// all went well, rebuild listview
			if (response.contentEquals("true")) {
				// On success, the list and totals are reloaded. pd was already dismissed above, so
				// this reload shows no dialog.
				new Connection().execute("");
	
			} else if (response.contentEquals("error")) {
				APP.show_status(m_activity, 2, respPart2);
			} else {
				APP.show_status(
						m_activity,
						1,
						getResources().getString(
								R.string.s_an_unexpected_error_occured));
			}

		}
	}
	
	/**
	 * Adds selected_item_id, at selected_item_price, to the cart under the current category. Its
	 * result mapping is the same as Connection2's, except that addPart3 also updates the cart
	 * badge.
	 */
	private class Connection3 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			String response = "false";

			try {

				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String line;
				String result = "";
				while ((line = rd.readLine()) != null) {
					result += line;
				}

				if (result.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nodes = null;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(item_category.getId())));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(selected_item_id)));
					nameValuePairs.add(new BasicNameValuePair("param13",
							APP.base64Encode(selected_item_price)));
					nameValuePairs.add(new BasicNameValuePair("param10",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param11",
							APP.base64Encode("A")));
					nameValuePairs.add(new BasicNameValuePair("param12",
							APP.base64Encode("1")));

					String resp = APP.post1(nameValuePairs, APP.path+"/send_cart_list.php");					

					if (resp != null) {
						
						if (!resp.contentEquals("fail")) {
	
							resp = resp
									.substring(resp.indexOf(">") + 1);						
	
							Document doc = parser.getDomElement(resp);
	
							if (doc != null) {
								nodes = doc.getElementsByTagName("row");
							}
	
							addPart1 = null;
							addPart3 = null;
							for (int i = 0; i < nodes.getLength(); i++) {
								Element elem = (Element) nodes.item(i);
								addPart1 = APP.base64Decode(parser.getValue(elem, "part1"));
								addPart2 = APP.base64Decode(parser.getValue(elem, "part2"));
								addPart3 = APP.base64Decode(parser.getValue(elem, "part3"));
							}
							
							try {
								// addPart3 carries the new cart count; if it is not an integer,
								// the badge keeps its old value.
								APP.count_badge_cart = Integer.parseInt(addPart3);
							} catch (Exception e) {}
	
							if (addPart1.contentEquals("OK")) {
								response = "true";
							} else if (addPart1.contentEquals("FAIL")) {
								response = "error";
							} else {
								response = "hata";
							}
						}
					}
				}

			} catch (Exception ex) {
			}

			return response;
		}

		// Called once the background activity has completed
		@Override
		protected void onPostExecute(String response) {
			
			if (pd != null)
				pd.dismiss();//dismiss ProgressDialog
			
			// all went well, rebuild listview
			if (response.contentEquals("true")) {
				
				Main.updateTabBadges();//update number of products in cart
				
				// The server's part2 text is shown as a type-3 status, and then the list is
				// reloaded to show the new cart line.
				APP.show_status(m_activity, 3, addPart2);
				new Connection().execute("");
	
			} else if (response.contentEquals("error")) {
				APP.show_status(m_activity, 2, addPart2);
			} else {
				APP.show_status(
						m_activity,
						1,
						getResources().getString(
								R.string.s_an_unexpected_error_occured));
			}

		}
	}

	/**
	 * Adapter over a results list. It inflates a new row on every getView call and ignores
	 * convertView, so a recycled row of the other layout is never reused.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<ProductsItem> data;
		private LayoutInflater inflater = null;

		

		public lazy(ArrayList<ProductsItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public ProductsItem getItem(int i) {
			return data.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			final ProductsItem item = data.get(position);

			//two different views for two different cases
			if (!item.getCart().contentEquals("9")) {
				vi = inflater.inflate(R.layout.c_item_products_list, null);
			}else {
				vi = inflater.inflate(R.layout.c_item_products_list2, null);
			}



			if (!item.getCart().contentEquals("9")) {

				final MyTextView name = vi.findViewById(R.id.name); // name
				final MyTextView desc = vi.findViewById(R.id.desc); // desc
				final MyTextView price = vi.findViewById(R.id.price); // price
				final ImageView img_listeelement = (ImageView) vi
						.findViewById(R.id.img); // img

				name.setText(item.getName());
				desc.setText(item.getDesc());
				// For example, a price "7.50" shows as the s_from text followed by " £7.50".
				price.setText(getString(R.string.s_from) + " \u00a3" + item.getPrice());
				
				APP.imageLoade.DisplayImage(item.getImage(), img_listeelement);


			} 
			//item already in cart
			else {

				final MyTextView delete = vi.findViewById(R.id.delete); // delete
				final MyTextView desc = vi.findViewById(R.id.desc); // desc
				final MyTextView price = vi.findViewById(R.id.price); // price

				desc.setText(item.getDesc());
				
				//if description is empty hide it
				if(item.getDesc().contentEquals("")){
					// An empty description is removed from the layout (GONE) rather than left as a
					// blank line.
					desc.setVisibility(View.GONE);
				}else{
					desc.setVisibility(View.VISIBLE);
				}
				
				price.setText("£"+item.getPrice());
				
				// delete product in cart
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						// The id must be set before Connection2 starts, because its background
						// thread reads the field.
						selected_item_id = item.getId();
						pd.show();
						new Connection2().execute("");
					}
				});
			}
			
			
			vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Guests are sent to LoginMain with call_type "0" instead; for a logged-in
					// user, tapping a row whose cart value is "9" does nothing apart from its
					// delete button.
					if (APP.main_user != null) {

						if (!item.getCart().contentEquals("9")) {

							// getSub() "0" adds the product directly at its listed price through
							// Connection3; any other value opens ProductSelections inside the
							// group.
							if (item.getSub().contentEquals("0")) {
								selected_item_id = item.getId();
								selected_item_price = item.getPrice();

								pd.show();
								new Connection3().execute("");

							} else {

								Intent intent = new Intent(m_activity,
										ProductSelections.class);
								intent.putExtra("item_category", item_category);
								intent.putExtra("item_product", item);

								// The activity is started under the group's fixed key, and its
								// view is tagged with id_product_selection, so that
								// ParentMenu.onRefresh can find it and call
								// ProductSelections.onResume after a back step.
								Window w = ParentMenu.group
										.getLocalActivityManager()
										.startActivity(
												ParentMenu.results.get(ParentMenu.id_product_selection),
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								View view = w.getDecorView();
								view.setId(ParentMenu.id_product_selection);
								ParentMenu.group.replaceView(view);
							}

						}
					} else {

						//not login..
						Intent intent = new Intent(m_activity, LoginMain.class);
						intent.putExtra("call_type", "0");
						startActivity(intent);

					}
				}
			});
			
			return vi;
		}

	}
}
