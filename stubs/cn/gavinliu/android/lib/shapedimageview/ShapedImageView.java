// Stand-in for ShapedImageView: a plain ImageView (the app's images come already circle-cropped).
package cn.gavinliu.android.lib.shapedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * It draws the image unclipped, unlike the library's view, which clips it to its shape.
 */
public class ShapedImageView extends ImageView {

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
