/*
 * Shows the terms layout with its title and sends every way out to ParentSettings.group.back():
 * the back callback, the back key and the top-left button. The settings group, not this activity,
 * decides which screen comes next.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.R;

import tr.brirovex.extras.MyTextView;

/**
 * The terms and conditions, shown inside the settings tab's group; back returns to the settings
 * list.
 */
public class TermConditions extends Activity {

    MyTextView tv_baslik;
    LinearLayout top_left;

    @Override
    public void onBackPressed() {
        ParentSettings.group.back();
    }

    /**
     * Returning true marks the back key as handled here, which skips Activity's default back-key
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
        setContentView(R.layout.z_term_conditions);

        // Title view of the header layout, filled once in onCreate.
        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_term_conditions_title));
        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ParentSettings.group.back();
            }
        });
    }
}
