/*
 * Shows a product's option groups one at a time and lets the user pick one item in each ordinary
 * group and set quantities in extra groups. It then posts the assembled choice to the cart.
 * onCreate starts Connection, which fetches the groups into results. updateCartButton then binds
 * the group at current_index to the lazy adapter. Tapping an ordinary row records it and advances
 * current_index, and when the next group is an extra group, Connection2 loads its items first. The
 * done button flattens results into comma-separated strings that Connection3 sends, and the screen
 * then returns through ParentProm or ParentSettings depending on call_type.
 */
package com.brirovex.pizzahotbite.app.tab_prom;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.app.tab_settings.ParentSettings;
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
import tr.brirovex.classes.ProductSelectionItem;
import tr.brirovex.classes.ProductSelectionMainItem;
import tr.brirovex.classes.ProductsItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PromotionSelection extends Activity {

	ImageView  img_left; 
	 private LinearLayout top_left,top_right;
	 private TransparentProgressDialog pd;
	 /**
	  * Recreated by updateCartButton for each group; the delayed refresh scheduled there reads
	  * this field, not a local copy.
	  */
	 public lazy adapter;
	 MyTextView  tv_done,tv_total,tv_baslik;
	 MyTextView count,price;
	 private JazzyListView list;
	 Activity m_activity;
	 private MainCategoryItem item_category;
	 private ProductsItem item_product;
	 LinearLayout lay_selections;
	 /**
	  * Picks the back target: "1" goes back through ParentProm.group, anything else through
	  * ParentSettings.group.
	  */
	 String call_type;
	 /**
	  * Filled from the last row of Connection's reply: part2 holds the option groups, part4 and
	  * part5 are shown in count and price, part4 also feeds the cart badge, and part3 is sent back
	  * as param16 by Connection3.
	  */
	 public String [] part1;
	 public String [] part2,extraPart2;

	 public String part3,part4,part5;
	 /**
	  * One entry per option group in server order; ordinary groups keep their chosen items in
	  * getSelected_items, extra groups keep counts on the items in getSelections.
	  */
	 ArrayList<ProductSelectionMainItem> results ;
	 private MyTextView selection_title;

	 /**
	  * Connection3's reply: addPart1 is the status word, addPart2 the message shown to the user,
	  * addPart3 the new cart badge count.
	  */
	 public String addPart1,addPart2,addPart3;
	 public String selected_item_price;
	 /**
	  * Index into results of the group now shown; it only increases, and once it equals
	  * results.size() every group has been passed and the list is cleared.
	  */
	 private int current_index=0;
	 /**
	  * total_price sums the chosen items, main_total_price adds product_own_price and is sent as
	  * param13; product_own_price stays 0 if the product price does not parse.
	  */
	 double total_price = 0,main_total_price=0,product_own_price=0;

	 public String checkPart1;
	 /**
	  * Comma-separated lists rebuilt by the done button and read by Connection3; the extra ids,
	  * counts and prices are parallel, so entry i of each belongs to the same extra.
	  */
	 protected String selected_option_ids;
	 protected String selected_extra_ids;
	 protected String selected_extra_counts;
	 protected String selected_extra_prices;
	 protected String selected_main_extra_ids;
	 protected String selected_main_option_ids;
	 /**
	  * Id of the first item chosen in the first group, set just before Connection2 starts and sent
	  * as its param3.
	  */
	 protected String size_id;


	/**
	 * Back navigation is handed to the parent group picked by call_type instead of finishing this
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if(call_type.contentEquals("1")){
			ParentProm.group.back();
		}else{
			ParentSettings.group.back();
		}
	}

	/**
	 * Returning true consumes the back key so the default handling does not also run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if(call_type.contentEquals("1")){
				ParentProm.group.back();
			}else{
				ParentSettings.group.back();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
    @Override
    public void onResume(){
        super.onResume();
    }
    
	@SuppressWarnings({ "deprecation" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	 
    	 
    	 // The hosting parent activity is the context for the progress dialog, the row inflater
    	 // and the status messages.
    	 m_activity=getParent();
    	 
    	 call_type = getIntent().getStringExtra("call_type");
    	 item_category =  (MainCategoryItem)getIntent().getExtras().getSerializable("item_category");
    	 item_product =  (ProductsItem)getIntent().getExtras().getSerializable("item_product");
    	 // A missing or unparsable product price leaves the base price at 0; the exception is
    	 // ignored.
    	 try{product_own_price = Double.parseDouble(item_product.getPrice());}catch(Exception ex){}
    	     	 
    	 
    	 pd= new TransparentProgressDialog(m_activity, "", true);
         setContentView(R.layout.z_products_selections);
          
         top_left = findViewById(R.id.top_left);
         top_left.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) { 
 				
 				if(call_type.contentEquals("1")){
 					ParentProm.group.back();
				}else{
					ParentSettings.group.back();
				}
 				
 			}
         });
         
         
         top_right = findViewById(R.id.top_right);
         top_right.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) { 
  				// Switches the host tab bar to tab index 1.
  				APP.mTabHost.setCurrentTab(1) ;     				
  			   }
          });
         
         
         tv_done  = findViewById(R.id.tv_done);
         tv_done.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
	        		   
   				// All six lists are reset so each tap rebuilds them from results instead of
   				// appending to the previous run.
   				selected_main_option_ids = "";
    			selected_option_ids = "";
    			
    			selected_main_extra_ids = "";
    			selected_extra_ids = "";
    			selected_extra_counts = "";
    			selected_extra_prices = "";
	        		   
    			if(results.size()>0){
	         			
    				for(int i=0;i<results.size();i++){
	         				
    					ProductSelectionMainItem mitem = results.get(i);
    					
    					
    					// Ordinary group: its own id always goes into the main option list, and
    					// only the first chosen item's id is sent even if the list holds more.
    					if(!mitem.getExtra().contentEquals("1")){
	    						
    						if(selected_main_option_ids.trim().length()<1){
    						selected_main_option_ids =  mitem.getId();
    						}else{
    						selected_main_option_ids =  selected_main_option_ids+","+mitem.getId();
    						}
	    						 
    						ArrayList<ProductSelectionItem> seleceted_child_items = mitem.getSelected_items();
	    						 
	    						 if(seleceted_child_items.size()>0){
	    							 
	    							 if(selected_option_ids.trim().length()<1){
	    								 selected_option_ids =  seleceted_child_items.get(0).getId();
		    				    		  }else{
		    				    			  selected_option_ids =  selected_option_ids+","+seleceted_child_items.get(0).getId();
		    				    		  }	    							 
	    						 }
	    						 
	    						
	    					}else{
	    						
	    						// Extra group: its id is recorded whether or not any extra in it
	    						// has a count.
	    						if(selected_main_extra_ids.trim().length()<1){
	    							selected_main_extra_ids =  mitem.getId();
     					    		  }else{
     					    			selected_main_extra_ids = selected_main_extra_ids+","+mitem.getId();
     					    		  }
	    						
	    						ArrayList<ProductSelectionItem> seleceted_child_item = mitem.getSelections();
	    						
	    						
	    						if(seleceted_child_item.size()>0){
	    							for(int j=0;j<seleceted_child_item.size();j++){
	    								// Only extras with a positive count are sent; for example
	    								// id 5 count 2 price 0.50 and id 9 count 1 price 1.00 give
	    								// ids "5,9", counts "2,1" and prices "0.50,1.00".
	    								if(seleceted_child_item.get(j).getCount()>0){
	    									
	    									
	    									// The empty check decides whether a leading comma is
	    									// needed; the three lists are started and extended
	    									// together so they stay aligned.
	    									if(selected_extra_ids.trim().length()<1){
	    										selected_extra_ids =  seleceted_child_item.get(j).getId();
	    										selected_extra_counts = seleceted_child_item.get(j).getCount()+"";
	    										selected_extra_prices = seleceted_child_item.get(j).getPrice();
    					    		  }else{
    					    			  selected_extra_ids = selected_extra_ids+","+seleceted_child_item.get(j).getId();
    					    			  selected_extra_counts = selected_extra_counts+","+seleceted_child_item.get(j).getCount();
    					    			  selected_extra_prices = selected_extra_prices+","+seleceted_child_item.get(j).getPrice();
    					    		  }
    								}
    							}
	    						 }
	    						
	    					}
	    					 
	    				}
    			}
    		   
     		    // The dialog is dismissed in Connection3's onPostExecute whatever the result.
     		    pd.show();
     			new Connection3().execute("");	
	        		   
   			   }
        });	
        		
        		
         tv_total =  findViewById(R.id.tv_total);
        
         
         
         img_left = findViewById(R.id.img_left);        
	     img_left.setImageResource(R.drawable.b_ic_prew_white); 
	     	     
	     count  = findViewById(R.id.count);
	     price  = findViewById(R.id.price);
	     
	     tv_baslik  = findViewById(R.id.tv_baslik);
	     tv_baslik.setText(item_product.getName());
	     list = findViewById(R.id.list);
	     
		 // The header holds the product description and lay_selections, where each chosen option
		 // is appended, so both scroll with the list.
		 ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.c_item_head_product_selection_list, null,false);
		 
		 MyTextView detail =headerView.findViewById(R.id.detail);
		 detail.setText(item_product.getDesc());
		 
		 lay_selections = headerView.findViewById(R.id.lay_selections);		 
		 selection_title =headerView.findViewById(R.id.selection_title);		 

		 // Added before any adapter is set; the first adapter arrives later through
		 // updateCartButton after Connection finishes.
		 list.addHeaderView(headerView); 
	
	     
			pd.show();
			// Loads the option groups; nothing can be selected until its onPostExecute calls
			// updateCartButton.
			new Connection().execute("");
        
	}

/**
 * Adapter over the items of the group at current_index; its click handlers write changes straight
 * back into results and then call updateCartButton, which replaces this adapter with a new one.
 */
public class lazy extends BaseAdapter {
		
		
    	  private LayoutInflater inflater=null;
    	  private ArrayList<ProductSelectionItem> data;
    	 
    	  public lazy(ArrayList<ProductSelectionItem> d) {
    	       data=d;
    	       inflater = LayoutInflater.from(m_activity); 
    	   }

    	  @Override
    	  public int getCount() {
    	        return data.size();
    	   }

    	  @Override
    	  public ProductSelectionItem getItem(int position) {
    	        return data.get(position);
    	   }
    	  
    	  @Override
    	  public long getItemId(int position) {
    	        return position;
    	   }

    	  

    	@SuppressWarnings("deprecation")
		@Override
    	  public View getView(final int position, View convertView, ViewGroup parent) {
    	        
    		  // Listeners are set again on every call so a recycled row acts on the item and
    		  // position it now shows.
    		  final ProductSelectionItem item = data.get(position);        
    	          
    	        if (convertView == null)
    	            convertView = inflater.inflate(R.layout.c_item_product_selection_list, null);
        			
        			LinearLayout lay_top = convertView.findViewById(R.id.lay_top);
        			LinearLayout lay_extra = convertView.findViewById(R.id.lay_extra);
        			
        			MyTextView title      = convertView.findViewById(R.id.title);
        			MyTextView price      = convertView.findViewById(R.id.price);
        			MyTextView total      = convertView.findViewById(R.id.total);
        			MyTextView count      = convertView.findViewById(R.id.count);
        			
        			
        			ImageView  img_add  = convertView.findViewById(R.id.img_add);
        			img_add.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View arg0) {

        					
        						// The changed item is stored back at its position in the current
        						// group, then updateCartButton recomputes the total and the done
        						// button.
        						item.setCount(item.getCount()+1);
        						
        						
     							ProductSelectionMainItem mitem = results.get(current_index );
     							ArrayList<ProductSelectionItem> selections = mitem.getSelections();
     							selections.set(position, item);
     							mitem.setSelections(selections);
     							results.set(current_index , mitem);
     							
     							updateCartButton();
        					
        				}
        			});
        			
        			
        			ImageView  img_minus  = convertView.findViewById(R.id.img_minus);
        			img_minus.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View arg0) {

       						// Same write-back as the add button, with the count lowered by one.
       						item.setCount(item.getCount()-1);

     							ProductSelectionMainItem mitem = results.get(current_index );
     							ArrayList<ProductSelectionItem> selections = mitem.getSelections();
     							selections.set(position, item);
     							mitem.setSelections(selections);
     							results.set(current_index , mitem);
     							
     							updateCartButton();
        				}
        			});
        			
        			
        			title.setText(item.getName());
        			
        			
        			
        					// Extra groups show the price in brackets with the add button, and the
        					// quantity row only while the count is above zero; price "0.75" with
        					// count 2 shows the total from APP.formatFigureTwoPlaces(1.5).
        					if(results.get(current_index ).getExtra().contentEquals("1")){
        					price.setText("(£"+item.getPrice()+")");
            				lay_top.setBackgroundColor(getResources().getColor(R.color.a_white11));
            				
            				img_add.setVisibility(View.VISIBLE);
            				
            				if(item.getCount()>0){
            					lay_extra.setVisibility(View.VISIBLE);
            					
            					double item_price = 0;
            					 try {item_price = Double.parseDouble(item.getPrice());} catch (Exception ex) {}
            					 
            					 double item_count = item.getCount();   
            					
            					count.setText(""+item.getCount());
            					total.setText(APP.formatFigureTwoPlaces(item_price*item_count));
            				}else{
            					lay_extra.setVisibility(View.GONE);
            				}            				
            				
        					}else{
        					// Ordinary groups are chosen by tapping the whole row, so the add
        					// button and the quantity row stay hidden.
        					price.setText("£"+item.getPrice());        				
            				lay_top.setBackgroundColor(getResources().getColor(R.color.a_back));            				
            				img_add.setVisibility(View.GONE);
        					lay_extra.setVisibility(View.GONE);
        					}

        					
        			
        			convertView.setOnClickListener(new View.OnClickListener() {
      				  public void onClick(View v) {
      					  
      					  // Taps on extra rows do nothing; their counts change only through the
      					  // add and minus buttons.
      					  if(results.get(current_index ).getExtra().contentEquals("1")){
      					  //DO NOT WORK IF EXTRA
      					  }else{
      					  
      					   
      					// Count 1 makes the item add its price once when updateCartButton sums
      					// price times count over chosen items.
      					item.setCount(1);
      					
      					ProductSelectionMainItem mitem = results.get(current_index );
      					ArrayList<ProductSelectionItem> secili_items = mitem.getSelected_items();
      					secili_items.add(item);
      					results.set(current_index , mitem);
      					
      					// A summary line is added to the header so earlier choices stay visible
      					// after the list moves on to the next group.
      					ViewGroup lay_item_selected = (ViewGroup) getLayoutInflater().inflate(R.layout.c_item_product_selection_head_list, null, false);
      					MyTextView  title = lay_item_selected.findViewById(R.id.title);
      					MyTextView  price = lay_item_selected.findViewById(R.id.price);
      					
      					title.setText(item.getName());
      					price.setText("£"+item.getPrice());
      					
      					
      					lay_selections.addView(lay_item_selected);
      					
     					 
     					 // When the next group is an extra group its items are fetched first;
     					 // Connection2 fills results at the new current_index, so the increment
     					 // must happen before it starts.
     					 if(results.size()>current_index+1){
     					 if(results.get(current_index+1).getExtra().contentEquals("1")){
     						
     						current_index++;
     						
     						// Requires group 0 to already hold a chosen item; its id is sent to
     						// Connection2 as param3.
     						size_id =results.get(0).getSelected_items().get(0).getId();
     						
     						pd.show();
     						new Connection2().execute("");
     						
     					 }else{
     						current_index++;
     						updateCartButton();
     					 }
     					 }else{
     					 // Past the last group current_index equals results.size(), which
     					 // updateCartButton treats as finished.
     					 current_index++;
     					 updateCartButton();
     					 }
     					 
     					 
    					  }
      				  }
      			  });
    	        return convertView;
    	    }
    	}
    


    /**
     * Checks APP.online for the text ONLINE, then posts the product id to
     * get_product_to_options.php and rebuilds results from the reply.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
		
		
		String result="false";
		

		try {
			
			//Connection check
			URL uri = new URL(APP.online);			
			HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.setReadTimeout(1000*60);
			urlConnection.setConnectTimeout(1000*60);
			urlConnection.setRequestMethod("GET");		
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();			     
					      
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			      sb.append(line);
			    }
		    
			    // Any other reply ends as "false", which shows the generic error message.
			    if(sb.toString().contentEquals("ONLINE")){
			    
				XMLParser parser=new XMLParser();
				NodeList nodes = null;
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Every parameter is base64 encoded; without a logged-in user the id is sent as
				// "0".
				params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null? APP.main_user.id : "0")));
				params.add(new BasicNameValuePair("param2", APP.base64Encode(item_product.getId())));
				params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
				params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
				
				
				String xml = APP.post1(params,APP.path +"/get_product_to_options.php"); 

				
				if(xml != null && !xml.contentEquals("fail") ){
					
					// Drops everything up to and including the first '>' before parsing.
					xml = xml.substring(xml.indexOf(">")+1);
					
					Document doc = parser.getDomElement(xml);
					
					// Resetting here means a load always starts from the first group with nothing
					// chosen.
					current_index=0;
					total_price = 0;
					results = new ArrayList<ProductSelectionMainItem>();

					
					if(doc!=null){nodes = doc.getElementsByTagName("row");}
					
	    			// If several rows arrive, the values of the last one are kept.
	    			for (int i=0;i<nodes.getLength();i++) {
	    	    	    Element e = (Element) nodes.item(i);
	    	    	    
	    	    	    part1 =  APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
	    	    	    part2 =  APP.base64Decode(parser.getValue(e, "part2")).split("\\[###\\]");
	    	    	    part3 =  APP.base64Decode(parser.getValue(e, "part3"));
	    	    	    part4 =  APP.base64Decode(parser.getValue(e, "part4"));
	    	    	    part5 =  APP.base64Decode(parser.getValue(e, "part5"));
	    			}
	    			
	    			// A non-numeric part4 leaves the cart badge count unchanged.
	    			try{APP.count_badge_cart = Integer.parseInt(part4);}catch(Exception ex){}
	    			
	    			// Groups are separated by [###]; within a group [##] separates the header from
	    			// its items, and [#] separates fields. An empty part2 leaves results empty.
	    			if(!part2[0].contentEquals("")){
	    			for(int i=0;i<part2.length;i++){
	    				
	    				String [] part_main = part2[i].split("\\[##\\]");
	    				
	    				String [] parts = part_main[0].split("\\[#\\]");
	    				
	    				ArrayList<ProductSelectionItem> product_items = new ArrayList<ProductSelectionItem>();
	    				
	    				// Groups whose fourth header field is "1" get no items here; Connection2
	    				// loads them when an ordinary row is picked just before such a group.
	    				// Missing fields default to empty strings.
	    				if(!parts[3].contentEquals("1")){
	    				for(int j=1;j<part_main.length;j++){
	    					String [] parts2 = part_main[j].split("\\[#\\]");
		    				ProductSelectionItem item = new ProductSelectionItem(parts2.length>0?parts2[0]:"",
		    						  											 parts2.length>1?parts2[1]:"",
    																			 parts2.length>2?parts2[2]:"",
			    																 parts2.length>3?parts2[3]:"",0);
	    					product_items.add(item);
	    				}
	    				}
	    				ProductSelectionMainItem mitem = new ProductSelectionMainItem(parts.length>0?parts[0]:"",
	    																			  parts.length>1?parts[1]:"",
	    																			  parts.length>2?parts[2]:"",
	    																			  parts.length>3?parts[3]:"",
	    						  											 										  product_items);
	    						  										  
	    				results.add(mitem);
	    			}
	    			}
	    			
	    			result="true";
				}
				
			    }else{//OFFLINE
					result="false";
				}				
					      
			} catch (Exception ex) {
				result="false";
			}		

			return result;
		}

        /**
         * Refreshes the tab badges with the new cart count, then shows the first group.
         */
        protected void onPostExecute(String result) {
        
        	if(pd!=null){pd.dismiss();}
        	
        	if(result.contentEquals("true")){        	
        		Main.updateTabBadges() ; 
        		
        		updateCartButton();	       	    
                       
                       
            }else{
			 APP.show_status(m_activity,1,  getResources().getString(R.string.s_an_unexpected_error_occured));
			 }

        }

    }
    
    /**
     * Binds the group at current_index to the list, sets the done button's text and state, and
     * recomputes the total from all of results; every selection change ends here.
     */
    public void updateCartButton(){
    	
		 if(results.size()<0){
 			tv_done.setBackgroundResource(R.drawable.but_rect_green);
			tv_done.setText(getString(R.string.s_add_to_order));
			tv_done.setEnabled(true);
			tv_done.setAlpha(1.0f);
			
			selection_title.setVisibility(View.GONE); 
			
 		}else{
		
		 // Every group has been passed: ordering is enabled and the list is emptied, leaving only
		 // the header with its summaries.
		 if(current_index>=results.size()){
    			tv_done.setBackgroundResource(R.drawable.but_rect_green);
    			tv_done.setText(getString(R.string.s_add_to_order));
    			tv_done.setEnabled(true);
    			tv_done.setAlpha(1.0f);
    			
    			selection_title.setVisibility(View.GONE); 
    			
    			list.setAdapter(null);
    			
     		}else{
     		// Extra group: done is always enabled, and its label shows whether any extra has a
     		// count; with all counts at 0 it shows the no-extras text.
     		if(results.get(current_index ).getExtra().contentEquals("1")){
				//E
     			
     			selection_title.setVisibility(View.VISIBLE); 
     			
     			ArrayList<ProductSelectionItem> nbritems = results.get(current_index ).getSelections();
    			
    			boolean is_any_option_selected = false;
    			
                for(int j=0;j<nbritems.size();j++){
                	if(nbritems.get(j).getCount()>0){
                		
                	is_any_option_selected = true;
                	break;
                	}
                }
                
                if(is_any_option_selected){
    				tv_done.setBackgroundResource(R.drawable.but_rect_green);
    				tv_done.setText(getString(R.string.s_add_to_order));
    				tv_done.setEnabled(true);
    				tv_done.setAlpha(1.0f);
    			}else{
    			tv_done.setBackgroundResource(R.drawable.but_rect_main2);
    			tv_done.setText(getString(R.string.s_no_extras_thanks));
    			tv_done.setEnabled(true);
			    tv_done.setAlpha(1.0f);
    			}
                
			}else{
				//NE
				tv_done.setBackgroundResource(R.drawable.but_rect_green);
				tv_done.setText(getString(R.string.s_add_to_order));
				tv_done.setEnabled(false);
				tv_done.setAlpha(0.5f);
				
				selection_title.setVisibility(View.VISIBLE); 
				
			}  
			
			
			
			SpannableString content = new SpannableString(results.get(current_index ).getName());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			selection_title.setText(content); 
			
    		// A new adapter is made on every call, and its rows are bound once more 500 ms later
    		// through the adapter field.
    		adapter = new lazy(results.get(current_index ).getSelections());
   			list.setAdapter(adapter);	          				   
   			new Handler().postDelayed(new Runnable() {  
            public void run() {
            	adapter.notifyDataSetChanged();
            }  
            }, 500);
   			
    		}
     	
     		
		 }
		 
		 // Ordinary groups count their chosen items and extra groups all their items, so
		 // zero-count extras add nothing; a base of 8.50, an option at 2.00 with count 1 and an
		 // extra at 0.75 with count 2 give 8.50+2.00+1.50 = 12.00.
		 total_price = 0;
		 ArrayList<ProductSelectionItem> seleceted_child_items;
		 for(int i=0;i<results.size();i++){
			 if(!results.get(i).getExtra().contentEquals("1")){
				 seleceted_child_items=results.get(i).getSelected_items();
			 }else{
				 seleceted_child_items=results.get(i).getSelections(); 
			 }
			 
			 if(seleceted_child_items.size()>0){
				 for(int j=0;j<seleceted_child_items.size();j++){
					 
					 
					 int item_count = seleceted_child_items.get(j).getCount();				 
			    	 double item_price = 0;

			    	        // An unparsable price counts as 0.
			    	        try {item_price = Double.parseDouble(seleceted_child_items.get(j).getPrice());} catch (Exception ex) {}
			    	        
					total_price = total_price + item_price * item_count;	 
				 }
			 }
		 	}
		    
				// These two come straight from Connection's part4 and part5, not from the local
				// total.
				count.setText(part4);
				price.setText("£"+part5);
				
				main_total_price =  total_price +  product_own_price; 
				tv_total.setText("£"+APP.formatFigureTwoPlaces(main_total_price));
	     
    }
    
    
    
    
    /**
     * Fetches the items of the extra group at current_index for this product and size_id, and
     * replaces that group's selections with them, each starting at count 0.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
		
		
		String result="false";
		

		try {
			
			//Connection check
			URL uri = new URL(APP.online);			
			HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.setReadTimeout(1000*60);
			urlConnection.setConnectTimeout(1000*60);
			urlConnection.setRequestMethod("GET");		
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();			     
					      
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			      sb.append(line);
			    }
		    
			    if(sb.toString().contentEquals("ONLINE")){
			    
				XMLParser parser=new XMLParser();
				NodeList nodes = null;
				
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null? APP.main_user.id : "0")));
				params.add(new BasicNameValuePair("param2", APP.base64Encode(item_product.getId())));
				params.add(new BasicNameValuePair("param3", APP.base64Encode(size_id)));
				params.add(new BasicNameValuePair("param4", APP.base64Encode(results.get(current_index).getId())));
				params.add(new BasicNameValuePair("param5", APP.base64Encode(APP.language_id)));
				params.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
				
				String xml = APP.post1(params,APP.path +"/get_extra_list.php"); 

				
				if(xml != null && !xml.contentEquals("fail") ){
					
					xml = xml.substring(xml.indexOf(">")+1);
					
					Document doc = parser.getDomElement(xml);
					ArrayList<ProductSelectionItem> nbr_item = new ArrayList<ProductSelectionItem>();				
					
	    			if(doc!=null){nodes = doc.getElementsByTagName("row");}
	    			// Cleared so only this reply's rows are used; if several rows arrive, the last
	    			// one wins.
	    			extraPart2 = null;
	    			for (int i=0;i<nodes.getLength();i++) {
	    	    	    Element e = (Element) nodes.item(i);
	    	    	    
	    	    	    extraPart2 =  APP.base64Decode(parser.getValue(e, "part2")).split("\\[##\\]");
	    			}
	    		
	    			if(!extraPart2[0].contentEquals("")){
	    			// Segment 0 is skipped; the [#] fields of each remaining segment are passed in
	    			// order to ProductSelectionItem, with missing ones as empty strings.
	    			for(int i=1;i<extraPart2.length;i++){
	    				String [] parts = extraPart2[i].split("\\[#\\]");
	    				ProductSelectionItem item = new ProductSelectionItem(parts.length>0?parts[0]:"",
	    						  											 parts.length>1?parts[1]:"",
	    						  											 parts.length>2?parts[2]:"",
	    						  											 parts.length>3?parts[3]:"", 0);
	    						nbr_item.add(item);
	    			}
	    			}
	    			// The group is written back in place, so the updateCartButton call in
	    			// onPostExecute shows the new items.
	    			ProductSelectionMainItem mitem = results.get(current_index);
	    			mitem.setSelections(nbr_item);
	    			results.set(current_index, mitem);
	    			
	    			
	    			result="true";
				}
				
			    }else{//OFFLINE
					result="false";
				}				
					      
			} catch (Exception ex) {
				result="false";
			}
			
			return result;
		}

        protected void onPostExecute(String result) {
        	
        	if(pd!=null){pd.dismiss();}
        	

        	if(result.contentEquals("true")){        
        		updateCartButton();	       	    
                       
            }else{
		    APP.show_status(m_activity,1, getResources().getString(R.string.s_an_unexpected_error_occured));
		    }

        }

    }	


    /**
     * Posts the category, product, chosen ids, counts, prices and total to send_cart_list.php and
     * maps the reply status OK to "true", FAIL to "error", and anything else to the generic error.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
		
		
		String result="false";
		

		try {
			
			//Connection check
			URL uri = new URL(APP.online);			
			HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.setReadTimeout(1000*60);
			urlConnection.setConnectTimeout(1000*60);
			urlConnection.setRequestMethod("GET");		
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();			     
					      
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			      sb.append(line);
			    }
		    
			    if(sb.toString().contentEquals("ONLINE")){
			    	
			    
			    	XMLParser parser=new XMLParser();
			    	NodeList nodes = null;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
					params.add(new BasicNameValuePair("param2", APP.base64Encode(item_category.getId())));
					params.add(new BasicNameValuePair("param3", APP.base64Encode(item_product.getId())));
					
					
					// Optional lists are sent only when non-empty, so an order with no counted
					// extras omits param6, param8 and param9.
					if(selected_option_ids.trim().length()>0){params.add(new BasicNameValuePair("param4", APP.base64Encode(selected_option_ids)));}
					
					
					
					if(selected_extra_ids.trim().length()>0){            					
					params.add(new BasicNameValuePair("param6", APP.base64Encode(selected_extra_ids)));
					}
					
					if(selected_extra_counts.trim().length()>0){            					
					params.add(new BasicNameValuePair("param8", APP.base64Encode(selected_extra_counts)));
					}
					
					
					if(selected_extra_prices.trim().length()>0){            					
					params.add(new BasicNameValuePair("param9", APP.base64Encode(selected_extra_prices)));
					}
					
					
					
					
					
					if(selected_main_extra_ids.trim().length()>0){
					params.add(new BasicNameValuePair("param14", APP.base64Encode(selected_main_extra_ids)));
					}
					
					
					
					
					if(selected_main_option_ids.trim().length()>0){            					
						params.add(new BasicNameValuePair("param15", APP.base64Encode(selected_main_option_ids)));
						}
					
					
					
					
					
					
					params.add(new BasicNameValuePair("param10", APP.base64Encode(APP.language_id)));
					params.add(new BasicNameValuePair("param11", APP.base64Encode("A")));
					params.add(new BasicNameValuePair("param12", APP.base64Encode("2")));
					// The total is sent as Java's double text, so 12.0 becomes "12.0".
					params.add(new BasicNameValuePair("param13", APP.base64Encode(main_total_price+"")));
					
					// part3 is sent back exactly as it was received in Connection's reply.
					params.add(new BasicNameValuePair("param16", APP.base64Encode(part3)));
					
					
					String xml = APP.post1(params,APP.path +"/send_cart_list.php"); 

					if(xml != null && !xml.contentEquals("fail") ){
						
						xml = xml.substring(xml.indexOf(">")+1);
						
						Document doc = parser.getDomElement(xml);
						if(doc!=null){nodes = doc.getElementsByTagName("row");}
						
		    			// A reply without rows leaves addPart1 null, and the exception that
		    			// follows ends the task as "false".
		    			addPart1 = null;
		    			for (int i=0;i<nodes.getLength();i++) {
		    	    	    Element e = (Element) nodes.item(i);
		    	    	    addPart1 =  APP.base64Decode(parser.getValue(e, "part1"));
		    	    	    addPart2 =  APP.base64Decode(parser.getValue(e, "part2"));
		    	    	    addPart3 =  APP.base64Decode(parser.getValue(e, "part3"));
		    			}
		    			
		    			// A non-numeric addPart3 leaves the cart badge count unchanged.
		    			try{APP.count_badge_cart = Integer.parseInt(addPart3);}catch(Exception ex){}
						
		    			
		    			if(addPart1.contentEquals("OK")){
		    				result="true";
		    			}else if(addPart1.contentEquals("FAIL")){
		    				result = "error";
		    			}else{
		    				result = "hata";
		    			}
		    			
					}
					
			    }	
					      
			} catch (Exception ex) {
				result="false";
			}	

			return result;
		}

        /**
         * On success, addPart2 is shown, and the screen is left only after that message is
         * dismissed; a FAIL reply shows the server's addPart2 text, and anything else shows the
         * generic error.
         */
        protected void onPostExecute(String result) { 
        	
        	if(pd!=null){pd.dismiss();}

        	if(result.contentEquals("true")){        	
        		
        		Main.updateTabBadges() ; 
           		 
           		APP.show_status_with_dismiss(m_activity,0, addPart2,new DialogInterface.OnDismissListener() {
										
		
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(call_type.contentEquals("1")){
					ParentProm.group.back();
				}else{
					ParentSettings.group.back();
				}
			}
		});
           		
            }else if(result.contentEquals("error")){
            	
            	APP.show_status(m_activity,2,	 addPart2);
			 
		    
			 }else{
			 APP.show_status(m_activity,1, getResources().getString(R.string.s_an_unexpected_error_occured));
			 }

        }

    }




}
