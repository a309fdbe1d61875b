/*
 * Shows an image downloaded from a URL, with a horizontal progress bar filling while the bytes
 * arrive. Both constructors call init, which builds a hidden TouchImageView2 and a 0-100 progress
 * bar. setUrl starts an ImageLoadTask. Its background step reads the connection through an
 * InputStreamWrapper whose listener publishes percentages. Its UI-thread steps then move the bar
 * and finally reveal the image or the logo fallback.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brirovex.pizzahotbite.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlTouchImageView2 extends RelativeLayout {

    protected TouchImageView2 mImageView;
	protected ProgressBar mProgressBar;
	protected Context mContext;

	public UrlTouchImageView2(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public UrlTouchImageView2(Context ctx,AttributeSet attrs)
	{
		super(ctx,attrs);
		mContext=ctx;
		init();
	}

        public TouchImageView2 getImageView() {
	        return mImageView;
	}

	/**
	 * The image view is added first and kept GONE, so the progress bar added after it is the only
	 * visible child until onPostExecute swaps them; margins are in pixels.
	 */
	protected void init() {
		mImageView = new TouchImageView2(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(layoutParams);
		addView(mImageView);
		mImageView.setVisibility(View.GONE);
		
		mProgressBar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleHorizontal);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		params.addRule(CENTER_VERTICAL);
		params.setMargins(30, 0, 30, 0);

		mProgressBar.setLayoutParams(params);
		// Determinate with a max of 100, matching the whole percentages published by the
		// background step.
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		addView(mProgressBar);
	}



	/**
	 * Each call runs a new task with no cancellation, so overlapping calls all write to the same
	 * two views.
	 */
	public void setUrl(String url) {
		new ImageLoadTask().execute(url);
	}

	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... strings) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(strings[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// download the file
				InputStream input = connection.getInputStream();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();

				InputStreamWrapper isw = new InputStreamWrapper(input, 8192,
						fileLength);
				isw.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
					@Override
					public void onProgress(float progressPercentage,
							long current, long max) {
						// The fraction is scaled by 100 and truncated, so 0.427 is published as
						// 42.
						publishProgress((int) (progressPercentage * 100));
					}
				});
				bitmap = BitmapFactory.decodeStream(isw);
				isw.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On failure the bundled logo is shown centered; on success MATRIX lets the image
			// matrix control placement. Both branches then reveal the image and hide the bar.
			if (bitmap == null) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER);
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
				mImageView.setImageBitmap(bm);
			}
			else {
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setImageBitmap(bitmap);
			}
			mImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread; only the first value of each publishProgress call is used.
			mProgressBar.setProgress(progress[0]);
		}
	}
}
