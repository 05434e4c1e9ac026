/*
 * Logs an error-level message tagged DeviceBootReceiver for each broadcast it receives, and does
 * nothing else with the intent.
 */
package com.quaratra.survey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceBootReceiver extends BroadcastReceiver {
	// Constants
	private static final String TAG = "DeviceBootReceiver";
	private static final boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG) Log.e(TAG, "onReceive");
	}
}
