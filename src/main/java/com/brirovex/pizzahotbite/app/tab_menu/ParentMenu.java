package com.brirovex.pizzahotbite.app.tab_menu;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the menu tab's child activities as a stack of decor views; the last entry in history is
 * the view on screen.
 */
public class ParentMenu extends ActivityGroup {
	public static ParentMenu group;
	public ArrayList<View> history;
	String s_id_tab_menu = "id_tab_menu";
	String s_id_products = "id_products";
	String s_id_product_selection = "id_product_selection";
	public static int id_tab_menu = 100;
	public static int id_products = 101;
	public static int id_product_selection = 102;
	public static HashMap<Integer, String> results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		history = new ArrayList<View>();
		// Child activities reach this group through this static field, so it always points at the
		// latest instance.
		ParentMenu.group = this;
		// Maps each view id to the local activity id used with the LocalActivityManager, e.g. 101
		// to "id_products".
		results = new HashMap<Integer, String>();
		results.put(id_tab_menu, s_id_tab_menu);
		results.put(id_products, s_id_products);
		results.put(id_product_selection, s_id_product_selection);
		
		Window w_tab_menu = getLocalActivityManager().startActivity(results.get(id_tab_menu),
				new Intent(this, TabMenu.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		View view = w_tab_menu.getDecorView();
		//set the id to it
		view.setId(id_tab_menu);
		// It's the first activity -- replace the view
		replaceView(view);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Main replace method, it replaces the view in this ActivityGroup
	 * 
	 * @param view
	 *            the new view
	 */
	public void replaceView(View view) {
		// Adds the new one to history

		history.add(view);

		// Changes this Groups View to the new View.
		setContentView(view);

	}

	/**
	 * when back button is pressed, goes back to previous activity
	 */
	public void back() {
		// Pops the top view and shows the one beneath it; popping the last view finishes the
		// group.
		if (history.size() > 0) {
			history.remove(history.size() - 1);

			if (history.size() <= 0) {
				finish();
			} else {
				setContentView(history.get(history.size() - 1));
			}
			
			// Resumes the child activity now on top so it reloads its data.
			onRefresh();
		} else {
			finish();
		}

	}

	/**
	 * Assumes at least two views in history; with one or none, get or remove throws.
	 */
	public void all_back_new() {
		history.remove(history.size() - 1);
		setContentView(history.get(history.size() - 1));
	}

	/**
	 * Provides android API level independent support to handles the back button press.
	 */
	@Override
	public void onBackPressed() {

		ParentMenu.group.back();
	}

	/**
	 * Handles back button for older API level.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentMenu.group.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * it refreshes the view every time it becomes active
	 */
	protected void onRefresh() {
		

		if (history.size() > 0) {
			View view = history.get(history.size() - 1);
			
			// Views with an id other than the three known ones are left without a refresh.
			if (view.getId() == id_tab_menu) {
				((TabMenu) getLocalActivityManager().getActivity(results.get(id_tab_menu)))
						.onResume();
			}else if (view.getId() == id_products) {
				((Products) getLocalActivityManager().getActivity(results.get(id_products)))
						.onResume();
			} else if (view.getId() == id_product_selection) {
				((ProductSelections) getLocalActivityManager().getActivity(results.get(id_product_selection)))
						.onResume();
			}

		}
	}
	
	/**
	 * it refreshes the view every time it becomes active
	 */
	@Override
	protected void onResume() {
		super.onResume();
		

		// Coming back to this tab always resets to the menu root unless the menu is already on
		// top.
		if (history.size() > 0) {
			View view = history.get(history.size() - 1);
			
			if (view.getId() == id_tab_menu) {
				((TabMenu) getLocalActivityManager().getActivity(results.get(id_tab_menu)))
						.onResume();
			} else {
				
				// A fresh list drops any product views that were stacked before.
				history = new ArrayList<View>();
				group = this;
				
				Window w_tab_menu = getLocalActivityManager().startActivity(results.get(id_tab_menu),
						new Intent(this, TabMenu.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				View vieww = w_tab_menu.getDecorView();
				vieww.setId(id_tab_menu);
				replaceView(vieww);

			}

		}
	}
	
}
