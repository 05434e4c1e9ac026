// Stand-in for the Facebook SDK's Response: every Graph request here ends in an error, so a
// response carries the error and no graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	/**
	 * Always null, even where the SDK would carry a result.
	 */
	public GraphObject getGraphObject() {
		return null;
	}

	@Override
	public String toString() {
		return "{Response: error: " + mError + "}";
	}
}
