/*
 * Splits the intent's ad record into image, link and text and fills the layout from it. The image
 * loads through APP.imageLoade; a non-blank link makes the image open that link and close this
 * screen; a caption appears only when one is present; the close icon just finishes.
 */
package com.brirovex.pizzahotbite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Full-screen advert of the restaurant itself. The extra "onemli" holds its fields split by [#]:
 * 0 image URL, 1 link opened on a tap (may be empty), 2 text shown under the image (may be empty).
 */
public class SelfAd extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_self_ad);

        String ad = getIntent().getStringExtra("onemli");
        // A null extra becomes "", which splits into one empty field, so fields[0] always exists;
        // for "pic[#] " the link trims to "" and no tap handler is set.
        String[] fields = (ad != null ? ad : "").split("\\[#\\]");
        String image = fields[0];
        final String link = fields.length > 1 ? fields[1].trim() : "";
        String text = fields.length > 2 ? fields[2] : "";

        ImageView img_ad = findViewById(R.id.img_ad);
        APP.imageLoade.DisplayImage(image, img_ad);
        if (link.length() > 0) {
            img_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // finish() runs only after a viewer has started; when no app can open the
                        // link, the ad stays open.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        finish();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        TextView tv_ad_text = findViewById(R.id.tv_ad_text);
        if (text.length() > 0) {
            tv_ad_text.setText(text);
            tv_ad_text.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
