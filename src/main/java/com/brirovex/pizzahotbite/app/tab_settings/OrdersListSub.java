/*
 * Shows one order's details by loading that order's HTML into a transparent WebView under a titled
 * header. The order arrives from OrdersList as the Serializable "item" extra. The activity runs
 * embedded in the ParentSettings group, so its back key and header arrow pop the group's view
 * stack instead of finishing.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.R;

import tr.brirovex.classes.OrdersListItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;

public class OrdersListSub extends Activity{
	Activity m_activity;
	private TransparentProgressDialog pd;
	MyTextView tv_baslik;
	ImageView img_left;
	private LinearLayout top_left;
	OrdersListItem item;
	private WebView webView1;
	
	@Override
	public void onBackPressed(){
		ParentSettings.group.back();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	ParentSettings.group.back();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity=getParent();
		Bundle extras = getIntent().getExtras();
		// The intent must carry this extra; the code has no fallback if the extras or the item are
		// missing.
		item = (OrdersListItem) extras.getSerializable("item");
		pd=new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_orders_list_sub);
		top_left=findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentSettings.group.back();
			}
		});
		img_left=findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		tv_baslik=findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_order_details));
		webView1 = findViewById(R.id.webView1);
		webView1.setBackgroundColor(Color.TRANSPARENT);
		// The HTML string is loaded as UTF-8 with empty base and history URLs.
		webView1.loadDataWithBaseURL("", item.getHtlm_order_details(), "text/html","UTF-8", "");
	}	
}
