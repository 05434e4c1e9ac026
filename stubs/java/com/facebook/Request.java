// Stand-in for the Facebook SDK's Graph Request: nobody is signed in, so each request ends, on
// the main looper, in its callback with no result and a Response whose getError() is set.
package com.facebook;

import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final GraphUserCallback mUserCallback;
	private final GraphUserListCallback mUserListCallback;
	private Bundle mParameters = new Bundle();

	private Request(GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
		mUserCallback = userCallback;
		mUserListCallback = userListCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(null, callback);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		newMeRequest(session, callback).executeAsync();
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Unlike the SDK, nothing is sent. This always posts an error response to the main looper.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Response response = new Response(new FacebookRequestError("No open session for the request " + mParameters));
				if (mUserCallback != null)
					mUserCallback.onCompleted(null, response);
				else
					mUserListCallback.onCompleted(null, response);
			}
		});
	}
}
