// Stand-in for the Facebook SDK's Session: nobody is ever signed in. There is no active session,
// and opening one ends, on the main looper, in the callback with a session whose login failed.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private final SessionState mState = SessionState.CLOSED_LOGIN_FAILED;

	private Session() {}

	/**
	 * Always null here, unlike the SDK, which returns the session last made active.
	 */
	public static Session getActiveSession() {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.mState, new Exception("No Facebook sign-in is available"));
			}
		});
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return null;
	}

	public void closeAndClearTokenInformation() {
	}
}
