/*
 * Checks that a login which cannot reach any server ends on the loading error screen with the
 * login error text.
 */
package com.quaratra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void unreachableServerEndsOnLoadingError() throws Exception {
		// Binding port 0 picks a free local port, and closing it leaves that port with no
		// listener, so every plain-http request sent through the proxy set below is refused at
		// once.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		System.setProperty("http.nonProxyHosts", "");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity login = AppDriver.follow();
		assertEquals(FBLoginProcessActivity.class, login.getClass());
		Activity error = AppDriver.follow();
		assertEquals(LoadingErrorActivity.class, error.getClass());
		assertTrue(AppDriver.dialogTexts().contains(error.getString(R.string.login_error_content)));
	}
}
