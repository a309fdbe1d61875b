/*
 * DisplayImage sets the bitmap at once on a memory-cache hit; otherwise a pool of five daemon
 * threads downloads and decodes it, passes it through transform, caches the result and posts it to
 * the main thread. A map from each view to its latest URL is checked before the download and again
 * before the bitmap is set, so a view rebound to another URL in the meantime keeps the newer
 * image. Subclasses change the picture only through transform, and the cache holds the transformed
 * bitmap.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews off the main thread and keeps the decoded bitmaps in a
 * memory cache.
 */
public class ImageLoader {

    /**
     * Keyed by URL and sized in kilobytes, so sizeOf and the cache limit use the same unit.
     */
    private final LruCache<String, Bitmap> memoryCache;
    // The URL each view waits for; a recycled list row may have asked for another one meanwhile.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    // Daemon threads, so pending downloads never keep the process alive.
    private final ExecutorService executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // With a 256 MB heap the limit is 268435456 / 1024 / 8 = 32768 KB.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1000 by 1000 ARGB_8888 bitmap is 4,000,000 bytes, counted as 3906 KB.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Recorded before the cache check, so a pending task for an older URL on this view sees
        // that its URL is no longer wanted.
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Skips the download when the view was given another URL while this task waited in
                // the queue.
                if (!url.equals(imageViews.get(imageView))) {
                    return;
                }
                Bitmap loaded = download(url);
                // On a failed or undecodable download nothing is cached or shown, and the view
                // keeps whatever it had.
                if (loaded == null) {
                    return;
                }
                final Bitmap bitmap = transform(loaded);
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the view may have been rebound
                        // during the download.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Empties only the memory cache; queued downloads still run and fill it again.
     */
    public void clearCache() {
        memoryCache.evictAll();
    }

    /** Changes the downloaded bitmap before it is cached and shown; this loader keeps it as it is. */
    protected Bitmap transform(Bitmap bitmap) {
        return bitmap;
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Thirty seconds each for connecting and for reading; a timeout lands in the catch and
            // gives null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, after the return value is chosen.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
