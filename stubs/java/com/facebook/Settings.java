// Stand-in for the Facebook SDK's Settings: there is no Facebook service here, so the install
// report goes nowhere.
package com.facebook;

import android.content.Context;

public final class Settings {
	private Settings() {}

	/**
	 * Sends nothing, unlike the SDK.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
