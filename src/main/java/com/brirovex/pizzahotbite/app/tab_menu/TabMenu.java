/*
 * Drives a home screen that runs inside a parent activity group and shows one list with two header
 * views: a slider-or-video header with three selector rows, and a map and store-details header.
 * onCreate builds both headers and starts Connection, whose background work checks APP.online,
 * posts to init_scr.php and stores the base64-decoded fields in the shared part_* fields; its
 * onPostExecute calls fillComponentMain, which sets the titles, the slider or video, and then
 * calls fillList. Each selector row sets selection to 0, 1 or 2 and runs Connection2, Connection3
 * or Connection4, and swipe-to-refresh reruns the task that matches selection. Every task's
 * onPostExecute calls fillList, which swaps in lazy, lazy_comment or lazy_info. The part_* fields
 * are written on worker threads and read on the UI thread only after onPostExecute, so each branch
 * of fillList depends on its task having succeeded first.
 */
package com.brirovex.pizzahotbite.app.tab_menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.SelfAd;
import com.brirovex.pizzahotbite.app.Main;
import com.timqi.sectorprogressview.ColorfulRingProgressView;
import com.twotoasters.jazzylistview.JazzyListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MainCategoryItem;
import tr.brirovex.classes.MainCommentItem;
import tr.brirovex.classes.MainInfoItem;
import tr.brirovex.extras.AutoScrollViewPager;
import tr.brirovex.extras.MyInfoDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.WorkaroundMapFragment;
import tr.brirovex.extras.XMLParser;


/**
 * Fields below are shared between the UI thread and the AsyncTask and Thread workers; the network
 * tasks assign them in doInBackground and the UI reads them after onPostExecute.
 */
public class TabMenu extends FragmentActivity 
{		  
	/**
	 * One list serves all three selections: the two header views stay attached, and fillList
	 * replaces only the adapter.
	 */
	private JazzyListView list;	
	/**
	 * Set from getParent() in onCreate, because this activity runs embedded; it is the Context for
	 * dialogs, toasts, inflaters and started intents.
	 */
	Activity m_activity;	
	/**
	 * The first header holds the image slider or video, the progress ring and the three selector
	 * rows.
	 */
	View head_view;
	/**
	 * The second header holds the map, store name and address; it is inflated once and only its
	 * lay_main child is shown or hidden.
	 */
	View head_view2;
	
	
	/**
	 * There is one adapter per selection; each is rebuilt from its results list every time
	 * fillList takes that branch.
	 */
	private lazy adapter;
	private lazy_comment adapter_comment;
	private lazy_info adapter_info;	
	/**
	 * Auto-scrolls through the slider images every 5000 ms once an adapter is set in
	 * fillComponentMain.
	 */
	private AutoScrollViewPager pager1;
	CirclePageIndicator circleIndicator;
	private WebView webView1;
	private ImageView img_path,img_call;
	private MyTextView store_name;
	private LinearLayout lay_main;
	/**
	 * Shown before each network task starts and dismissed in that task's onPostExecute, whether it
	 * succeeded or failed.
	 */
	private TransparentProgressDialog pd;
	private SwipeRefreshLayout refresh;
	
	/**
	 * Raw server fields after base64 decoding and splitting; part_category, part_comments and
	 * part_hours hold one record per element, to be split again on "[#]".
	 */
	public String[] part_category,part_hours,part_main_titles,part_comments,part_store_details,part_slider_data;
	/**
	 * Single decoded fields; part_gift and part_intertiate_ads are set only by Connection, so
	 * later refreshes keep the values from the first load.
	 */
	public String part_store_address,part_badge_notification,part_badge_cart, part_gift,part_intertiate_ads, part_slider_control,part_map_url;
	/**
	 * Category rows for selection 0, replaced with a new list at the start of Connection and
	 * Connection2.
	 */
	ArrayList<MainCategoryItem> results;
	ArrayList<MainInfoItem> results_info;
	ArrayList<MainCommentItem> results_comment;	
    /**
     * Image URLs for the slider, copied from part_slider_data when slider mode is active.
     */
    private ArrayList<String> IMAGES; 
    private LinearLayout lay_radio1,lay_radio2,lay_radio3;
    private MyTextView tv_radio1,tv_radio2,tv_radio3;
	private GoogleMap mMap;
	private WorkaroundMapFragment frag;
	/**
	 * The map marker, added on the first setHeadView2 call only; later calls just move the camera.
	 */
	private Object marker;
	/**
	 * Store coordinates parsed from part_store_details[5] and [6] (default 0.0); the navigation
	 * intent uses them as its destination.
	 */
	private double dlat, dlon;
	
    private ColorfulRingProgressView crpv;
    private TextView tvPercent;
    private FrameLayout progress;
    private VideoView video;
	/**
	 * Byte counters written by the download thread and read by UI runnables to compute the
	 * percentage in the ring.
	 */
	int downloadedSize = 0;
    int totalSize = 0;
    
	private RelativeLayout lay_video,lay_slider;

	/**
	 * 0 = categories, 1 = comments, 2 = store info; it picks both the task that refresh reruns and
	 * the branch that fillList takes.
	 */
	int selection =0;
	//STARS
    int[] stars = { R.drawable.ic_star0,R.drawable.ic_star1,R.drawable.ic_star2,R.drawable.ic_star3,R.drawable.ic_star4,R.drawable.ic_star5 };

	
	
