/*
 * Hosts the settings tab's screens as child activities inside one ActivityGroup and moves between
 * them by swapping their decor views. Children reach replaceView and back through the static group
 * field, which onCreate sets. history is a stack of the decor views shown so far, and each view's
 * id is one of the id_ constants. results maps that id to the string under which the
 * LocalActivityManager started the child, so onResume can find the child whose view is on top and
 * resume it.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.brirovex.pizzahotbite.app.tab_prom.MyPromotions;
import com.brirovex.pizzahotbite.app.tab_prom.PromotionSelection;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentSettings extends ActivityGroup{
	/**
	 * Set to the most recently created instance; children call methods on it, so it must be set
	 * before any child starts.
	 */
	static public ParentSettings group;
	public ArrayList<View> history;
	public static final int REQUEST_CODE_GALLERY      = 1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 3;
    public static final int REQUEST_UPLOAD_IMAGE   = 4;
	/**
	 * Static map from each numeric screen id to its LocalActivityManager id, rebuilt in every
	 * onCreate.
	 */
	public static HashMap<Integer,String> results;
	public static int id_tab_setting=100;
	public static int id_notifications=101;
	public static int id_order_list=102;
	public static int id_order_list_sub=103;
	public static int id_password_change=104;
	public static int id_profil_update=105;
	public static int id_terms_conditions=106;
	public static int id_my_promotions=107;
	public static int id_promotion_selection=108;
	
	String s_id_tab_setting="id_tab_setting";
	String s_id_notifications="id_notifications";
	String s_id_order_list="id_order_list";
	String s_id_order_list_sub="id_order_list_sub";
	String s_id_password_change="id_password_change";
	String s_id_profil_update="id_profil_update";
	String s_id_terms_conditions="id_terms_conditions";
	String s_my_promotions="my_promotions";
	String s_id_promotion_selection="id_promotion_selection";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		group=this;
		results=new HashMap<Integer,String>();
		results.put(id_tab_setting, s_id_tab_setting);
		results.put(id_notifications, s_id_notifications);		
		results.put(id_order_list, s_id_order_list);
		results.put(id_order_list_sub, s_id_order_list_sub);
		results.put(id_password_change, s_id_password_change);
		results.put(id_profil_update, s_id_profil_update);
		results.put(id_terms_conditions, s_id_terms_conditions);
		results.put(id_my_promotions, s_my_promotions);
		results.put(id_promotion_selection, s_id_promotion_selection);
		// The first screen is TabSettingMain; its decor view gets id_tab_setting so onResume can
		// match it.
		View decorView=getLocalActivityManager().startActivity(results.get(id_tab_setting), new Intent(this,TabSettingMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		decorView.setId(id_tab_setting);
		replaceView(decorView);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**
	 * Pushes the view onto history; callers must set the view's id first, because onResume
	 * dispatches on it.
	 */
	public void replaceView(View v) {
		history.add(v);
		setContentView(v);
		
	}
	
	/**
	 * Example: with history [main, orders, details], back leaves [main, orders], shows the orders
	 * view and then calls onResume, which calls OrdersList.onResume, which reloads the list.
	 * Popping the last view finishes the group.
	 */
	public void back() {
		if (history.size() > 0) {
			history.remove(history.size() - 1);
			if (history.size() <= 0) {
				finish();
			}else{
				setContentView(history.get(history.size() - 1));
			}
			this.onResume();
		}else
		{
			finish();
		}
	}
	
	/**
	 * Pops and shows the previous view without finishing or resuming anything; history needs at
	 * least two entries, or the remove or get throws.
	 */
	public void all_back_new(){
		history.remove(history.size() - 1);
		setContentView(history.get(history.size() - 1));
	}
	
	@Override
	public void onBackPressed(){
		group.back();
	}	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	group.back();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
		
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to the child whose view is on top, so that screen can refresh
		// itself.
		if (history.size()>0){
		View view=history.get(history.size() - 1);
		if(view.getId()==id_tab_setting){
			((TabSettingMain)getLocalActivityManager().getActivity(results.get(id_tab_setting))).onResume();
		}else if (view.getId()==id_notifications) {
			((Notifications)getLocalActivityManager().getActivity(results.get(id_notifications))).onResume();
		}else if(view.getId()==id_order_list){
			((OrdersList)getLocalActivityManager().getActivity(results.get(id_order_list))).onResume();
		}else if(view.getId()==id_order_list_sub){
			((OrdersListSub)getLocalActivityManager().getActivity(results.get(id_order_list_sub))).onResume();
		}else if (view.getId()==id_profil_update) {
			// The profile screen is not resumed in place; a separate MyProfileSetting activity is
			// started instead.
			startActivity(new Intent(ParentSettings.this,MyProfileSetting.class));
		}else if(view.getId()==id_password_change){
			((PasswordChange)getLocalActivityManager().getActivity(results.get(id_password_change))).onResume();
		}else if(view.getId()==id_terms_conditions){
			((TermConditions)getLocalActivityManager().getActivity(results.get(id_terms_conditions))).onResume();
		}else if(view.getId()==id_my_promotions){
			((MyPromotions)getLocalActivityManager().getActivity(results.get(id_my_promotions))).onResume();
		}else if(view.getId()==id_promotion_selection){
			((PromotionSelection)getLocalActivityManager().getActivity(results.get(id_promotion_selection))).onResume();
		}else{
			// A top view with an unknown id resets the stack and starts over from TabSettingMain.
			history = new ArrayList<View>();
			group=this;
			View decorView=getLocalActivityManager().startActivity(results.get(id_tab_setting), new Intent(this,TabSettingMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			decorView.setId(id_tab_setting);
			replaceView(decorView);
		}
		}
	}
}
