// Stand-in for the legacy Facebook SDK's FacebookError: the error a Graph call ends in here.
package com.facebook.android;

/**
 * Unlike the SDK's, it has no error type or error code.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
