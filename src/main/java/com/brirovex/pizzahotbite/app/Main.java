/*
 * Builds a four-tab home screen whose tabs each host a child activity (menu, cart, promotion,
 * settings). It publishes the TabHost and the cart and settings badge views through static fields
 * on APP, so updateTabBadges and other screens can reach them. onCreate must run setupTabHost
 * before any setupTab call, because both use APP.mTabHost. The badge lookups only work after all
 * four tabs are added. The tab requested by the "selected_tab" extra is applied after a short
 * delay, and touch listeners intercept taps on the tab that is already selected.
 */
package com.brirovex.pizzahotbite.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.tab_cart.ParentCart;
import com.brirovex.pizzahotbite.app.tab_menu.ParentMenu;
import com.brirovex.pizzahotbite.app.tab_prom.ParentProm;
import com.brirovex.pizzahotbite.app.tab_settings.ParentSettings;

import tr.brirovex.extras.MyTextView;

public class Main extends TabActivity {

	private Activity m_activity;
	public static String selected_chat_id;
	private int selected_tab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		// Defaults to the first tab. For example, an extra of selected_tab=1 opens the cart tab
		// instead.
		selected_tab = 0;

		if (getIntent().hasExtra("selected_tab"))
		{
			Bundle extras = getIntent().getExtras();
			selected_tab = extras.getInt("selected_tab");
		}

		setContentView(R.layout.a_tab);

		setupTabHost();

		Intent intent1 = new Intent(this, ParentMenu.class);
		Intent intent2 = new Intent(this, ParentCart.class);
		Intent intent3 = new Intent(this, ParentProm.class);
		Intent intent4 = new Intent(this, ParentSettings.class);

		TextView text_view1 = new TextView(this);
		TextView text_view2 = new TextView(this);
		TextView text_view3 = new TextView(this);
		TextView text_view4 = new TextView(this);

		setupTab(text_view1, getString(R.string.s_menu), R.drawable.b_tab_menu, intent1);

		setupTab(text_view2, getString(R.string.s_cart), R.drawable.b_tab_cart, intent2);

		setupTab(text_view3, getString(R.string.s_promotion), R.drawable.b_tab_promotion, intent3);

		setupTab(text_view4, getString(R.string.s_setting), R.drawable.b_tab_settings, intent4);

		// Indices 1 and 3 follow the order of the setupTab calls above, so the badges belong to
		// the cart and settings tabs. These fields must be set before updateTabBadges runs.
		APP.tv_badge_cart = (MyTextView)APP.mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tv_badge);
		APP.tv_badge_notification = (MyTextView)APP.mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tv_badge);

		touch();

		// The switch is deferred by 250 ms rather than made directly. The run method reads
		// selected_tab when it fires.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run()
			{
				APP.mTabHost.setCurrentTab(selected_tab);
			}
		}, 250);
	}

	private void touch()
	{
		// The count is taken once, so only tabs added before this call get a listener.
		final int touchLen = APP.mTabHost.getTabWidget().getChildCount();

		for(int iter=0; iter<touchLen; iter++)
		{
			APP.mTabHost.getTabWidget().getChildAt(iter).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						String current = getTabHost().getCurrentTabTag();
						// The tag is the tab's label, set in createTabView, which is also the
						// TabSpec tag, so the two strings compare like for like.
						String pressed = (String)v.getTag();

						// Only a release on the already selected tab is handled here. Returning
						// true consumes it, while every other tap returns false and takes the
						// normal tab switch.
						if (current.equalsIgnoreCase(pressed))
						{
							//ЕСЛИ КЛИК НА ТАБ МЕНЮ
							if(pressed.contentEquals("Menu"))
							{
								// Re-tapping the tab tagged exactly "Menu" switches to tab 1 and
								// back to 0, forcing the menu tab to be selected again.
								getTabHost().setCurrentTabByTag(pressed);
								APP.mTabHost.setCurrentTab(1);
								APP.mTabHost.setCurrentTab(0);
							}

							return true; 
						}									
					}
					return false;
				}
			});
		}	
	}

	private void setupTabHost() {
		// setup() must run before tabs are added to a TabHost obtained by id.
		APP.mTabHost =  findViewById( android.R.id.tabhost );
		APP.mTabHost.setup();

		APP.mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			private int currentTab;

			@Override
			public void onTabChanged(String tabId) {

				getTabHost().getCurrentView();

				currentTab = getTabHost().getCurrentTab();
			}
		});

	}

	/**
	 * The content factory is replaced by the later setContent(intent), so the tab shows the child
	 * activity rather than the passed view.
	 */
	private void setupTab(final View view, final String tag, final int imageResId, Intent intent) {

		View tabview = createTabView(APP.mTabHost.getContext(), tag, imageResId);
		TabHost.TabSpec tabSpec = APP.mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(
				new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return view;
					}
				});		

		tabSpec.setContent(intent);

		APP.mTabHost.addTab(tabSpec);
	}

	/**
	 * The tag string serves as the visible label and as the view tag that the touch listener
	 * compares.
	 */
	private static View createTabView(final Context context,final String tag, int imageResId) {

		View view = LayoutInflater.from(context).inflate(R.layout.a_tab_widget, null);
		ImageView imageView = view.findViewById(R.id.tabsImage);
		imageView.setImageResource(imageResId);
		MyTextView textView = view.findViewById(R.id.tabsText);
		textView.setText(tag);

		view.setTag(tag);

		return view;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.imageLoadeCircler.clearCache();
	}

	/**
	 * Depends on the badge views assigned in onCreate. A count of zero or less hides its badge,
	 * while a count of 3 shows "3". Without a logged-in user, both badges are hidden whatever the
	 * counts are.
	 */
	public static void updateTabBadges()
	{
		//Eğer user girişi var ise badge değerleri ekrana basılıyor
		if(APP.main_user!=null)
		{
			//Duyuru sayısı gösteriliyor
			if(APP.count_badge_notification>0)
			{
				APP.tv_badge_notification.setVisibility(View.VISIBLE);
				APP.tv_badge_notification.setText(APP.count_badge_notification+"");
			}
			else
				APP.tv_badge_notification.setVisibility(View.GONE);

			//Sepet ürün sayısı gösteriliyor
			if(APP.count_badge_cart>0)
			{
				APP.tv_badge_cart.setVisibility(View.VISIBLE);
				APP.tv_badge_cart.setText(APP.count_badge_cart+"");
			}
			else
				APP.tv_badge_cart.setVisibility(View.GONE);
		}
		//Eğer giriş yapılmamışsa bildirim sayısı ve sepet ürün sayısı gizleniyor
		else
		{
			APP.tv_badge_notification.setVisibility(View.GONE);
			APP.tv_badge_cart.setVisibility(View.GONE);
		}
	}
}
