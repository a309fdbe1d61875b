/*
 * Draws numStars five-pointed stars across the view, each centred in an equal-width cell, and
 * colours every star whose index is below the rating. Touches turn the x position into a star
 * count and pass it to the private setRating, which stores the value, redraws and notifies the
 * listener. The public setRating takes the same path but reports fromUser as false. The measured
 * size asks for a square cell of 36 dp per star.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of stars drawn in colour, filled up to the rating. Touching or dragging over star n sets
 * the rating to n (left of the first star gives 0) and tells the listener it came from the user.
 */
public class ColoredRatingBar extends View {

    /**
     * Called on every setRating, including calls from code, and on each drag step that moves into
     * another star.
     */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(ColoredRatingBar ratingBar, float rating, boolean fromUser);
    }

    private static final int FILLED_COLOR = 0xFFFFB300;
    private static final int EMPTY_COLOR = 0xFFD6D6D6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int numStars = 5;
    private float rating;
    private OnRatingBarChangeListener listener;

    public ColoredRatingBar(Context context) {
        super(context);
    }

    public ColoredRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-measures as well as redraws, because the wanted width is one cell per star.
     */
    public void setNumStars(int numStars) {
        this.numStars = numStars;
        requestLayout();
        invalidate();
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    public float getRating() {
        return rating;
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The value is stored as given, with no range check, and the listener hears every call; a
     * rating of 2.5 fills three stars, since onDraw tests index 0, 1 and 2 as below 2.5.
     */
    private void setRating(float rating, boolean fromUser) {
        this.rating = rating;
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 a cell is 72 px, so five stars ask for 360 by 72 unless the parent's
        // measure specs limit it.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * numStars, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) numStars;
        // The outer radius is 45% of the smaller of cell width and height, so each star fits its
        // cell with a margin; inner points sit at 40% of that.
        float outer = Math.min(cell, getHeight()) * 0.45f;
        float inner = outer * 0.4f;
        for (int i = 0; i < numStars; i++) {
            float centerX = cell * i + cell / 2;
            float centerY = getHeight() / 2f;
            star.reset();
            // Ten corners, alternating outer and inner radius, starting at the top.
            for (int corner = 0; corner < 10; corner++) {
                // Each step turns 36 degrees, and subtracting 90 degrees puts corner 0 straight
                // up, because screen y grows downward.
                double angle = Math.PI * corner / 5 - Math.PI / 2;
                float radius = corner % 2 == 0 ? outer : inner;
                float x = centerX + (float) (radius * Math.cos(angle));
                float y = centerY + (float) (radius * Math.sin(angle));
                if (corner == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            paint.setColor(i < rating ? FILLED_COLOR : EMPTY_COLOR);
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cell = getWidth() / (float) numStars;
        // Maps x to a 1-based star: with a width of 300 and 5 stars a cell is 60, so x = 130 gives
        // 130 / 60 = 2, plus 1, star 3; x past the right edge is clamped to numStars, and negative
        // x gives 0.
        int touched = event.getX() < 0 ? 0 : Math.min(numStars, (int) (event.getX() / cell) + 1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setRating(touched, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Compares the int star with the float rating, so the listener hears a drag only
                // when it enters another star.
                if (touched != rating) {
                    setRating(touched, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The rating was already set on down, so up only runs any click listener.
                performClick();
                return true;
        }
        // Cancel and other actions fall through to View's own handling.
        return super.onTouchEvent(event);
    }
}
