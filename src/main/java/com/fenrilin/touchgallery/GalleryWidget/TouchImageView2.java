package com.fenrilin.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that, in MATRIX scale type, fits its image into the view and lets the user zoom it
 * with two fingers (up to four times) and drag it while zoomed.
 */
public class TouchImageView2 extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * One matrix holds the fit, the zoom and the pan together. It is handed to the view after
     * every change.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * This is zoom relative to the fitted size: 1 is fitted, MAX_ZOOM is the limit.
     */
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView2(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is clamped to the range 1 to 4. For example, at zoom 3.5 a pinch of 1.5
                // would reach 5.25, so it is capped at 4 and the applied factor is 4 / 3.5 ≈ 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // The image scales about the pinch centre, and keepInView then pulls it back into
                // place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Every new bitmap is refitted and any zoom is reset.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the size is 0 and fitImage does nothing. This call fits the image once the
        // size is known.
        fitImage();
    }

    /** Scales the whole image into the view, centred, and forgets any zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Nothing to fit when the scale type isn't MATRIX, there is no drawable, the view isn't
        // laid out yet, or the drawable has no intrinsic size (getIntrinsicWidth is -1).
        if (getScaleType() != ScaleType.MATRIX || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth(), imageHeight = drawable.getIntrinsicHeight();
        // For example, a 1000×500 image in a 500×500 view gives min(0.5, 1.0) = 0.5, so it shows
        // at 500×250 and is moved down by 125 to centre it.
        float fitScale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);
        zoom = 1f;
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - imageWidth * fitScale) / 2f, (getHeight() - imageHeight * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    /** Centres the image on an axis where it is smaller than the view, else keeps its edges outside the view. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx, dy;
        // For example, an image 300 wide in a 500-wide view is moved so its left edge sits at 100.
        if (rect.width() <= getWidth()) dx = (getWidth() - rect.width()) / 2f - rect.left;
        else dx = rect.left > 0 ? -rect.left : (rect.right < getWidth() ? getWidth() - rect.right : 0);
        if (rect.height() <= getHeight()) dy = (getHeight() - rect.height()) / 2f - rect.top;
        else dy = rect.top > 0 ? -rect.top : (rect.bottom < getHeight() ? getHeight() - rect.bottom : 0);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With any other scale type, this behaves as a plain ImageView.
        if (getScaleType() != ScaleType.MATRIX) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first, so isInProgress is current in the move case.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The image is dragged only with one finger, while zoomed, and never during a
                // pinch.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                // The last position is updated even when not dragging, so the next drag starts
                // without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on dragging from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // While zoomed the drag belongs to the image; at fit size a parent pager may turn pages.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        // In MATRIX mode every event is consumed without calling super, so click listeners on this
        // view never fire.
        return true;
    }
}
