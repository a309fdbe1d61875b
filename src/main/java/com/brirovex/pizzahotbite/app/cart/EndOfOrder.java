/*
 * Shows the order code and description passed in the intent extras "order_id" and "order_desc".
 * The back key, the back action and the close button all start Main with CLEAR_TOP and
 * BROUGHT_TO_FRONT. The evaluate button opens Feedback and finishes this screen.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;

public class EndOfOrder extends Activity
{
	private Activity m_activity;
	private TransparentProgressDialog pd;
	MyTextView tv_baslik, tv_order, tv_desc, tv_close;
	private MyTextView tv_evaluate;

	String order_id, order_desc;

	/**
	 * Goes to Main instead of the previous screen. With FLAG_ACTIVITY_CLEAR_TOP, any activities
	 * above an existing Main in the task are finished, including this screen.
	 */
	@Override
	public void onBackPressed()
	{
		Intent i = new Intent(m_activity, Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(m_activity, Main.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			startActivity(i);

			// Consuming the key keeps the default back handling, onBackPressed above, from starting
			// Main a second time.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_activity = this;
		// getExtras() is used without a null check, so the starter must pass at least one extra.
		order_id = getIntent().getExtras().getString("order_id");
		order_desc = getIntent().getExtras().getString("order_desc");
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_end_of_order);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_end_of_order));
		tv_order = findViewById(R.id.tv_order);
		// The order id fills the format argument of s_order_code_x.
		tv_order.setText(getString(R.string.s_order_code_x, order_id));
		tv_desc = findViewById(R.id.tv_desc);
		tv_desc.setText(order_desc);
		tv_evaluate = findViewById(R.id.tv_evaluate);
		tv_evaluate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// call_type is passed here as the string "0", not as an int. finish() removes this
				// screen, so going back from Feedback does not return to it.
				startActivity(new Intent(m_activity, Feedback.class).putExtra("call_type", "0"));
				finish();
			}
		});

		tv_close = findViewById(R.id.tv_close);
		tv_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same navigation as the back key, so every exit from this screen goes to Main.
				Intent i = new Intent(m_activity, Main.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				startActivity(i);
			}
		});
	}
}
