/*
 * Asks the user to confirm a contact name and phone number for the order, prefilling both from
 * APP.main_user. When Done is tapped, both fields must contain non-blank text; if so, they are
 * stored in APP.order_params and PaymentType opens. Otherwise a status message names the first
 * missing field, checking the name first.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;

public class ConfirmDetails extends Activity
{
	private Activity m_activity;
	private TransparentProgressDialog pd;
	LinearLayout top_left;
	MyTextView tv_baslik, tv_done;
	ImageView img_left;

	private EditText et_name, et_phone;
	protected String s_name, s_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, "", true);
		setContentView(R.layout.z_confirm_details);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_confirm_details));
		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				s_name = et_name.getText().toString();
				s_phone = et_phone.getText().toString();

				// Blankness is tested on the trimmed text, but the untrimmed values are what get
				// stored; for example, " Ann " passes and is saved with its spaces.
				if (s_name.trim().length() > 0)
				{
					if (s_phone.trim().length() > 0)
					{
						// These entries in the shared order_params map are read by later steps of
						// the order flow, not by this screen.
						APP.order_params.put(APP.full_name, s_name);
						APP.order_params.put(APP.telephone, s_phone);

						startActivity(new Intent(m_activity, PaymentType.class));
					}
					else
					{
						APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_phone)));
					}
				}
				else
				{
					APP.show_status(m_activity, 2, getString(R.string.s_please_enter_your, getString(R.string.s_name)));
				}
			}
		});
		
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}

		});

		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);

		et_name = findViewById(R.id.et_name);
		// APP.main_user is dereferenced without a null check, so it must be set before this screen
		// opens. The name and surname are joined with one space.
		et_name.setText(APP.main_user.name + " " + APP.main_user.surname);

		et_phone = findViewById(R.id.et_phone);
		et_phone.setText(APP.main_user.mobile);
		
	}

}
