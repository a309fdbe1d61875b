package tr.brirovex.extras;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brirovex.pizzahotbite.R;

/**
 * Shows one picture over the whole screen under its title: the bitmap when one is given,
 * otherwise the image at the address. A tap on the picture or the close button closes it.
 */
public class MyZoomImageDialog extends Dialog {

    public MyZoomImageDialog(Activity activity, String title, String imageUrl, Bitmap bitmap, boolean cancelable) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.a_my_zoom_image_dialog);
        // cancelable only decides whether back closes it; the picture and the close button always
        // do.
        setCancelable(cancelable);
        ((MyTextView) findViewById(R.id.zoom_title)).setText(title);
        ImageView image = findViewById(R.id.zoom_image);
        // A given bitmap wins, and imageUrl is then not loaded at all.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            // Loaded with the application context, so the request is not bound to the activity's
            // lifecycle.
            Glide.with(activity.getApplicationContext()).load(imageUrl).into(image);
        }
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        image.setOnClickListener(close);
        findViewById(R.id.zoom_close).setOnClickListener(close);
    }
}
