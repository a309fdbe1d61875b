/*
 * Shows a full-screen, title-less dialog built from a layout, with a message and two button labels
 * taken from the constructor. Callers attach click handlers through the two setters. One flag
 * decides whether the back key and outside touches can close it.
 */
package tr.brirovex.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.brirovex.pizzahotbite.R;
import com.twotoasters.jazzylistview.JazzyGridView;

import java.util.ArrayList;

import tr.brirovex.classes.TipItem;

public class MyTipsDialog extends Dialog {

    JazzyGridView list;
    TextView content;
    MyTextView positive;
    MyTextView negative;

    public MyTipsDialog(Context context, String contentTxt, String positiveTxt, String negativeTxt, ArrayList<TipItem> tipsList, boolean backGroundClose) {
        // The no-title-bar theme makes the dialog fill the screen.
        super(context, android.R.style.Theme_Black_NoTitleBar);
        // This colour resource replaces the theme's window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.a_black12)));
        setContentView(R.layout.a_my_alert_dialog);
        // With false, neither the back key nor an outside touch closes the dialog, so a button
        // listener must dismiss it.
        setCancelable(backGroundClose);
        setCanceledOnTouchOutside(backGroundClose);
        // These lookups must follow setContentView, or they return null and the setText calls
        // below fail.
        list = findViewById(R.id.list);
        content = findViewById(R.id.content);
        negative = findViewById(R.id.negative);
        positive = findViewById(R.id.positive);
        content.setText(contentTxt);
        negative.setText(negativeTxt);
        positive.setText(positiveTxt);
    }

    /**
     * Each call replaces the negative button's previous listener.
     */
    public void setNegativeClicl(View.OnClickListener listener)
    {
        negative.setOnClickListener(listener);
    }

    public void setPositiveClicl(View.OnClickListener listener)
    {
        positive.setOnClickListener(listener);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
