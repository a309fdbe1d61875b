/*
 * Shows the current user's orders in a pull-to-refresh list inside the settings activity group,
 * opens a details screen for a tapped order and lets the user delete orders marked deletable. Each
 * resume or swipe starts Connection, which first checks that the online-status URL answers exactly
 * "ONLINE", then posts to get_mobil_orders.php and parses the Base64 order string into
 * OrdersListItem objects in results. On success a new lazy adapter wraps results. A row's delete
 * button stores selected_item_id and, after the user confirms, runs Connection2, which posts the
 * removal and on success starts Connection again. Navigation goes through the static
 * ParentSettings.group, which swaps decor views.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import tr.brirovex.classes.OrdersListItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class OrdersList extends Activity {
	/**
	 * The hosting ActivityGroup from getParent(); the progress dialog, the row inflater, the alert
	 * and the status messages all use it as their context.
	 */
	Activity m_activity;
	private TransparentProgressDialog pd;
	TextView empty;
	MyTextView tv_baslik;
	ImageView img_left;
	private LinearLayout top_left;
	private JazzyListView list;
	public lazy adapter;
	private SwipeRefreshLayout refresh;
	/**
	 * Rebuilt from scratch on the background thread by each Connection that gets a usable reply,
	 * then handed to a new adapter.
	 */
	ArrayList<OrdersListItem> results;
	/**
	 * Id of the order whose delete button was last tapped; Connection2 sends it, so it must be set
	 * before that task starts.
	 */
	public String selected_item_id = "";
	/**
	 * Order records from the last row element of the list response, one string per order.
	 */
	public String[] part1;
	/**
	 * Status word of the removal reply, tested for OK and FAIL; respPart2 holds the server's
	 * message shown to the user.
	 */
	public String respPart1;
	public String respPart2;

	/**
	 * Back, whether from the key or the header arrow, pops the group's view stack instead of
	 * finishing this embedded activity.
	 */
	@Override
	public void onBackPressed() {
		ParentSettings.group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ParentSettings.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on first show and again whenever ParentSettings brings this list back to the top, so
	 * returning from the details screen reloads the orders.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		pd.show();
		new Connection().execute("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = getParent();
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_orders_list);
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentSettings.group.back();
			}
		});
		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_orders_list));
		list = findViewById(R.id.list);
		// Opening an order starts OrdersListSub inside the group under the string id mapped from
		// id_order_list_sub; giving its decor view that numeric id lets ParentSettings.onResume
		// recognise it later.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent myIntent = new Intent(m_activity, OrdersListSub.class);
				// The item comes from the adapter the list shows, not from results, which a running
				// fetch may be refilling.
				myIntent.putExtra("item", adapter.getItem(position));
				View decorView = ParentSettings.group.getLocalActivityManager()
						.startActivity(
								ParentSettings.results
										.get(ParentSettings.id_order_list_sub),
								myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				decorView.setId(ParentSettings.id_order_list_sub);
				ParentSettings.group.replaceView(decorView);
			}
		});
		// When the adapter has no rows, the list shows this text view instead.
		empty = findViewById(android.R.id.empty);
		empty.setTextColor(getResources().getColor(R.color.a_black12));
		list.setEmptyView(empty);
		
		refresh = findViewById(R.id.refresh);
		// A pull starts a fresh fetch; onPostExecute turns the spinner off whether the fetch
		// succeeds or fails.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh.setRefreshing(true);
				new Connection().execute("");
			}
		});
	}

	/**
	 * Loads the order list off the main thread and returns "true" or "false"; any exception, such
	 * as a network failure or a malformed reply, leaves "false".
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String sonuc = "false";
			try {
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// 10 * 6000 is 60000 ms, so connecting and reading may each wait up to 60 seconds.
				urlConnection.setReadTimeout(10 * 6000);
				urlConnection.setConnectTimeout(10 * 6000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream inSt = urlConnection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inSt, "UTF-8"));
				String temp = "";
				String response = "";
				// Lines are joined without separators, so the reply must be exactly the single
				// word ONLINE for the fetch to go on.
				while ((temp = in.readLine()) != null) {
					response += temp;
				}
				if (response.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					// With no user signed in, the id sent is "0"; every parameter is Base64
					// encoded before the post.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user == null ? "0" : APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP
							.base64Encode("A")));
					String xml = APP.post1(nameValuePairs, APP.path
							+ "/get_mobil_orders.php");
					if (xml != null && !xml.contentEquals("fail")) {
						// Everything up to and including the first '>' is dropped before parsing;
						// if there is no '>', indexOf gives -1 and the whole string is parsed.
						Document doc = parser.getDomElement(xml
								.substring(xml.indexOf(">") + 1));
						results = new ArrayList<OrdersListItem>();
						if (doc != null) {
							nl = doc.getElementsByTagName("row");
						}
						// orders are separated by [##], their fields by [#]
						part1 = null;
						// Each row overwrites part1, so only the last row element's part1 is used.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(
									parser.getValue(e, "part1")).split(
									"\\[##\\]");
						}
						// An empty decoded string splits into a single empty element, which here
						// means no orders and leaves results empty.
						if (!part1[0].contentEquals("")) {
							for (int i = 0; i < part1.length; i++) {
								// Fields missing from a short record become empty strings: for
								// "12[#]Delivery", tmp has length 2, so fields three to fourteen
								// are "". String.split also drops trailing empty fields, so those
								// come out as "" too.
								String[] tmp = part1[i].split("\\[#\\]");
								OrdersListItem item;
								item = new OrdersListItem(
										tmp.length>0?tmp[0]:"",
										tmp.length>1?tmp[1]:"",
										tmp.length>2?tmp[2]:"",
										tmp.length>3?tmp[3]:"",
										tmp.length>4?tmp[4]:"",
										tmp.length>5?tmp[5]:"",
										tmp.length>6?tmp[6]:"",
										tmp.length>7?tmp[7]:"",
										tmp.length>8?tmp[8]:"",
										tmp.length>9?tmp[9]:"",
										tmp.length>10?tmp[10]:"",
										tmp.length>11?tmp[11]:"",
										tmp.length>12?tmp[12]:"",
										tmp.length>13?tmp[13]:""
									);
								results.add(item);
							}
						}
						// Success only means the order request returned something other than null
						// or "fail", even if it held no orders.
						sonuc = "true";
					}
				}
			} catch (Exception e) {
			}
			return sonuc;
		}

		@Override
		protected void onPostExecute(String sonuc) {
			if (pd != null)
				pd.dismiss();
			if (refresh != null)
				refresh.setRefreshing(false);
			// A new adapter is built each time instead of updating the old one, so the list always
			// shows exactly the latest results.
			if (sonuc.contentEquals("true")) {
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				APP.show_status(m_activity, 1, getResources().getString(
						R.string.s_an_unexpected_error_occured));
			}
		}
	}

	/**
	 * Binds OrdersListItem objects to row views, reusing rows through the ViewHolder stored in
	 * each view's tag.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<OrdersListItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<OrdersListItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public OrdersListItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final OrdersListItem item = data.get(position);
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.c_item_orders_list, null);
				holder.title = view.findViewById(R.id.title);
				holder.date = view.findViewById(R.id.date);
				holder.number = view.findViewById(R.id.number);
				holder.total = view.findViewById(R.id.total);
				holder.payment = view.findViewById(R.id.payment);
				holder.status = view.findViewById(R.id.status);
				holder.delete = view.findViewById(R.id.delete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// If the total is missing or not a number, tp stays 0 and the row shows a zero amount.
			double tp=0;
			try {
				tp=Double.parseDouble(item.getTotal_payment());
			} catch (Exception e) {				
			}			
			holder.title.setText(item.getRequest_order_type());

			holder.date.setText(item.getOrder_date());
			holder.number.setText(item.getNumber());
			holder.total.setText("£" + APP.formatFigureTwoPlaces(tp));
			holder.payment.setText(item.getPayment_method_text());
			holder.status.setText(item.getRequest_order_status_text());
			// Only a deletable flag of exactly "1" enables the delete icon; any other value dims
			// it to 30% opacity and ignores taps.
			if (item.getDeleteable().contentEquals("1")) {
				holder.delete.setEnabled(true);
				holder.delete.setAlpha(1f);
			} else {
				holder.delete.setEnabled(false);
				holder.delete.setAlpha(0.3f);
			}
			// The listener is set on every bind because a recycled row would otherwise keep the
			// listener for the order it showed before.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected_item_id = item.getId();
					final MyAlertDialog alert = new MyAlertDialog(m_activity,
							R.drawable.ic_trash_red1,
							getString(R.string.s_deletion),
							getString(R.string.s_order_deletion_desc),
							getString(R.string.s_delete),
							getString(R.string.s_cancel), false);
					alert.setNegativeClicl(new View.OnClickListener() {
						@Override
						public void onClick(View v1) {
							alert.dismiss();
						}
					});
					alert.setPositiveClicl(new View.OnClickListener() {
						@Override
						public void onClick(View v2) {
							alert.dismiss();
							pd.show();
							new Connection2().execute("");
						}
					});
					alert.show();
				}
			});
			return view;
		}

		public class ViewHolder {
			MyTextView title;
			MyTextView date;
			MyTextView number;
			MyTextView total;
			MyTextView payment;
			MyTextView status;
			ImageView delete;
		}
	}

	/**
	 * Asks the server to remove selected_item_id. It returns "true" for an OK reply, "error" for
	 * FAIL and "hata" for any other reply, and "false" when the status check, the post or the
	 * parsing fails.
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String sonuc = "false";
			try {
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setReadTimeout(10 * 6000);
				urlConnection.setConnectTimeout(10 * 6000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream inSt = urlConnection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inSt, "UTF-8"));
				String temp = "";
				String response = "";
				while ((temp = in.readLine()) != null) {
					response += temp;
				}
				if (response.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user == null ? "0" : APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode(selected_item_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP
							.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP
							.base64Encode("A")));

					String xml = APP.post1(nameValuePairs, APP.path
							+ "/remove_mobil_order.php");

					if (xml != null && !xml.contentEquals("fail")) {
						Document doc = parser.getDomElement(xml
								.substring(xml.indexOf(">") + 1));
						if (doc != null) {
							nl = doc.getElementsByTagName("row");
						}
						respPart1 = null;
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							respPart1 = APP.base64Decode(parser.getValue(e,
									"part1"));
							respPart2 = APP.base64Decode(parser.getValue(e,
									"part2"));
						}
						if (respPart1.contentEquals("OK")) {
							sonuc = "true";
						} else if (respPart1.contentEquals("FAIL")) {
							sonuc = "error";
						} else {
							sonuc = "hata";
						}
					}
				}
			} catch (Exception e) {
			}
			return sonuc;
		}

		@Override
		protected void onPostExecute(String sonuc) {
			if (pd != null)
				pd.dismiss();
			// After a removal the server's message is shown and the list is fetched again, so the
			// deleted order disappears; a FAIL reply shows the server's message, and every other
			// result shows the generic error.
			if (sonuc.contentEquals("true")) {
				APP.show_status(m_activity, 3, respPart2);
				new Connection().execute("");
			} else if (sonuc.contentEquals("error")) {
				APP.show_status(m_activity, 2, respPart2);
			} else {
				APP.show_status(m_activity, 1, getResources().getString(
						R.string.s_an_unexpected_error_occured));
			}
		}
	}
}
