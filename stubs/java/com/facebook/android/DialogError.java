// Stand-in for the legacy Facebook SDK's DialogError: a login dialog failure (never raised here).
package com.facebook.android;

/**
 * Unlike the SDK's DialogError, it carries no message, error code or failing URL.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
