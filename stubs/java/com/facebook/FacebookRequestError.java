// Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph request ends in here.
package com.facebook;

public class FacebookRequestError {
	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + mErrorMessage + "}";
	}
}
