/*
 * Shows the signed-in user's notifications in a screen hosted inside a parent activity, and lets
 * the user delete them one at a time. Each time the screen resumes, and on each swipe-to-refresh,
 * LoadTask checks that the service is reachable, fetches the list and rebuilds the lazy adapter on
 * the UI thread. The Edit/Cancel toggle flips the shared editing flag, which makes every row show
 * its remove icon. Tapping a remove icon stores that item's id in selected_item_id and starts
 * RemoveTask, which reloads the list when the server accepts the removal. The progress dialog is
 * created in onCreate before onResume first shows it, and both tasks dismiss it when they finish.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.NotificationsItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Notifications extends Activity {
	/**
	 * Shared by both tasks: it is shown before a task starts and dismissed in that task's
	 * onPostExecute.
	 */
	private TransparentProgressDialog pd;
	/**
	 * Replaced by LoadTask on its background thread and read in onPostExecute to build the
	 * adapter.
	 */
	ArrayList<NotificationsItem> results;
	public lazy adapter;
	Activity m_activity;
	MyTextView tv_baslik;
	private JazzyListView list;
	private SwipeRefreshLayout refresh;
	/**
	 * Holds only the id from the latest remove tap, and RemoveTask reads it when it runs.
	 */
	public String selected_item_id="";
	/**
	 * Read by the adapter's getView on every bind, and reset to false whenever the screen resumes.
	 */
	boolean editing=false;
	private MyTextView tv_left;
	public String[] part1;
	/**
	 * respPart1 holds the server's status word and respPart2 the message that is shown to the
	 * user.
	 */
	public String respPart1,respPart2;
	TextView empty;
	MyTextView tv_done;
	@Override
	public void onBackPressed() {
		// Back navigation is passed to the hosting group instead of finishing this activity.
		ParentSettings.group.back();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentSettings.group.back();
			// Returning true consumes the key, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		editing=false;
		pd.show();
		// Reloading here refreshes the list each time the screen returns to the front, including
		// the first time after onCreate.
		new LoadTask().execute(""); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent activity serves as the context for the dialog, the inflater and the status
		// messages, because this activity is embedded inside it.
		m_activity=getParent();
		pd= new TransparentProgressDialog(m_activity,"",true);
		setContentView(R.layout.z_notifications);
		tv_left = findViewById(R.id.tv_left);
		tv_left.setText(getString(R.string.s_edit));
		tv_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Edit mode only toggles when there are rows, so an empty list always stays out of
				// edit mode.
				if(adapter!=null && adapter.getCount()>0) {
					if(editing) {
						tv_left.setText(getString(R.string.s_edit));
					} else {
						tv_left.setText(getString(R.string.s_cancel));
					}
					editing=!editing;
					// Redrawing the rows makes getView apply the new remove-icon visibility.
					adapter.notifyDataSetChanged();
				}
			}
		});
		tv_done=findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				ParentSettings.group.back();
			}
        });
		tv_baslik=findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_notifications));
		list =findViewById(R.id.list);
		empty = findViewById(android.R.id.empty);
		empty.setTextColor(getResources().getColor(R.color.a_black12));
		// The list shows this view in its place whenever the adapter reports zero items.
		list.setEmptyView(empty);
		refresh =findViewById(R.id.refresh);
		refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh.setRefreshing(true);
                        new LoadTask().execute("");
                    }
                }
        );
    }
	
	/**
	 * Adapts a fixed list of notifications to rows, using the row position as the item id.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<NotificationsItem> data;
		private LayoutInflater inflater=null;

		public lazy(ArrayList<NotificationsItem> d) {
			data=d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public NotificationsItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			final NotificationsItem item=data.get(position);
			ViewHolder viewHolder = null;
			// A recycled row reuses the view references cached in its tag, so findViewById runs
			// only when a row is first inflated.
			if(vi==null) {
				viewHolder = new ViewHolder();
				vi = inflater.inflate(R.layout.c_item_notificaiton_list, null);
				viewHolder.title =  vi.findViewById(R.id.title);
				viewHolder.text =  vi.findViewById(R.id.text);
				viewHolder.date =  vi.findViewById(R.id.date);
				viewHolder.img_remove =  vi.findViewById(R.id.img_remove);
				viewHolder.img =  vi.findViewById(R.id.img);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) vi.getTag();
			}
			viewHolder.title.setText(item.getTitle());
			viewHolder.text.setText(item.getText());
			viewHolder.date.setText(item.getDate());
			// Visibility is set on every bind because a recycled row keeps whatever state it last
			// had.
			if(editing) {
				viewHolder.img_remove.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_remove.setVisibility(View.GONE);
			}
			// The listener is reassigned on each bind so a recycled row removes the item now bound
			// to it, not the one it showed before.
			viewHolder.img_remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected_item_id=item.getId();
					pd.show();
					new RemoveTask().execute(""); 
				}
			});
			return vi;
		}

		public class ViewHolder {
			TextView title;
			TextView text;
			TextView date;
			ImageView img_remove,img;
		}
	}
	private class RemoveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
        	// "true" and "error" come from the server's reply, while "false" (any failure,
        	// including exceptions) and "hata" both end in the generic error message.
        	String response_str="false";
        	try {
        		// reachability check: the service answers "ONLINE" when available
        		HttpURLConnection conn = (HttpURLConnection)new URL(APP.online).openConnection();
        		conn.setReadTimeout(60000);
    			conn.setConnectTimeout(60000);
    			conn.setRequestMethod("GET");
    			conn.setDoInput(true);
    			conn.connect();
    			InputStream stream = conn.getInputStream();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    			String data = "";
    			String input;
    			while ((input = reader.readLine()) != null)
    			{
    			  data += input;
    			}
    			if(data.contentEquals("ONLINE")) {
    				XMLParser xmlpRes = new XMLParser();
    				NodeList nlDataRes = null;
    				List<NameValuePair> params = new ArrayList<NameValuePair>();
    				// Every parameter is Base64-encoded, and param1 sends "0" when no user is
    				// signed in.
    				params.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user!=null)?APP.main_user.id:"0")));
    				params.add(new BasicNameValuePair("param2", APP.base64Encode(selected_item_id)));
    				params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
    				params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));  
    				// A null or "fail" reply skips parsing and leaves the result as "false".
    				String xml=APP.post1(params, APP.path + "/remove_notification.php");    				
    				if(xml!=null) {
    					if(!xml.contentEquals("fail")) {
    						// The text up to and including the first '>' is dropped before the
    						// rest is parsed.
    						Document docRes = xmlpRes.getDomElement(xml.substring(xml.indexOf(">") + 1));
    						if(docRes!=null)
    							nlDataRes = docRes.getElementsByTagName("row");
    						respPart1=null;
    						// Only the last row's values remain after the loop.
    						for (int j = 0; j < nlDataRes.getLength(); j++) {
    							Element e = (Element) nlDataRes.item(j);
    							respPart1=APP.base64Decode(xmlpRes.getValue(e, "part1"));					
    							respPart2=APP.base64Decode(xmlpRes.getValue(e, "part2"));    	
    						}
    						if(respPart1.contentEquals("OK")) {
    							response_str="true";
    						} else if(respPart1.contentEquals("FAIL")) {
    							response_str="error";
    						} else {
    							response_str="hata";
    						}
    					}
    				}
    			}
        	} catch(Exception e) {
        	}
        	return response_str;
        }
        @Override
        protected void onPostExecute(String result) {
        	if(pd!=null) {
        		pd.dismiss();
        	}
        	// Only success triggers a reload, and that reload runs without showing the progress
        	// dialog again.
        	if(result.contentEquals("true")) {
				// The message shown comes from the server's part2 rather than a local string.
				APP.show_status(m_activity,3,respPart2);
				new LoadTask().execute(""); 
        	} else if(result.contentEquals("error")) {
        		APP.show_status(m_activity,2,respPart2);
        	} else {
        		APP.show_status(m_activity,1,getResources().getString(R.string.s_an_unexpected_error_occured));
        	}
        }
	}
    private class LoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
        	// "true" is returned even when part1 is empty, so a reply with no notifications clears
        	// the list rather than showing an error; a reply with no rows shows the error.
        	String response_str="false";
        	try {
        		// reachability check: the service answers "ONLINE" when available
        		HttpURLConnection conn = (HttpURLConnection)new URL(APP.online).openConnection();
        		conn.setReadTimeout(60000);
    			conn.setConnectTimeout(60000);
    			conn.setRequestMethod("GET");
    			conn.setDoInput(true);
    			conn.connect();
    			InputStream stream = conn.getInputStream();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    			String data = "";
    			String input;
    			while ((input = reader.readLine()) != null)
    			{
    			  data += input;
    			}
    			if(data.contentEquals("ONLINE")) {
    				XMLParser xmlpRes = new XMLParser();
    				NodeList nlDataRes = null;
    				List<NameValuePair> params = new ArrayList<NameValuePair>();
    				params.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user!=null)?APP.main_user.id:"0")));
    				// LoadTask sends an empty param2 where RemoveTask sends the selected item id.
    				params.add(new BasicNameValuePair("param2", APP.base64Encode("")));
    				params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
    				params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));  
    				String xml=APP.post1(params, APP.path + "/get_notifications.php");    				
    				if(xml!=null) {
    					if(!xml.contentEquals("fail")) {
    						Document docRes = xmlpRes.getDomElement(xml.substring(xml.indexOf(">") + 1));
    						// A fresh list is built on every load, so a failed load leaves the old
    						// adapter and its data in place.
    						results = new ArrayList<NotificationsItem>();
    						if(docRes!=null)
    							nlDataRes = docRes.getElementsByTagName("row");
    						// records are separated by [##], their fields by [#]
    						part1=null;
    						for (int j = 0; j < nlDataRes.getLength(); j++) {
    							Element e = (Element) nlDataRes.item(j);
    							part1=APP.base64Decode(xmlpRes.getValue(e, "part1")).split("\\[##\\]");							
    						}
    						// An empty decoded part1 splits into a single empty string, so the
    						// list stays empty; for example, "" gives [""], which adds no items.
    						if(!part1[0].contentEquals("")) {
    							for(int x=0;x<part1.length;x++) {
    								// Each record must have four fields, and missing trailing ones
    								// become empty; for example, "a[#]b" yields a, b, "", "".
    								String[] fields=(part1[x].split("\\[#\\]"));
    								results.add(new NotificationsItem( 
    										(fields.length>0)?fields[0]:"",
    											(fields.length>1)?fields[1]:"",
    												(fields.length>2)?fields[2]:"",
    													(fields.length>3)?fields[3]:""));
    							}
    						}
    						response_str="true";
    					}
    				}
    			}
        	} catch(Exception e) {
        	}
        	return response_str;
        }
        @Override
        protected void onPostExecute(String result) {
        	if(pd!=null) {
        		pd.dismiss();
        	}
        	// The swipe spinner is stopped whether or not this load came from a swipe.
        	if(refresh!=null) {
        		refresh.setRefreshing(false);
        	}
        	if(result.contentEquals("true")) {
        		// editing is not reset here, so after a removal the new rows still show their
        		// remove icons.
        		adapter=new lazy(results);
    			list.setAdapter(adapter);
    			adapter.notifyDataSetChanged();
        	} else {
        		APP.show_status(m_activity,1,getResources().getString(R.string.s_an_unexpected_error_occured));
        	}
        }
	}
}
