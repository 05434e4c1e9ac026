// Stand-in for the GCM client library's GCMBroadcastReceiver: hands the RECEIVE and REGISTRATION
// intents it gets on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	/**
	 * No wake lock is held, unlike the library's receiver.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.toIntentService(context, intent));
	}
}
