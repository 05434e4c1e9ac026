// Stand-in for the legacy Facebook SDK's Facebook: keeps the access token the app gives it, but
// nobody can sign in here. authorize ends, on the main looper, in the listener's onCancel, and
// there is no Facebook app to extend a token.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private String mAccessToken;
	private long mAccessExpires;

	/**
	 * The app id is ignored, even null, which the SDK's constructor rejects with
	 * IllegalArgumentException.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
		return false;
	}

	public void authorize(Activity activity, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onCancel();
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
