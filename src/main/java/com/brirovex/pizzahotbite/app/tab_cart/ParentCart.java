/*
 * Hosts the cart screens as embedded activities, keeping a stack of their decor views in history.
 * onCreate starts TabCart and pushes its view. Child screens call back() through the static group
 * reference. back() pops the stack and calls onResume, which refreshes TabCart when its view is on
 * top and otherwise rebuilds the stack with a fresh TabCart.
 */
package com.brirovex.pizzahotbite.app.tab_cart;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentCart extends ActivityGroup {

	/**
	 * Maps the numeric screen ids to the string ids the local activity manager uses.
	 */
	public static HashMap<Integer, String> results;
	public ArrayList<View> history;
	
	/**
	 * These ids are also set as view ids, which is how onResume tells whether TabCart's view is on
	 * top.
	 */
	public static int id_tab_cart = 100;
	public static int id_cart_promotion = 101;
	
	String s_id_tab_cart = "id_tab_cart";
	String s_id_cart_promotion = "id_cart_promotion";
	
	public static ParentCart group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		history = new ArrayList<View>();
    	// Reassigned on every create, so children always reach the latest group instance.
    	group = this;
    	
    	results = new HashMap<Integer, String>();
    	
    	results.put(id_tab_cart, s_id_tab_cart);
    	results.put(id_cart_promotion, s_id_cart_promotion);
    	
        View view = getLocalActivityManager().startActivity(results.get(id_tab_cart), new Intent(this, TabCart.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        view.setId(id_tab_cart);
        replaceView(view);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
    
	public void replaceView(View view) {
		history.add(view);
		setContentView(view);
	}
	
	public void back() {

		if (history.size() > 0) {
        
        	history.remove(history.size()-1);
        	// Finishes the group once the last view has been removed.
        	if (history.size() <= 0) {
        		finish();
        	} else {
        		setContentView(history.get(history.size()-1));
        	}
        	
        	// Calls onResume directly so the screen now on top is refreshed or rebuilt.
        	onResume();
        	
        } else {
        	finish();
        }  	
    }
    
    /**
     * Needs at least two views in history: it removes the top one and shows the new top without
     * the checks that back() makes.
     */
    public void all_back_new() {
    	history.remove(history.size()-1);
    	setContentView(history.get(history.size()-1));
    }
    
    @Override
	public void onBackPressed() {
    	
        group.back();
    	
    	return;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
        	group.back();
        	
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	
    	if ( history.size() > 0 ) {
    		
    		
        	if ( history.get(history.size()-1).getId() == id_tab_cart ) {
        		
        		((TabCart) getLocalActivityManager().getActivity(results.get(id_tab_cart))).onResume();
        		
        	} else {

        		// Discards the whole stack and starts over with a fresh TabCart view as the only
        		// entry.
        		history = new ArrayList<View>();
            	group = this;
            	
                View view = getLocalActivityManager().startActivity(results.get(id_tab_cart), new Intent(this, TabCart.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                view.setId(id_tab_cart);
                replaceView(view);
                
        	}
        	
        }
    }
    
}
