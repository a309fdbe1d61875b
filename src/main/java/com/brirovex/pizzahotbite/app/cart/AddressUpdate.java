/*
 * Shows the signed-in user's saved addresses and lets the user add, edit or remove them. Each time
 * the screen resumes, it shows the progress dialog and runs Connection, which checks that the
 * server reports itself online, downloads the address list and binds it to the list through the
 * lazy adapter. Tapping a row's delete icon stores that row's id in selected_item_id and runs
 * Connection2, which posts the id to the update endpoint and, on success, runs Connection again.
 * Both tasks return one of the strings "true", "error" or "false", and their onPostExecute methods
 * branch on that value.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class AddressUpdate extends Activity
{
	private Activity m_activity;
	private TransparentProgressDialog pd;
	LinearLayout top_left, top_right;
	MyTextView tv_baslik, tv_desc;
	ImageView img_left, img_right;

	JazzyListView list;
	ArrayList<AddressItem> results;
	/**
	 * Replaced with a new instance on every successful list load, not updated in place.
	 */
	public lazy adapter;

	/**
	 * Set by Connection2 from the last row of its reply; part2 holds the server's message text.
	 */
	public String part1, part2;
	public String[] respPart1;

	/**
	 * Written on the UI thread by a delete tap just before Connection2 starts, and read by
	 * Connection2's background thread.
	 */
	public String selected_item_id;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on the first start and again after returning from AddAddress, so a newly added or
		// edited address shows up without any extra refresh call.
		pd.show();
		new Connection().execute("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_activity = this;
		setContentView(R.layout.z_addresses);
		pd = new TransparentProgressDialog(m_activity, "", true);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_update_address));
		tv_desc = findViewById(R.id.tv_desc);
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}

		});

		top_right = findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// call_type 0 starts AddAddress with no item extra; row taps below pass 1 along
				// with the item.
				startActivity(new Intent(m_activity, AddAddress.class).putExtra("call_type", 0));
			}

		});

		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		img_right = findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.b_ic_plus_white);

		list = findViewById(R.id.list);
		// When the adapter holds zero items, the empty_list_view is shown instead of the list.
		list.setEmptyView(findViewById(R.id.empty_list_view));
	}

	/**
	 * Leaves the progress dialog open on success, because the follow-up Connection dismisses it. A
	 * FAIL reply shows part2; any other outcome, including an exception, shows a generic error.
	 */
	private class Connection2 extends AsyncTask<String, Void, String>
	{
		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... params)
		{
			String error_kontrol = "false";
			try
			{
				String line = "", result = "";
				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = rd.readLine()) != null)
				{
					result = result + line;
				}
				// the server must report itself online before the request is sent
				if (result.contentEquals("ONLINE"))
				{
					XMLParser parser = new XMLParser();
					NodeList nodes = null;
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
					postParameters.add(new BasicNameValuePair("param2", APP.base64Encode(selected_item_id)));
					postParameters.add(new BasicNameValuePair("param5", APP.base64Encode(APP.language_id)));
					postParameters.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
					postParameters.add(new BasicNameValuePair("param7", APP.base64Encode("0")));

					// A null reply or the literal "fail" leaves the result as "false".
					String respTXT = APP.post1(postParameters, APP.path + "/account_panel/update_address.php");
					if (respTXT != null && !respTXT.contentEquals("fail"))
					{
						// indexOf returns -1 when the reply has no '>', so substring(0) keeps the
						// whole text unchanged.
						respTXT = respTXT.substring(respTXT.indexOf(">") + 1);
						Document doc = parser.getDomElement(respTXT);
						if (doc != null)
						{
							nodes = doc.getElementsByTagName("row");
						}
						part1 = null;
						// If there are several rows, each one overwrites part1 and part2, so only
						// the last row decides the outcome.
						for (int i = 0; i < nodes.getLength(); i++)
						{
							Element node = (Element) nodes.item(i);
							part1 = APP.base64Decode(parser.getValue(node, "part1"));
							part2 = APP.base64Decode(parser.getValue(node, "part2"));
						}
						// A part1 that is neither OK nor FAIL leaves error_kontrol as "false",
						// which shows the generic error.
						if (part1.contentEquals("OK"))
						{
							error_kontrol = "true";
						}
						else
						if (part1.contentEquals("FAIL"))
						{
							error_kontrol = "error";
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			return error_kontrol;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The list is reloaded rather than edited locally, so the screen shows the server's
			// state after the change.
			if (result.contentEquals("true"))
			{
				new Connection().execute("");
			}
			else
			if (result.contentEquals("error"))
			{
				if (pd != null)
				{
					pd.dismiss();
				}
				// Status type 2 shows the server-supplied message; type 1 below shows the app's
				// own error string.
				APP.show_status(m_activity, 2, part2);
			}
			else
			{
				if (pd != null)
				{
					pd.dismiss();
				}
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}

	/**
	 * Fetches the address list and builds results from it. It dismisses the progress dialog
	 * whatever the outcome, and it binds a new adapter only when the result is "true".
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{
		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... params)
		{
			String error_kontrol = "false";
			try
			{
				String line = "", result = "";
				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = rd.readLine()) != null)
				{
					result = result + line;
				}
				// the server must report itself online before the request is sent
				if (result.contentEquals("ONLINE"))
				{
					XMLParser parser = new XMLParser();
					NodeList nodes = null;
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
					postParameters.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
					postParameters.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
					String respTXT = APP.post1(postParameters, APP.path + "/account_panel/get_address_list.php");
					if (respTXT != null && !respTXT.contentEquals("fail"))
					{
						respTXT = respTXT.substring(respTXT.indexOf(">") + 1);
						Document doc = parser.getDomElement(respTXT);
						// A fresh list on each run, so entries from an earlier load never remain.
						results = new ArrayList<AddressItem>();
						if (doc != null)
						{
							nodes = doc.getElementsByTagName("row");
						}
						respPart1 = null;
						for (int i = 0; i < nodes.getLength(); i++)
						{
							Element node = (Element) nodes.item(i);
							// Only the last row's part1 is kept. It is decoded and split on
							// "[##]", giving one string per address record.
							respPart1 = APP.base64Decode((parser.getValue(node, "part1"))).split("\\[##\\]");
						}
						// Splitting an empty string yields a single empty element, so an empty
						// part1 adds no items. The task still returns "true", and the empty view
						// appears.
						if (!respPart1[0].contentEquals(""))
						{
							for (int i = 0; i < respPart1.length; i++)
							{
								// Fields within a record are split on "[#]". For example,
								// "7[#]Home[#]Main St[##]8[#]Work" gives two items, and the second
								// one's missing third field becomes "".
								String[] itemParts = respPart1[i].split("\\[#\\]");
								AddressItem item = new AddressItem((itemParts.length > 0 ? itemParts[0] : ""), (itemParts.length > 1 ? itemParts[1] : ""), (itemParts.length > 2 ? itemParts[2] : ""));
								results.add(item);
							}
						}
						error_kontrol = "true";
					}
				}
			}
			catch (Exception e)
			{
			}
			return error_kontrol;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			if (result.contentEquals("true"))
			{
				// setAdapter is enough to show the new data; the notify call that follows only
				// asks the list to redraw again.
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else
			{
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}

	/**
	 * Adapter over the list passed in.
	 */
	public class lazy extends BaseAdapter
	{

		private ArrayList<AddressItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<AddressItem> d)
		{
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount()
		{
			return data.size();
		}

		public AddressItem getItem(int position)
		{
			return data.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			ViewHolder holder;
			final AddressItem item = data.get(position);
			// Inflates a row and caches its views in a ViewHolder only when no recycled view is
			// given; recycled rows reuse the holder stored in their tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.c_item_address_list, null);
				holder.post = vi.findViewById(R.id.post);
				holder.address = vi.findViewById(R.id.address);
				holder.img_delete = vi.findViewById(R.id.img_delete);

				vi.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) vi.getTag();
			}

			holder.post.setText(item.getPost());
			holder.address.setText(item.getAddress());
			holder.img_delete.setVisibility(View.VISIBLE);

			// The listeners are set again on every call because a recycled row may now show a
			// different item, and the captured item must match the current position.
			holder.img_delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selected_item_id = item.getId();
					pd.show();
					new Connection2().execute("");
				}
			});

			vi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// call_type 1 passes the tapped AddressItem as the "item" extra.
					startActivity(new Intent(m_activity, AddAddress.class).putExtra("item", item).putExtra("call_type", 1));
				}
			});
			return vi;
		}

		public class ViewHolder
		{
			MyTextView post, address;
			ImageView img_delete;
		}
	}
}
