// Stand-in for the GCM client library's GCMRegistrar. There is no GCM server here: register
// makes a registration id itself, keeps it in SharedPreferences and hands a REGISTRATION intent
// to the app's <package>.GCMIntentService; unregister clears the id and hands the service an
// "unregistered" REGISTRATION intent carrying the old id. The device and manifest checks pass.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, the id survives an app version change.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Sender ids are ignored.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		context.startService(toIntentService(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", registrationId)));
	}

	public static void unregister(Context context) {
		String registrationId = getRegistrationId(context);
		getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
		context.startService(toIntentService(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", registrationId)));
	}

	static Intent toIntentService(Context context, Intent intent) {
		return intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
