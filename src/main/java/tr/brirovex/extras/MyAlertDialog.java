/*
 * Builds a dialog with a full-screen theme and a tinted window, and fills the layout's views from
 * the constructor arguments. Both buttons stay without listeners until setNegativeClicl and
 * setPositiveClicl are called. backGroundClose controls both whether back cancels the dialog and
 * whether a touch outside it does.
 */
package tr.brirovex.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovex.pizzahotbite.R;

/**
 * Question dialog with an optional icon (0 for none), a title, a content text and
 * positive/negative buttons, on the same layout as MyTipsDialog.
 */
public class MyAlertDialog extends Dialog {

    ImageView icon;
    TextView title;
    TextView content;
    /**
     * Neither button closes the dialog by itself; a listener set on one must call dismiss when the
     * dialog should close.
     */
    MyTextView positive;
    MyTextView negative;

    public MyAlertDialog(Context context, int iconRes, String titleTxt, String contentTxt, String positiveTxt, String negativeTxt, boolean backGroundClose) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.a_black12)));
        setContentView(R.layout.a_my_alert_dialog);
        setCancelable(backGroundClose);
        setCanceledOnTouchOutside(backGroundClose);
        icon = findViewById(R.id.alert_icon);
        title = findViewById(R.id.alert_title);
        content = findViewById(R.id.content);
        negative = findViewById(R.id.negative);
        positive = findViewById(R.id.positive);
        // A resource id of 0 means no icon, and GONE also frees the icon's space.
        if (iconRes == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(iconRes);
        }
        title.setText(titleTxt);
        content.setText(contentTxt);
        negative.setText(negativeTxt);
        positive.setText(positiveTxt);
    }

    public void setNegativeClicl(View.OnClickListener listener) {
        negative.setOnClickListener(listener);
    }

    public void setPositiveClicl(View.OnClickListener listener) {
        positive.setOnClickListener(listener);
    }
}
