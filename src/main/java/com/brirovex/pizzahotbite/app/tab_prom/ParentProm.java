/*
 * Hosts the promotion tab's screens as embedded activities and keeps the views it has shown on a
 * stack. The static group field exposes the running instance, so child screens can push and pop
 * views. Each child is started through the LocalActivityManager under a string key that results
 * maps from an int id, and its decor view is given that id so onResume can tell which child is on
 * top. replaceView pushes a view and shows it; back pops one, finishes when the stack empties, and
 * then calls onResume so the child now on top can reload.
 */
package com.brirovex.pizzahotbite.app.tab_prom;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentProm extends ActivityGroup
{	    	
	/**
	 * Views in the order they were shown; the last one is on screen.
	 */
	public ArrayList<View> history;	
	/**
	 * Static and set in onCreate, so children reach the most recently created instance.
	 */
	public static ParentProm group;	
	
	/**
	 * Maps each view id to the key its activity is started and looked up under.
	 */
	public static HashMap<Integer, String> results;
	
	String s_id_tab_promotion = "id_tab_promotion";
	public static int id_tab_promotion = 100;
	
	String s_my_promotions = "my_promotions";
	public static int id_my_promotions = 101;
	
	String s_id_promotion_selection = "id_promotion_selection";
	public static int id_promotion_selection = 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		history							= new ArrayList<View>();  
		group							= this;     
		results							= new HashMap<Integer, String>();
		
		results.put(id_tab_promotion, s_id_tab_promotion);
		results.put(id_my_promotions, s_my_promotions);
		results.put(id_promotion_selection, s_id_promotion_selection);	

		View v = getLocalActivityManager().startActivity(results.get(id_tab_promotion), new Intent(ParentProm.this, TabPromotion.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		v.setId(id_tab_promotion);
		replaceView(v);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);		
	}
	
	public void replaceView(View v)
	{
		// Each call adds exactly one entry, so each back call undoes one replaceView.
		history.add(v);      
		setContentView(v);
	}

	public void back()
	{   
		if(history.size() > 0)
		{
			history.remove(history.size()-1);			
			if(history.size() <= 0)
			{
				finish();
			}
			else
			{
				setContentView(history.get(history.size()-1));
			}		
			
			// Calling onResume directly makes the child now on top run its own onResume; for
			// MyPromotions this starts a reload.
			onResume();
		}
		else
		{
			finish();
		}		
	}
	
	/**
	 * Pops one view with no empty check and no onResume call; at least two views must be on the
	 * stack, because the new top is read right away.
	 */
	public void all_back_new()
	{
		history.remove(history.size()-1);
				    
		setContentView(history.get(history.size()-1));
	}
	
	@Override
	public void onBackPressed()
	{		
		group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	   if (keyCode == KeyEvent.KEYCODE_BACK)
	   {
		   group.back();
		   return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}	
	

	@Override
	protected void onResume()
	{
		super.onResume();	
		
		if(history.size() > 0)
		{
			View v = history.get(history.size()-1);				
			
			// Only the child whose id matches the top view is resumed, and each cast matches the
			// class started under that key.
			if(v.getId() == id_tab_promotion)
			{			
				((TabPromotion)getLocalActivityManager().getActivity(results.get(id_tab_promotion))).onResume();
			}
			else 
			if(v.getId() == id_my_promotions)
			{			
				((MyPromotions)getLocalActivityManager().getActivity(results.get(id_my_promotions))).onResume();
			}
			else 
			if(v.getId() == id_promotion_selection)
			{			
				((PromotionSelection)getLocalActivityManager().getActivity(results.get(id_promotion_selection))).onResume();
			}
			else
			{
				// Any other id resets the stack to a fresh promotion tab screen.
				history = new ArrayList<View>();  
				group = this;     			

				View v1 = getLocalActivityManager().startActivity(results.get(id_tab_promotion), new Intent(ParentProm.this, TabPromotion.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				v1.setId(id_tab_promotion);
				replaceView(v1);
			}
		}
	}
}