	/**
	 * Back navigation is handed to ParentMenu.group.back() rather than finishing this embedded
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		ParentMenu.group.back();    
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the back key is consumed here (it returns true); all other keys fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			ParentMenu.group.back();
			return true; 
		} 
		else 
			return super.onKeyDown(keyCode, event); 
	} 

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The order below matters: the content view and list must exist before the headers are
		// added, and the headers before the first task fills an adapter.
		super.onCreate(savedInstanceState);	
		m_activity = this.getParent();	
		// The dialog is built on the parent activity because this activity's own window is hosted
		// inside the group.
		pd = new TransparentProgressDialog(m_activity, "",true);	
		
		setContentView(R.layout.z_main);
		refresh = this.findViewById(R.id.refresh);
		// Reruns only the task for the current selection; Connection is not rerun, so titles,
		// slider and video are not reloaded.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() 
            {
				refresh.setRefreshing(true);
				if(selection==0)
					new Connection2().execute("");
				else if(selection==1)
					new Connection3().execute("");
				else if(selection==2)
					new Connection4().execute("");
			}
		});
		list = findViewById(R.id.list);
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because ListView.addHeaderView attaches it later.
		head_view = inflater.inflate(R.layout.c_item_head_main_list, null, false);		
		lay_video = head_view.findViewById(R.id.lay_video);
		lay_slider=head_view.findViewById(R.id.lay_slider);
    	 crpv = head_view.findViewById(R.id.crpv);
         tvPercent = head_view.findViewById(R.id.tv_percentage);
         progress = head_view.findViewById(R.id.progress);
    	video = head_view.findViewById(R.id.video);
    	 // The video's params are copied and given all four ALIGN_PARENT rules so it fills the
    	 // header; the same params are applied again once playback is set up.
    	 RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(video.getLayoutParams());
         param.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
         param.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
         param.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
         param.addRule (RelativeLayout.ALIGN_PARENT_TOP);
    	 video.setLayoutParams(param);    	
		pager1 = head_view.findViewById(R.id.pager1);    	
    	// Auto-scroll is started here, but pages exist only after fillComponentMain gives pager1
    	// an adapter.
    	pager1.startAutoScroll();
    	pager1.setInterval(5000);
		
		circleIndicator=head_view.findViewById(R.id.indicator);
		circleIndicator.setFillColor(ContextCompat.getColor(getApplicationContext(),R.color.a_main22));
		circleIndicator.setPageColor(ContextCompat.getColor(getApplicationContext(),R.color.a_main31));        
		// The system display density converts a 3 dp radius to pixels; with density 2.0 the radius
		// is 6 px.
		float density = Resources.getSystem().getDisplayMetrics().density;
		circleIndicator.setRadius((int) (3 * density));	
				
		lay_radio1=head_view.findViewById(R.id.lay_radio1);
		// Each selector stores selection before starting its task, so that the task's
		// onPostExecute, through fillList, takes the matching branch.
		lay_radio1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selection = 0;
				pd.show();
				new Connection2().execute("");
			}			
		});
		lay_radio2=head_view.findViewById(R.id.lay_radio2);
		lay_radio2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selection = 1;
				pd.show();
				new Connection3().execute("");
			}			
		});
		lay_radio3=head_view.findViewById(R.id.lay_radio3);
		lay_radio3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{				
				selection = 2;
				pd.show();
				new Connection4().execute("");
			}			
		});	
 		tv_radio1=head_view.findViewById(R.id.tv_radio1);
		tv_radio2=head_view.findViewById(R.id.tv_radio2);
		tv_radio3=head_view.findViewById(R.id.tv_radio3);
		// Headers are added before any adapter is set; older ListView versions require
		// addHeaderView to come before setAdapter.
		list.addHeaderView(head_view);
      	
		 // This is always null on a new instance, so the map header is built once per activity.
		 if (head_view2 == null)
		 {
			 head_view2 = inflater.inflate(R.layout.c_item_head_main_list2, null); 			 
     	    FragmentManager myFM = getSupportFragmentManager();        	    
     	    // The map fragment is looked up by container id; if none exists yet, a new one is
     	    // created and put into the fragment_map container.
     	    frag = ((WorkaroundMapFragment) myFM.findFragmentById(R.id.fragment_map));
     	    if(frag == null) 
     	    {
     	    	frag = (WorkaroundMapFragment)SupportMapFragment.newInstance();
     	    	myFM.beginTransaction().replace(R.id.fragment_map,frag).commit();
     	    }
     	    // When the map is touched, the list is told it may intercept touch events again.
     	    frag.setListener(new WorkaroundMapFragment.OnTouchListener() {
     	        @Override
     	        public void onTouch() {
     	            list.requestDisallowInterceptTouchEvent(false);
     	        }
     	    });
     	    // mMap is assigned only when the map is ready; setHeadView2 dereferences mMap, so the
     	    // info selection needs this callback to have run first.
     	    frag.getMapAsync(new OnMapReadyCallback() {
				
				@Override
				public void onMapReady(GoogleMap map) {			
					mMap = map;
					mMap.getUiSettings().setZoomControlsEnabled(false);
				}
			});
     	    
			img_path = head_view2.findViewById(R.id.img_path);
			img_path.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {					
					// The daddr format takes latitude, longitude and a label in parentheses;
					// Locale.ENGLISH keeps the decimal point, so 41.5 becomes "41.500000" and not
					// "41,500000".
					String google_map = "http://maps.google.com/maps?daddr=%f,%f (%s)";
					String url = String.format(Locale.ENGLISH, google_map, dlat, dlon, APP.app_name);

					// The Maps activity is targeted by explicit class name first; if it is
					// missing, a plain ACTION_VIEW lets any handler open the URL; if neither
					// exists, a toast is shown.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						try {
							Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(unrestrictedIntent);
						} catch (ActivityNotFoundException innerEx) {
							Toast.makeText(m_activity, "Google Haritalar yüklü değil...",
									Toast.LENGTH_LONG).show();
						}
					}
					
				}
			});
			
			img_call = head_view2.findViewById(R.id.img_call);
			img_call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {					
					callDialog();
				}
			});
			
			lay_main=head_view2.findViewById(R.id.lay_main);
			store_name=head_view2.findViewById(R.id.store_name);

			webView1 = head_view2.findViewById(R.id.webView1);		
			webView1.setBackgroundColor(Color.TRANSPARENT);
			
			// The store section stays hidden until fillList takes the info branch.
			lay_main.setVisibility(View.GONE);			
			list.addHeaderView(head_view2);
		 }
			 
		// The first load always runs Connection, which (unlike Connection2) also fills titles, the
		// slider or video, and the gift and ad fields.
		pd.show();
		new Connection().execute("");  	        
	}
	 /**
	  * Builds a confirm-call dialog on the parent activity; requestWindowFeature is called before
	  * setContentView because a window feature cannot be requested after content is set.
	  */
	 public void callDialog() {
			final Dialog alertdialog = new Dialog(m_activity);
			alertdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertdialog.setContentView(R.layout.a_dialog_call);
			// The back key cancels the dialog, but a touch outside it does not.
			alertdialog.setCancelable(true);
			alertdialog.setCanceledOnTouchOutside(false);
			TextView tv_cancel = alertdialog.findViewById(R.id.tv_cancel);
			tv_cancel.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
			 alertdialog.dismiss();
			 }
			 });
			 TextView tv_call = alertdialog.findViewById(R.id.tv_call);
			 tv_call.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 
					// ACTION_DIAL only opens the dialer with the number filled in, so no call is
					// placed; the number is field 4 of part_store_details, which only Connection4
					// sets, or empty when there are fewer than five fields.
					Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ (part_store_details.length>4 ? part_store_details[4] : "")));
					startActivity(dialIntent); 
					alertdialog.dismiss(); 
			 }
			 });
			 TextView txt_no = alertdialog.findViewById(R.id.txt_no);
			 txt_no.setText((part_store_details.length>4 ? part_store_details[4] : ""));
			alertdialog.show();
		}

	/**
	 * Applies the current selection: it marks the matching selector row, shows or hides the store
	 * header, sets the list background and installs a new adapter built from that selection's
	 * results list.
	 */
	public void fillList()
	{
		if(selection==0) 
		{
			// Tabs 0 and 1 only hide lay_main; head_view2 itself stays in the list.
			removeHeadView2();
			 
 			lay_radio1.setSelected(true);
			lay_radio2.setSelected(false);	
			lay_radio3.setSelected(false);	
			
			list.setBackgroundColor(getResources().getColor(android.R.color.transparent)); 
			adapter = new lazy(results);
			list.setAdapter(adapter);
			// After 500 ms the list is refreshed, then either the gift dialog is shown or, with no
			// gift, the self ad is started.
			Handler handler=	new Handler();
			handler.postDelayed(new Runnable() {
			  	public void run() {
			  		adapter.notifyDataSetChanged();
			  		
			  		// part_gift is split on "[-]", and field 3 chooses the button action: "CLS"
			  		// finishes the parent, "ACT" opens the URI in field 2 and then finishes, and
			  		// anything else dismisses the dialog.
			  		if(!part_gift.contentEquals(""))
					{						
						final String infos[] = part_gift.split("\\[\\-\\]");
						final MyInfoDialog adb = new MyInfoDialog (m_activity, part_gift);
						adb.setButtonClick(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View view) {
								// With three or fewer fields the button does nothing, and the self
								// ad is not started from this path.
								if(infos.length>3) {
									if(infos[3].contentEquals("CLS"))
										m_activity.finish();
									else if(infos[3].contentEquals("ACT"))
									{		
										String uri_temp = infos.length>2 ? infos[2] : "market://details?id="+APP.package_name;
										Uri uri = Uri.parse(uri_temp);
						                Intent intent = new Intent(Intent.ACTION_VIEW,uri);         
						                try
						                {
						                	startActivity(intent);
											m_activity.finish();
						                }
						                catch(ActivityNotFoundException e)
						                {
						                	// If no app can open the URI, the parent is not
						                	// finished and the dialog stays open.
						                	Toast.makeText(m_activity,"Google Play Uygulaması yüklü değil...",Toast.LENGTH_LONG).show();
						                }
									}
									else
										adb.dismiss();

									// The ad activity is started 250 ms after the button action,
									// carrying part_intertiate_ads in the "onemli" extra.
									if(!part_intertiate_ads.contentEquals(""))
	                                {
	                                	new Handler().postDelayed(new Runnable() {
	                                        public void run() {
	                                        	startActivity(new Intent(m_activity, SelfAd.class).putExtra("onemli", part_intertiate_ads));
	                                        	}
	                                   	}, 250);
	                                }
								}
							}
	                    });
	                    adb.show();
					}
					else
					{
						// With no gift text, the ad is the only follow-up, started 250 ms after
						// the list refresh.
						if(!part_intertiate_ads.contentEquals(""))
                        {
                        	new Handler().postDelayed(new Runnable() {
                                public void run() {
                                	startActivity(new Intent(m_activity, SelfAd.class).putExtra("onemli", part_intertiate_ads));
                                	}
                           	}, 250);
                        }
					}
			  	}
		}, 500); 			   							
		} 
		else if(selection==1)
		{
			removeHeadView2();
			 
			lay_radio2.setSelected(true);	
			lay_radio1.setSelected(false);	
			lay_radio3.setSelected(false);	
			
			list.setBackgroundColor(getResources().getColor(android.R.color.transparent)); 
			// Comment rows come from results_comment, which Connection3 rebuilds on each run.
			adapter_comment = new lazy_comment(results_comment);        
	        list.setAdapter(adapter_comment);	
			adapter_comment.notifyDataSetChanged(); 							
		}
		else 
		{ 
			// The header is hidden first and then refilled, so the marker, camera and address
			// reflect the latest part_store_details.
			removeHeadView2(); 
			setHeadView2();
			
			lay_radio3.setSelected(true);	
			lay_radio2.setSelected(false);
			lay_radio1.setSelected(false);

	 		lay_main.setVisibility(View.VISIBLE);
 		
			// Only the info selection gives the list an opaque background; the other two keep it
			// transparent.
			list.setBackgroundColor(getResources().getColor(R.color.a_white11));
			adapter_info = new lazy_info(results_info);        
	        list.setAdapter(adapter_info);	
			adapter_info.notifyDataSetChanged();							
		}				
	}
	
	/**
	 * Only the visibility of lay_main changes; the header view stays attached so the map fragment
	 * is not rebuilt.
	 */
	private void removeHeadView2() 
	{
		if(head_view2!=null)
			lay_main.setVisibility(View.GONE);		
			
	}   
        
    /**
     * Fills the store header from Connection4's fields; part_store_details needs at least two
     * fields for the marker title and snippet, and mMap must already be set by onMapReady.
     */
    private void setHeadView2() {
		// part_store_address is loaded as HTML with an empty base URL.
		webView1.loadDataWithBaseURL("", part_store_address, "text/html", "UTF-8", "");

		store_name.setText((part_store_details.length>0 ? part_store_details[0] : ""));
		
		// For details "Name[#]Street[#]a[#]b[#]555[#]41.01[#]28.97", dlat becomes 41.01 and dlon
		// 28.97; a missing field gives 0.0, and text that is not a number throws
		// NumberFormatException.
		dlat=Double.parseDouble(part_store_details.length>5 ? part_store_details[5] : "0.0");
		dlon=Double.parseDouble(part_store_details.length>6 ? part_store_details[6] : "0.0");
		mMap.getUiSettings().setZoomControlsEnabled(false);
				
		LatLng pos=  new LatLng(dlat,dlon);
        if(marker==null)
        	marker =mMap.addMarker(new MarkerOptions()
			.position(pos)
			.title(part_store_details[0])
			.snippet(part_store_details[1])
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_branch_pin)));
        // The camera moves to the store at zoom level 14 on every call, even when the marker
        // already exists.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos,14));		
	} 
    
	/**
	 * Runs after a successful Connection: it resets the list, sets the three selector titles,
	 * chooses slider or video, and always ends on the category selection.
	 */
	public void fillComponentMain()
	{					
		// Clearing the adapter first means no stale rows show while the header is being
		// reconfigured.
		list.setAdapter(null);  
 		
		// Missing titles become empty strings; for example "Menu[#]Reviews" leaves the third
		// selector blank.
		tv_radio1.setText((part_main_titles.length>0 ? part_main_titles[0] : ""));	 
		tv_radio2.setText((part_main_titles.length>1 ? part_main_titles[1] : ""));  	       
		tv_radio3.setText((part_main_titles.length>2 ? part_main_titles[2] : ""));
		 
		selection = 0; 
 
		// Any value other than "1" means slider mode, and every element of part_slider_data is
		// treated as an image URL; "1" means video mode, using part_slider_data[0] as the video
		// URL.
		if(!part_slider_control.contentEquals("1"))
		{	
			IMAGES = new ArrayList<>(Arrays.asList(part_slider_data));
			lay_video.setVisibility(View.GONE);	
			lay_slider.setVisibility(View.VISIBLE);	
			pager1.setAdapter(new pageAdapter2());
			circleIndicator.setViewPager(pager1);
		}
		else
		{
			lay_video.setVisibility(View.VISIBLE);	
			lay_slider.setVisibility(View.GONE);	
     		// The local file name is the URL's last path segment, so ".../media/intro.mp4" is
     		// stored as "intro.mp4" under the external storage directory plus
     		// APP.video_file_prefix.
     		String[] internetURL = part_slider_data[0].split("/");
     		saveFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+APP.video_file_prefix+"/"+ internetURL[internetURL.length-1]);
		}	
		fillList();
	}
	
    /**
     * Supplies one page per entry in IMAGES, each an inflated z_slider_row whose image is loaded
     * through APP.imageLoade.
     */
    private class pageAdapter2 extends PagerAdapter 
    {           
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, final int position) 
        {        	
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = new View(m_activity);                  
            view = inflater.inflate(R.layout.z_slider_row, null);
            
            ImageView img = view.findViewById(R.id.img);                       
            APP.imageLoade.DisplayImage(IMAGES.get(position), img);

            // The inflated page must be added to the container here; the pager does not add it.
            container.addView(view);
            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

		@Override
		public int getCount() 
		{			
			// The page count comes from IMAGES, which is set just before this adapter is attached.
			return IMAGES.size();
		}
    }
    
	/**
	 * Shows the ring overlay and resets it to 0% before download progress starts arriving.
	 */
	void showProgress(String internetURL)
    {
            progress.setVisibility(View.VISIBLE);
            crpv.setPercent(0);
    }
  
    /**
     * With an existing file, a worker thread compares its length to the server's Content-Length
     * and either plays the local copy or downloads it again; with no file, the progress ring is
     * shown and the download starts on a worker thread.
     */
    private void saveFile(final String video_path)
    {  
     	File file = new File(video_path);
     	// Creates the prefix directory on the first run so that the FileOutputStream in
     	// downloadFile can open the path.
     	file.getParentFile().mkdirs();
    	if(file.exists())
    	{
    		// FILE EXIST. NOW CHECK IS FILE DOWNLOADED COMPLETELY IF NOT DOWNLOAD IT
    		Thread thread1 = new Thread(new Runnable() {
    			public void run()
    			{
    				// The local length is converted to int, so a file larger than
    				// Integer.MAX_VALUE bytes makes parseInt throw.
    				int fileSize = Integer.parseInt(String.valueOf(new File(video_path).length()));
    				URL url = null;
    				try {
    					url = new URL(part_slider_data[0]);
    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    				}
    				URLConnection connection = null;
    				try {
    					connection = url.openConnection();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				try {
						connection.connect();
					} catch (IOException e) {
						e.printStackTrace();
					}
    			    // getContentLength returns -1 when the server sends no length; the sizes then
    			    // never match and the file is downloaded again.
    			    int bigFileSize = connection.getContentLength();
    			    if(fileSize == bigFileSize)                
    			    {
    			    	// Views may only be touched on the UI thread, so playback setup is posted
    			    	// there from the worker.
    			    	runOnUiThread(new Runnable() {
    				         public void run() {
     								progress.setVisibility(View.GONE);

    								video.setVideoURI(Uri.parse(video_path));     								
                				    video.setOnPreparedListener(APP.PreparedListener);
   								    // After 250 ms the video gets fresh params with all four
   								    // ALIGN_PARENT rules and takes focus.
   								    new Handler().postDelayed(new Runnable() {
   								         public void run() {
   				                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
   				                            								video.getLayoutParams());
   				                            params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
   				                            params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
   				                            params.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
   				                            params.addRule (RelativeLayout.ALIGN_PARENT_TOP);
   				                            video.setLayoutParams(params);
    	                                    video.requestFocus();
   							                } 
   							            	}, 250);
    			            }});    			      
    			    }
    			    else
    			    {
       					// This call runs on the worker thread, so the blocking download stays off
       					// the UI thread.
       					downloadFile(video_path);
    			    }
    			}
    		});
    		thread1.start();
    	}
    	else
    	{
    		showProgress(part_slider_data[0]);
      		Thread thread = new Thread(new Runnable() {
    			public void run() {
     				downloadFile(video_path); 
    			}
    		});
    		thread.start();
   	}	
    }
   
    /**
     * Must run off the UI thread: it streams the URL with GET into video_path in 2048-byte chunks,
     * posts a progress update per chunk, then checks the finished size again.
     */
    void downloadFile(String video_path) 
    {
        try {
    		URL url = new URL(part_slider_data[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            File file = new File(video_path);
            // FileOutputStream without append truncates the file, so a partial copy is replaced
            // from the first byte.
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            // totalSize is the divisor of the progress percentage, so it is read before any chunk
            // is counted.
            totalSize = urlConnection.getContentLength();
            
         	runOnUiThread(new Runnable() {
             public void run() {
              	showProgress(part_slider_data[0]);
              }
            });
            
            byte[] buffer = new byte[2048];
            int bufferLength = 0;
            
            // read returns -1 at end of stream, which ends the loop; a read of 0 bytes would end
            // it as well.
            while ((bufferLength = inputStream.read(buffer)) > 0) 
            {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
       		 runOnUiThread(new Runnable() {
                 public void run() {
                    // With 1024 of 4096 bytes received, per is 25.0, the ring shows 25 and the
                    // label reads "%25".
                    float per = ((float)downloadedSize/totalSize) * 100;
                    crpv.setPercent(per);
                    tvPercent.setText("%"+(int)per);
                  }
                });
            }
            fileOutput.close();            
            // After the file is closed, the overlay is hidden, and after 1000 ms a new thread
            // compares the local and server sizes again.
            runOnUiThread(new Runnable() {
                 public void run() {
                     progress.setVisibility(View.GONE);
                     Toast.makeText(m_activity, "1", Toast.LENGTH_SHORT).show();
                     new Handler().postDelayed(new Runnable() {
 							@Override
 							public void run() {
 				    			Thread thread1 = new Thread(new Runnable() {
 				    				public void run() 
 				    				{
 				    	    			int fileSize = Integer.parseInt(String.valueOf(new File(video_path).length()));
 				    	    			URL url = null;
 										try {
 											url = new URL(part_slider_data[0]);
 										} catch (MalformedURLException e) {
 											e.printStackTrace();
 										}
 				    					URLConnection connection = null;
 										try {
 											connection = url.openConnection();
 										} catch (IOException e) {
 											e.printStackTrace();
 										}
 				    					try {
 											connection.connect();
 										} catch (IOException e) {
 											e.printStackTrace();
 										}
 				    					int bigFileSize = connection.getContentLength();
 				    					// Equal sizes start playback from the local path;
 				    					// otherwise downloadFile runs again on this thread, and
 				    					// this repeats until the sizes match.
 				    					if(fileSize == bigFileSize)        
 				    					{
 				    						runOnUiThread(new Runnable() {
 				    							public void run() {

 		    										progress.setVisibility(View.GONE);
 		    										  
 	 		    									video.setVideoURI(Uri.parse(video_path));     								
 	 		    	                				video.setOnPreparedListener(APP.PreparedListener);
 	   								    			// Playback layout is applied 1000 ms later here,
 	   								    			// compared with 250 ms in saveFile.
 	   								    			new Handler().postDelayed(new Runnable() {
 	   								         			public void run() {
 	 							                            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
 	 							                            								video.getLayoutParams());
 	 							                            	params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
 	 							                            	params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
 	 							                            	params.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
 	 							                            	params.addRule (RelativeLayout.ALIGN_PARENT_TOP);
 	 							                            	video.setLayoutParams(params);
 	 							                            	video.requestFocus();
 		   								                } 
 		   							            	}, 1000);
 				    							
 				    							}});
 				    					}
 				    					else
 				    					{
 				    						downloadFile(video_path);				    				
 				    					}
 				    				}
 				    			});
 				    			thread1.start();
 							}
 					}, 1000);
 		        	}});           
        }
        catch (final MalformedURLException e) {
        	// Failures are only logged, so the progress overlay stays as it was and no playback
        	// starts.
        	e.printStackTrace();
        } 
        catch (final IOException e) {
        	e.printStackTrace();
        } 
        catch (final Exception e) {
       	}
    }
    
  	/**
  	 * Category adapter with two row layouts: message "1" shows a text row with the description,
  	 * and any other value shows an image row.
  	 */
  	public class lazy extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<MainCategoryItem> data;

		public lazy(ArrayList<MainCategoryItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}
 
		public MainCategoryItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final MainCategoryItem item = data.get(position);  
			View vi = null;
			
			// convertView is not reused; each call inflates the layout that matches this row's
			// message.
			if(item.getMessage().contentEquals("1"))
			{
				vi = inflater.inflate(R.layout.c_item_main_category_list2, null);
				
				MyTextView title = vi.findViewById(R.id.desc);
				title.setText(item.getDesc()); 
 			}
			else
			{

				vi = inflater.inflate(R.layout.c_item_main_category_list, null);

				ImageView img = vi.findViewById(R.id.img);                       
	            APP.imageLoade.DisplayImage(item.getImage(), img);
				
			}
			
			// Both layouts contain R.id.title, so the name is set after either branch.
			MyTextView title = vi.findViewById(R.id.title);
			title.setText(item.getName());
			
			vi.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{					
					// Only rows whose message is "0" respond to a tap; "1" rows and other values
					// do nothing.
					if(item.getMessage().contentEquals("0"))
					{
						// The whole category item travels in the "item" extra to Products.
						Intent intentP = new Intent(m_activity, Products.class);
						intentP.putExtra("item", item);
						// Products starts inside the ParentMenu group under the id_products slot,
						// and its decor view replaces the current view. CLEAR_TOP replaces any
						// existing instance with a new one.
						Window w = ParentMenu.group.getLocalActivityManager().startActivity(
																ParentMenu.results.get(ParentMenu.id_products),
																intentP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						View wd = w.getDecorView();
						wd.setId(ParentMenu.id_products);
						ParentMenu.group.replaceView(wd);	
					}
				}
			});

			return vi;
		}
	}

  	/**
  	 * Review adapter that reuses row views through ViewHolder; since rows are recycled, each
  	 * branch sets every view it changes.
  	 */
  	public class lazy_comment extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<MainCommentItem> data;

		public lazy_comment(ArrayList<MainCommentItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}
 
		public MainCommentItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			MainCommentItem item = data.get(position);
			
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered; otherwise the holder is
			// read back from the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.c_item_reviiews_list, null);

				holder.name = convertView.findViewById(R.id.name);
				holder.date = convertView.findViewById(R.id.date);
				holder.comment = (MyTextView) convertView
						.findViewById(R.id.comment);

				holder.img = convertView.findViewById(R.id.img);
				holder.img_replay = convertView.findViewById(R.id.img_replay);
				holder.replied = convertView.findViewById(R.id.replied);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Reply rows hide the avatar and the date; a normal row shows them again, since a
			// recycled view may have been a reply row.
			if (item.getType().equals("REPLY"))
			{
				holder.replied.setVisibility(View.VISIBLE);
				holder.img_replay.setVisibility(View.VISIBLE);

				holder.name.setText(getResources().getString(R.string.s_answer_name));
				
				holder.img.setVisibility(View.GONE);
				holder.date.setVisibility(View.INVISIBLE);
			}
			else
			{					
				holder.replied.setVisibility(View.GONE);
				holder.img_replay.setVisibility(View.GONE);
				holder.img.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				holder.name.setText(item.getName());
				holder.date.setText(item.getDate());					
			}
			
			holder.comment.setText(item.getComment());
			// A star value that is not a number falls back to 0; for example "7" is capped to 5
			// and shows ic_star5.
			int star_num = 0;
			try { star_num = Integer.parseInt(item.getStar()); } catch (Exception e) {}

			if(star_num>5) star_num = 5;				
			holder.img.setImageResource(stars[star_num]);
			
			return convertView;
		}

		public class ViewHolder {
			MyTextView name;
			MyTextView comment;
			MyTextView date;
			MyTextView replied;
			ImageView img;
			ImageView img_replay;
		}
	}

  	
  	
  	/**
  	 * Opening-hours adapter; each row shows a day and an "open - close" range.
  	 */
  	public class lazy_info extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<MainInfoItem> data;

		public lazy_info(ArrayList<MainInfoItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}
 
		public MainInfoItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			MainInfoItem item = data.get(position);
			
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.c_item_main_info_list, null);

				holder.day = convertView.findViewById(R.id.day);
				holder.hour = convertView.findViewById(R.id.hour);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.day.setText(item.getDay());
			// An item with open "09:00" and close "23:00" shows "09:00 - 23:00".
			holder.hour.setText(item.getOpen() + " - " + item.getClose());
			
			return convertView;
		}

		public class ViewHolder {
			MyTextView day;
			MyTextView hour;
		}
	}

  	/**
  	 * Full start-up load: it checks APP.online, posts to init_scr.php, fills results and every
  	 * part_* field used by fillComponentMain, and returns "true" or "false" as a string for
  	 * onPostExecute.
  	 */
  	private class Connection extends AsyncTask<String, Void, String>
	{
  		protected String doInBackground(String... args)
  		{
  			// Stays "false" unless the category parsing step finishes, so any earlier exit or
  			// exception reports an error.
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
			    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			    String strLine = "";
			    // Lines are joined with no separator, so the body must be exactly "ONLINE" on one
			    // line, or split across lines with nothing between the parts.
			    for(String s; (s = reader.readLine()) != null; strLine += s);   
			       
			    if(strLine.contentEquals("ONLINE"))
			    { 	
				    XMLParser parser = new XMLParser();						
					NodeList nodes = null;
					results = new ArrayList<>();
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Each value is base64-encoded before posting; param1 falls back to "0" when
					// there is no logged-in user.
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id : "0")));	
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));						
				
					String response = APP.post1(nameValuePairs, APP.path+"/init_scr.php");
					// A null or "fail" response returns "false" at once, leaving the previous
					// part_* values in place.
					if(response!=null && !response.contentEquals("fail"))
					{
						// Everything up to and including the first '>' is dropped, so "<?xml
						// version=\"1.0\"?><rows>..." is parsed as "<rows>...".
						Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
						// If parsing fails, nodes stays null, nodes.getLength() throws, and the
						// outer catch returns "false".
						if(doc != null) 
							nodes = doc.getElementsByTagName("row");

						// Each row overwrites the same fields, so with several rows the last one
						// wins.
						for (int i = 0; i < nodes.getLength(); i++) 
						{	
							Element e2 = (Element) nodes.item(i);    	
							
							// Categories are split on "[##]" into records; each record is later
							// split on "[#]".
							part_category = APP.base64Decode(parser.getValue(e2, "part1")).split("\\[##\\]");
							part_badge_notification = APP.base64Decode(parser.getValue(e2, "part8"));
							part_badge_cart = APP.base64Decode(parser.getValue(e2, "part13"));
							
							part_slider_control = APP.base64Decode(parser.getValue(e2, "part9"));
							part_slider_data = APP.base64Decode(parser.getValue(e2, "part10")).split("\\[#\\]");
							part_main_titles = APP.base64Decode(parser.getValue(e2, "part12")).split("\\[#\\]");
							part_gift = APP.base64Decode(parser.getValue(e2, "part14"));
							part_intertiate_ads = APP.base64Decode(parser.getValue(e2, "part3"));
						}
					}
					else
						return result;
                    
                	// A badge that is not a number leaves the previous count unchanged.
                	try{
                		APP.count_badge_notification = Integer.parseInt(part_badge_notification);
                		}catch(Exception ee){}
                	
                	try{
                		APP.count_badge_cart = Integer.parseInt(part_badge_cart);
                		}catch(Exception ee){}
                    	    
					try
					{ 
						// Throws if no row was read (part_category is null). The catch then leaves
						// result as "false".
						if(!part_category[0].contentEquals(""))
						{    
							// Each record fills up to six constructor arguments; missing trailing
							// fields become "", so "A[#]B" gives "A", "B" and four empty strings.
							for(int t=0; t<part_category.length; t++)
							{
								String myparts[] = part_category[t].split("\\[#\\]");   
								MainCategoryItem item = new MainCategoryItem(
										myparts.length>0 ? myparts[0] : "",
										myparts.length>1 ? myparts[1] : "",
										myparts.length>2 ? myparts[2] : "",
										myparts.length>3 ? myparts[3] : "",
										myparts.length>4 ? myparts[4] : "",
										myparts.length>5 ? myparts[5] : "");
								
								results.add(item);
							}
						}
						// An empty category string still gives "true" with an empty results list.
						result = "true";
					}
					catch(Exception e3){}
			    }	
			}
			catch (Exception e1){ result = "false"; }
  	    	return result;							
  		}
  		
  		protected void onPostExecute(String result)
  		{
  	  		// Runs on the UI thread: the spinner and refresh indicator are cleared before the
  	  		// result is checked, so they stop on failure as well.
  	  		if(pd!=null) pd.dismiss();  
  	  		if(refresh!=null) refresh.setRefreshing(false);
  			
			if(result.contentEquals("true"))
			{				
	  	  		// Badges are pushed before the list is rebuilt, using the counts stored in
	  	  		// doInBackground.
	  	  		Main.updateTabBadges();    
	  	  		fillComponentMain();					
			}
			else
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));			
  		}    		
	}
  
  	/**
  	 * Reload for selection 0: same request and parsing as Connection, but it leaves part_gift and
  	 * part_intertiate_ads untouched and calls fillList instead of fillComponentMain.
  	 */
  	private class Connection2 extends AsyncTask<String, Void, String>
	{
  		protected String doInBackground(String... args)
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
			    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			    String strLine = "";
			    for(String s; (s = reader.readLine()) != null; strLine += s);   
			       
			    if(strLine.contentEquals("ONLINE"))
			    { 	
				    XMLParser parser = new XMLParser();						
					NodeList nodes = null;
					// Replaces results before the request, so a failed run leaves an empty list
					// that fillList does not show, because onPostExecute skips fillList on
					// failure.
					results = new ArrayList<>();
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id : "0")));	
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
					nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));						
				
					String response = APP.post1(nameValuePairs, APP.path+"/init_scr.php");
					if(response!=null && !response.contentEquals("fail"))
					{
						Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
						if(doc != null) 
							nodes = doc.getElementsByTagName("row");

						// A null document leaves nodes null; the NullPointerException is caught
						// below and reported as "false".
						for (int i = 0; i < nodes.getLength(); i++) 
						{	
							Element e2 = (Element) nodes.item(i);    	
							
							part_category = APP.base64Decode(parser.getValue(e2, "part1")).split("\\[##\\]");
							part_badge_notification = APP.base64Decode(parser.getValue(e2, "part8"));
							part_badge_cart = APP.base64Decode(parser.getValue(e2, "part13"));
							
							part_slider_control = APP.base64Decode(parser.getValue(e2, "part9"));
							part_slider_data = APP.base64Decode(parser.getValue(e2, "part10")).split("\\[#\\]");
							part_main_titles = APP.base64Decode(parser.getValue(e2, "part12")).split("\\[#\\]");
						}
					}
					else
						return result;
                    
                	try{
                		APP.count_badge_notification = Integer.parseInt(part_badge_notification);
                		}catch(Exception ee){}
                	
                	try{
                		APP.count_badge_cart = Integer.parseInt(part_badge_cart);
                		}catch(Exception ee){}
                    	    
					try
					{ 
						if(!part_category[0].contentEquals(""))
						{    
							for(int t=0; t<part_category.length; t++)
							{
								String myparts[] = part_category[t].split("\\[#\\]");   
								MainCategoryItem item = new MainCategoryItem(
										myparts.length>0 ? myparts[0] : "",
										myparts.length>1 ? myparts[1] : "",
										myparts.length>2 ? myparts[2] : "",
										myparts.length>3 ? myparts[3] : "",
										myparts.length>4 ? myparts[4] : "",
										myparts.length>5 ? myparts[5] : "");
								
								results.add(item);
							}
						}
						result = "true";
					}
					catch(Exception e3){}
			    }	
			}
			catch (Exception e1){ result = "false"; }
  	    	return result;							
  		}
  		
  		protected void onPostExecute(String result)
  		{
  	  		if(pd!=null) pd.dismiss();  
  	  		if(refresh!=null) refresh.setRefreshing(false);
  			
			// On success only the list is redrawn; titles, slider and video keep their earlier
			// state.
			if(result.contentEquals("true"))
			{				
	  	  		Main.updateTabBadges();    
	  	  		fillList();
			}
			else
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));			
  		}    		
	}  
  
  	/**
  	 * Review load for selection 1: it posts the user id, language and "A" to get_comment_list.php
  	 * and builds results_comment from the "[##]" and "[#]" separated part1 field.
  	 */
  	private class Connection3 extends AsyncTask<String, Void, String>
	{
  		protected String doInBackground(String... args)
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
			    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			    String strLine = "";
			    for(String s; (s = reader.readLine()) != null; strLine += s);   
			       
			    if(strLine.contentEquals("ONLINE"))
			    { 	
				    XMLParser parser = new XMLParser();						
					NodeList nodes = null;
					// The comment list is reset at the start of each run.
					results_comment = new ArrayList<>();
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id : "0")));	
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));						
				
					String response = APP.post1(nameValuePairs, APP.path+"/get_comment_list.php");
					if(response!=null && !response.contentEquals("fail"))
					{
						Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
						if(doc != null) 
							nodes = doc.getElementsByTagName("row");

						for (int i = 0; i < nodes.getLength(); i++) 
						{	
							Element e2 = (Element) nodes.item(i);    	
							
							part_comments = APP.base64Decode(parser.getValue(e2, "part1")).split("\\[##\\]");
							// This response updates only the cart badge; the notification count is
							// kept.
							part_badge_cart = APP.base64Decode(parser.getValue(e2, "part13"));
							
 						}
					}
					else
						return result;
                    
                	try{
                		APP.count_badge_cart = Integer.parseInt(part_badge_cart);
                		}catch(Exception ee){}
                   	    
					try
					{ 
						// An empty comment string leaves results_comment empty but still reports
						// "true".
						if(!part_comments[0].contentEquals(""))
						{    
							for(int t=0; t<part_comments.length; t++)
							{
								String myparts[] = part_comments[t].split("\\[#\\]");   
								// Six fields per review are handed to MainCommentItem, with "" for
								// any missing field.
								MainCommentItem item = new MainCommentItem(
										myparts.length>0 ? myparts[0] : "",
										myparts.length>1 ? myparts[1] : "",
										myparts.length>2 ? myparts[2] : "",
										myparts.length>3 ? myparts[3] : "",
										myparts.length>4 ? myparts[4] : "",
										myparts.length>5 ? myparts[5] : "");
								
								results_comment.add(item);
							}
						}
						result = "true";
					}
					catch(Exception e3){}
			    }	
			}
			catch (Exception e1){ result = "false"; }
  	    	return result;							
  		}
  		
  		protected void onPostExecute(String result)
  		{
  	  		if(pd!=null) pd.dismiss();  
  	  		if(refresh!=null) refresh.setRefreshing(false);
  			
			if(result.contentEquals("true"))
			{				
	  	  		Main.updateTabBadges();    
	  	  		// On success fillList takes the comment branch, because selection was set to 1
	  	  		// before the task started.
	  	  		fillList();						
			}
			else
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));			
  		}    		
	} 	
  	
  	/**
  	 * Store-info load for selection 2: it posts to get_info_list.php and fills the hours list, the
  	 * store details, the address HTML and the cart badge used by setHeadView2.
  	 */
  	private class Connection4 extends AsyncTask<String, Void, String>
	{
  		protected String doInBackground(String... args)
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
			    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			    String strLine = "";
			    for(String s; (s = reader.readLine()) != null; strLine += s);   
			       
			    if(strLine.contentEquals("ONLINE"))
			    { 	
				    XMLParser parser = new XMLParser();						
					NodeList nodes = null;
					// The hours list is reset at the start of each run.
					results_info = new ArrayList<>();
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null ? APP.main_user.id : "0")));	
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));						
				
					String response = APP.post1(nameValuePairs, APP.path+"/get_info_list.php");
					if(response!=null && !response.contentEquals("fail"))
					{
						Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
						if(doc != null) 
							nodes = doc.getElementsByTagName("row");
						
						for (int i = 0; i < nodes.getLength(); i++) 
						{	
							Element e2 = (Element) nodes.item(i);    	
							
							// Hours use "[##]" between days and "[#]" inside each day, while the
							// store details are one "[#]"-separated record.
							part_hours = APP.base64Decode(parser.getValue(e2, "part2")).split("\\[##\\]");
							part_store_details = APP.base64Decode(parser.getValue(e2, "part1")).split("\\[#\\]");
							part_store_address = APP.base64Decode(parser.getValue(e2, "part3"));
							
							// The cart count comes from part4 here, not part13 as in the other
							// tasks.
							part_badge_cart = APP.base64Decode(parser.getValue(e2, "part4"));
							part_map_url  = APP.base64Decode(parser.getValue(e2, "part6"));

 						}
					}
					else
						return result;
                    
                	try{
                		APP.count_badge_cart = Integer.parseInt(part_badge_cart);
                		}catch(Exception ee){}
                   	    
					try
					{ 
						// part_hours stays null if no row was returned; the exception is caught
						// and the result stays "false".
						if(!part_hours[0].contentEquals(""))
						{    
							for(int t=0; t<part_hours.length; t++)
							{
								// A day entry "Mon[#]09:00[#]23:00" becomes day "Mon", open
								// "09:00" and close "23:00".
								String myparts[] = part_hours[t].split("\\[#\\]");   
								MainInfoItem item = new MainInfoItem(
										myparts.length>0 ? myparts[0] : "",
										myparts.length>1 ? myparts[1] : "",
										myparts.length>2 ? myparts[2] : "");
								results_info.add(item);
							}
						}
						result = "true";
					}
					catch(Exception e3){}
			    }	
			}
			catch (Exception e1){ result = "false"; }
  	    	return result;							
  		}
  		
  		protected void onPostExecute(String result)
  		{
  	  		if(pd!=null) pd.dismiss();  
  	  		if(refresh!=null) refresh.setRefreshing(false);
  			
			if(result.contentEquals("true"))
			{				
	  	  		Main.updateTabBadges();    
	  	  		// On success fillList takes the info branch, which calls setHeadView2 and so
	  	  		// depends on the map already being ready.
	  	  		fillList();						
			}
			else
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));			
  		}    		
	}  
  	
  	  
}
