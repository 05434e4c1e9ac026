// Stand-in for the legacy Facebook SDK's AsyncFacebookRunner: nobody is signed in, so a Graph
// request ends in the listener's onFacebookError, and logout clears the token and completes.
// Both answer on the main looper.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Unlike the SDK, no call is made. The listener always gets onFacebookError.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFacebookError(new FacebookError("Not signed in, no answer for " + graphPath), null);
			}
		});
	}

	public void logout(Context context, final RequestListener listener) {
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete("true", null);
			}
		});
	}
}
