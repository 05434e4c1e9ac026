// Stand-in for the Facebook SDK's SessionState: nobody is ever signed in, so the only state a
// session reaches is a failed login.
package com.facebook;

public enum SessionState {
	CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return false;
	}
}
