package tr.brirovex.extras;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brirovex.pizzahotbite.R;

/**
 * The gift popup of the menu tab. The raw gift holds fields split by [-]: 0 the text, 1 the
 * image address, 2 the link and 3 the button's action (CLS, ACT or other), which the caller
 * handles through setButtonClick.
 */
public class MyInfoDialog extends Dialog {

    MyTextView button;

    public MyInfoDialog(Activity activity, String giftRaw) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.a_black12)));
        setContentView(R.layout.a_my_info_dialog);
        // split always gives at least one part, so infos[0] is always there; trailing empty fields
        // are dropped, so later indexes may be missing.
        String[] infos = giftRaw.split("\\[\\-\\]");
        MyTextView text = findViewById(R.id.info_text);
        text.setText(infos[0]);
        ImageView image = findViewById(R.id.info_image);
        // Without a second field, or with an empty one, the image is hidden.
        if (infos.length > 1 && infos[1].length() > 0) {
            // Loaded with the application context, so the request is not bound to the activity's
            // lifecycle.
            Glide.with(activity.getApplicationContext()).load(infos[1]).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        // The button does nothing until setButtonClick; until then only back closes the dialog.
        button = findViewById(R.id.info_button);
    }

    public void setButtonClick(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
