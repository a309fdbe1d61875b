package tr.brirovex.extras;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that turns to the next page every interval, going back to the first page after the
 * last one.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Milliseconds between page turns.
     */
    public static final long DEFAULT_INTERVAL = 1500;

    private long interval = DEFAULT_INTERVAL;
    private boolean autoScroll = false;
    /**
     * Main-looper handler, so page turns always run on the UI thread, whichever thread starts the
     * scroll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With no adapter or a single page nothing turns, but the runnable still reschedules
            // itself, so pages added later start turning.
            if (adapter != null && adapter.getCount() > 1) {
                // The modulo wraps the last page to the first: with 4 pages, item 3 goes to (3 +
                // 1) % 4 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps repeated starts from queueing a second chain of turns.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, interval);
    }

    /** The new interval applies from the next page turn on. */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a pager whose auto-scroll was started resumes turning when attached again.
        if (autoScroll) {
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pager that is off screen stops turning until it is attached again.
        handler.removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }
}
