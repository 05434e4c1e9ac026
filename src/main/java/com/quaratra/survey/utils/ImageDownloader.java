package com.quaratra.survey.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * Fetches the image at url on the calling (background) thread, then sets it on the view on the
	 * UI thread. An empty or failed url leaves the view as it is. The context and the two ints
	 * are not used.
	 */
	public static void download(String url, final ImageView view, Context context, int option1, int option2) {
		try {
			InputStream is = new URL(url).openConnection().getInputStream();
			final Bitmap bitmap;
			try {
				// decodeStream returns null for data it can't decode; then nothing is posted.
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			if (bitmap != null) {
				// The view may only be touched on the main thread, so the bitmap is posted to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, including a malformed or empty url, is only logged; the caller gets no
			// signal.
			Log.e(TAG, "download failed: " + url, e);
		}
	}
}
