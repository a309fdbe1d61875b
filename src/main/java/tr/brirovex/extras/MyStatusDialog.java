package tr.brirovex.extras;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.brirovex.pizzahotbite.R;

/**
 * Result message with an OK button. Types 0 and 3 report success (green mark), 1 a general error
 * and 2 an error text from the server (red mark).
 */
public class MyStatusDialog extends Dialog {

    private static final int SUCCESS_COLOR = 0xFF2E7D32;
    private static final int ERROR_COLOR = 0xFFC62828;

    public MyStatusDialog(Activity activity, Context context, int type, String text) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        setOwnerActivity(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.a_black12)));
        setContentView(R.layout.a_my_status_dialog);
        // Any other type, 1 and 2 among them, counts as an error.
        boolean success = type == 0 || type == 3;
        ImageView icon = findViewById(R.id.status_icon);
        icon.setImageResource(success ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        // Tints the system icon green for success or red for an error.
        icon.setColorFilter(success ? SUCCESS_COLOR : ERROR_COLOR);
        MyTextView message = findViewById(R.id.status_text);
        message.setText(text);
        findViewById(R.id.status_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also runs the listener given to setCustomDismiss.
                dismiss();
            }
        });
    }

    /**
     * The listener runs once the dialog is dismissed, by the OK button or by back.
     */
    public void setCustomDismiss(DialogInterface.OnDismissListener listener) {
        // Dialog keeps one dismiss listener, so a later call replaces the earlier one.
        setOnDismissListener(listener);
    }
}
