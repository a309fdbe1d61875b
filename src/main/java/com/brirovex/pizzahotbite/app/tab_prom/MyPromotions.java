/*
 * Shows the signed-in user's promotions in two lists, active and passive, and lets the user switch
 * between them with two tab-like text views. It runs inside a host activity group, which the
 * call_type extra selects. Each time the screen resumes, refresh starts Connection. Connection
 * first checks that a status URL returns the text ONLINE, then posts the user and device ids and
 * decodes the reply into active, passive and used_ids; fillComponents then builds a new adapter
 * over the list that selection picks. Tapping an active item runs Connection2, which asks the
 * server whether that promotion can be used, and opens PromotionSelection in the same group if it
 * can.
 */
package com.brirovex.pizzahotbite.app.tab_prom;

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

import com.koushikdutta.ion.Ion;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.tab_menu.ParentMenu;
import com.brirovex.pizzahotbite.app.tab_settings.ParentSettings;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MainCategoryItem;
import tr.brirovex.classes.ProductsItem;
import tr.brirovex.classes.PromotionItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyPromotions extends Activity
{	
	ImageView img_left;	
	/**
	 * The hosting ActivityGroup, set in onCreate from getParent(); used as the context for the
	 * dialog, the inflater and new intents, since this activity runs embedded.
	 */
	Activity m_activity;		

	PromotionItem prom_item;
	/**
	 * Rebuilt on every successful load by fillComponents; the item click handler reads the tapped
	 * promotion from it.
	 */
	private lazy adapter ;

	//Controls
	JazzyListView list;

	/**
	 * Both lists are replaced with new, empty lists at the start of each load in Connection,
	 * before the reply is parsed.
	 */
	ArrayList<PromotionItem> active;
	ArrayList<PromotionItem> passive;

	MyTextView radio1;
	MyTextView radio2;
	/**
	 * 0 shows the active list and 1 shows the passive list; the radio views set it before a
	 * reload, and fillComponents and the item click handler read it.
	 */
	int selection = 0;
	
	/**
	 * "1" means this screen lives in ParentProm, and any other value routes back and forward
	 * navigation through ParentSettings; onCreate replaces it with the intent's call_type extra.
	 */
	String call_type = "1";		

	private TransparentProgressDialog pd;
	MyTextView tv_baslik;
	
	LinearLayout top_left;

	@Override
	public void onBackPressed()
	{
		// Pops this screen's view from the history of the group that holds it.
		if(call_type.contentEquals(("1")))
		{
			ParentProm.group.back();
		}
		else
		{
			ParentSettings.group.back();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(call_type.contentEquals(("1")))
			{
				ParentProm.group.back();
			}
			else
			{
				ParentSettings.group.back();
			}
			// Returning true consumes the key, so super.onKeyDown does not also handle back.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() 
	{
		super.onResume();	
		// Reloads every time the screen comes to the front, including when ParentProm.onResume
		// calls this method directly after a back step.
		refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		m_activity = this.getParent();	
		
		call_type		=	getIntent().getStringExtra("call_type");	

		pd = new TransparentProgressDialog(m_activity, "", true);
		
		setContentView(R.layout.z_my_promotions);	
		selection = 0;
		
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_my_gifts));	

		radio1 = findViewById(R.id.radio1);
		radio1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both radio views reload from the server instead of only swapping the adapter, so
				// the list shown is always freshly fetched.
				selection = 0;
				pd.show();
				new Connection().execute("");
			}
		});

		radio2 = findViewById(R.id.radio2);
		radio2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{						
				selection = 1;
				pd.show();
				new Connection().execute("");
			}
		});

		img_left = findViewById(R.id.img_left);		
		img_left.setImageResource(R.drawable.b_ic_prew_white);	
		
		top_left			=	findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(call_type.contentEquals(("1")))
				{
					ParentProm.group.back();
				}
				else
				{
					ParentSettings.group.back();
				}
			}
		});

		list = findViewById(R.id.list);
		list.setTransitionEffect(4);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{	
				// Only active promotions can be opened; taps on the passive list do nothing.
				if(selection == 0)
				{
					// Stored in a field because Connection2 reads it later on its background
					// thread and in onPostExecute. Taken from the adapter, whose list is the one
					// shown, since a reload that fails leaves active replaced but not shown.
					prom_item		= adapter.getItem(position);					
					pd.show();
					new Connection2().execute("");
				}		
			}		
		});	
	}

	public void fillComponents()
	{	
		adapter = null;
		if(selection == 0)
		{
			radio1.setSelected(true);
			radio2.setSelected(false);
			
			// The new adapter wraps the list instance that exists now; since each load creates new
			// lists, an adapter from an earlier load keeps its old data.
			adapter				= new lazy(active);
		}
		else
		{
			radio1.setSelected(false);
			radio2.setSelected(true);
			
			adapter				= new lazy(passive);
		}
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over one promotion list that reuses row views through a ViewHolder kept in each
	 * row's tag.
	 */
	public class lazy extends BaseAdapter 
	{

		private ArrayList<PromotionItem> data;

		private LayoutInflater inflater=null;

		public lazy(ArrayList<PromotionItem> d)
		{
			// Keeps the given list by reference, so the adapter shows whatever that list holds.
			data			= d;
			inflater		= LayoutInflater.from(m_activity);
		}

		public int getCount()
		{
			return data.size();
		}

		public PromotionItem getItem(int position) 
		{
			return data.get(position);
		}

		public long getItemId(int position)
		{
			// The position is used as the row id.
			return position;
		}

		public class ViewHolder 
		{
			MyTextView type, title, date;

			ImageView img;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			ViewHolder holder;

			if (convertView == null) 
			{
				holder = new ViewHolder();			
				convertView	= inflater.inflate(R.layout.c_item_my_promotions_list, null);

				holder.title		= convertView.findViewById(R.id.title);
				holder.date			= convertView.findViewById(R.id.date);
				holder.type			= convertView.findViewById(R.id.type);
				holder.img			= convertView.findViewById(R.id.img);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}		

			// The title view shows getType and the type view shows getDesc, so the labels do not
			// match the getters.
			holder.title.setText(data.get(position).getType());
			holder.date.setText(data.get(position).getDate());	
			holder.type.setText(data.get(position).getDesc());

			// Ion loads the image URL asynchronously into the recycled ImageView; the logo is
			// shown while it loads and if the load fails.
			Ion.with(holder.img)
			.placeholder(R.drawable.logo)
			.error(R.drawable.logo)
			.load(data.get(position).getImage());			

			return convertView;
		}
	}

	public void refresh()
	{	
		// With no signed-in user there is nothing to load, so the screen steps back out of its
		// group instead.
		if(APP.main_user != null)
		{
			pd.show();
			
			new Connection().execute("");
		}
		else
		{
			if(call_type.contentEquals(("1")))
			{
				ParentProm.group.back();
			}
			else
			{
				ParentSettings.group.back();
			}
		}		
	}

	/**
	 * Filled by Connection from the third part of the reply.
	 */
	ArrayList<String> used_ids;
	public String[] part1;	
	public String[] part2;	
	public String[] part3;	
	private class Connection extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Stays "false" on any exception, on a status body other than ONLINE, or on a null or
			// "fail" reply, and onPostExecute then shows the generic error.
			String result = "false";
			try 
			{
				URL url = new URL(APP.online);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();

				InputStream ins = conn.getInputStream();			
				BufferedReader r = new BufferedReader(new InputStreamReader(ins, "UTF-8"));

				String result_string = ""; 
				String line;
				while ((line = r.readLine()) != null) 
				{
					// Lines are joined without separators, so the body must be exactly ONLINE on
					// one or more lines with nothing else.
					result_string += line; 
				}					

				if(result_string.contentEquals("ONLINE"))
				{
					XMLParser parser				= new XMLParser();
					active = new ArrayList<PromotionItem>();	
					passive = new ArrayList<PromotionItem>();	
					NodeList nl						= null;		
					List<NameValuePair> param		= new ArrayList<NameValuePair>();		
					
					// Every value is base64-encoded before it is posted; the device id is sent as
					// three separate params.
					param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));	
					param.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));	
					param.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));	
					param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));	
					param.add(new BasicNameValuePair("param5", APP.base64Encode("A")));	
					String str_result		= APP.post1(param, APP.path + "/promotions/get_promotions.php");

					if(str_result != null  && !str_result.contentEquals("fail"))
					{    		
						// Drops everything up to and including the first '>' before parsing, e.g.
						// "<?xml version=\"1.0\"?><root>..." becomes "<root>...". If there is no
						// '>', indexOf gives -1 and substring(0) keeps the whole string.
						Document doc		= parser.getDomElement(str_result.substring(str_result.indexOf(">")+1));
						if(doc != null)
						{
							nl				= doc.getElementsByTagName("row");
						}

						// When there are several rows, each one overwrites part1 to part3, so only
						// the last row counts; with no rows part1 stays null and the load fails.
						part1 = null;
						for (int i = 0; i < nl.getLength(); i++) 
						{
							Element e		= (Element) nl.item(i);

							// Inside part1 and part2, [##] separates entries and [#] separates the
							// fields of one entry; part3 is split only on [#] and gives a flat
							// list of ids.
							part1			= APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
							part2			= APP.base64Decode(parser.getValue(e, "part2")).split("\\[##\\]");
							part3			= APP.base64Decode(parser.getValue(e, "part3")).split("\\[#\\]");
						}
						
						//active
						if(!part1[0].contentEquals(""))
						{
							for(int i=0;i<part1.length;i++)
							{
								String[] part = part1[i].split("\\[#\\]");
								// Up to eight fields are taken by position; missing ones become
								// empty strings and extra ones are ignored, e.g. "a[#]b" gives a,
								// b and six empty strings.
								PromotionItem my_prom = new PromotionItem(part.length > 0 ? part[0] : "",
										part.length > 1 ? part[1] : "",
												part.length > 2 ? part[2] : "",
														part.length > 3 ? part[3] : "",
																part.length > 4 ? part[4] : "",
																		part.length > 5 ? part[5] : "",
																				part.length > 6 ? part[6] : "",
																						part.length > 7 ? part[7] : "");

								active.add(my_prom);
							}
						}

						//passive
						if(!part2[0].contentEquals(""))
						{
							for(int i=0;i<part2.length;i++)
							{
								String[] part = part2[i].split("\\[#\\]");
								PromotionItem my_prom = new PromotionItem(part.length > 0 ? part[0] : "",
										part.length > 1 ? part[1] : "",
												part.length > 2 ? part[2] : "",
														part.length > 3 ? part[3] : "",
																part.length > 4 ? part[4] : "",
																		part.length > 5 ? part[5] : "",
																				part.length > 6 ? part[6] : "",
																						part.length > 7 ? part[7] : "");

								passive.add(my_prom);
							}
						}


						// Copies part3 into a mutable list.
						used_ids		= new ArrayList<String>(Arrays.asList(part3));
						
						result = "true";
					}
				}
			}
			catch (Exception e)
			{

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// dismiss the progress dialog

			if (pd != null) 
			{					
				pd.dismiss();
			}

			// onPostExecute runs on the UI thread, so the list and adapter are only touched there.
			if(result.contentEquals("true"))
			{
				fillComponents();
			}
			else
			{
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}

	public String checkPart1;
	/**
	 * Checks with the server that one active promotion can be used before PromotionSelection
	 * opens.
	 */
	private class Connection2 extends AsyncTask<String, Void, String>
	{


		@Override
		protected String doInBackground(String... params)
		{
			String result = "false";
			try 
			{
				URL url = new URL(APP.online);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();									

				InputStream ins = conn.getInputStream();			
				BufferedReader r = new BufferedReader(new InputStreamReader(ins, "UTF-8"));

				String result_string = ""; 
				String line;
				while ((line = r.readLine()) != null) 
				{
					result_string += line; 
				}

				if(result_string.contentEquals("ONLINE"))
				{	
					XMLParser parser				= new XMLParser();					
					NodeList nl						= null;	

					List<NameValuePair> param		= new ArrayList<NameValuePair>();		
					param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));	
					// The id and code come from the item that the click handler stored in
					// prom_item.
					param.add(new BasicNameValuePair("param2", APP.base64Encode(prom_item.getId())));
					param.add(new BasicNameValuePair("param3", APP.base64Encode(prom_item.getCode())));
					param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					param.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
					String php		= "/promotions/check_promotion_cart.php";
					String str_result		= APP.post1(param, APP.path + php);

					if(str_result != null && !str_result.contentEquals("fail"))
					{    		
						Document doc		= parser.getDomElement(str_result.substring(str_result.indexOf(">")+1));
						if(doc != null)
						{
							nl				= doc.getElementsByTagName("row");
						}

						// Cleared before each check; as in Connection, only the last row's part1
						// is kept.
						checkPart1 = null;
						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e		= (Element) nl.item(i);

							checkPart1				= APP.base64Decode(parser.getValue(e, "part1"));
						}

						// A decoded answer of exactly NO means the promotion can be used; any
						// other text counts as a message, which onPostExecute shows as it is.
						if(checkPart1.contentEquals("NO"))
						{	
							result = "true";
						}
						else
						{
							result = "error";
						}
					}
				}
			}
			catch (Exception e)
			{

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// dismiss the progress dialog

			if (pd != null) 
			{					
				pd.dismiss();
			}

			if(result.contentEquals("true"))
			{						
				// Repackages the promotion as the category and product items that
				// PromotionSelection reads from its extras; the fixed "0", "1", "0" arguments are
				// passed as they stand.
				MainCategoryItem cat_item = new MainCategoryItem(prom_item.getCategory(), "", "", "", "", "");
				ProductsItem prom_item_new = new ProductsItem(prom_item.getCode(), prom_item.getDesc(), prom_item.getType(), "0", prom_item.getImage(), "1" , "0");

				View v;
				Intent intent = new Intent(m_activity, PromotionSelection.class);

				intent.putExtra("item_category", cat_item);
				intent.putExtra("item_product", prom_item_new);
				// Forwarded so that PromotionSelection can choose the same host group.
				intent.putExtra("call_type", call_type);
				
				if(call_type.contentEquals("1"))
				{
					// Opens PromotionSelection inside the same host group as this screen and pushes
					// its view onto that group's history.
					v = ParentProm.group.getLocalActivityManager()
							.startActivity(ParentProm.results.get(ParentProm.id_promotion_selection), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))				
							.getDecorView();
					v.setId(ParentProm.id_promotion_selection);
					ParentProm.group.replaceView(v);
				}
				else
				{
					v = ParentSettings.group.getLocalActivityManager()
							.startActivity(ParentSettings.results.get(ParentSettings.id_promotion_selection), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))				
							.getDecorView();
					v.setId(ParentSettings.id_promotion_selection);
					ParentSettings.group.replaceView(v);
				}
			}
			else if(result.contentEquals("error"))
			{
				// Shows the decoded server text from the last row as the status message.
				APP.show_status(m_activity, 2, checkPart1);
			}
			else
			{
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
			}
		}
	}
}
