/*
 * Schedules a one-shot wake-up alarm that broadcasts to TestFinishedReceiver with the subject name
 * and notification type as extras. createGCMNotification passes its int argument unchanged as the
 * millisecond delay, so a value of 0 makes the alarm fire about 5 ms after the current time.
 */
package com.quaratra.survey;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocalNotificationManager {
	private static final String TAG = "LocalNotificationManager";
	private static final boolean DEBUG = true;

	private static final int warningRemainingHours = 1;
	private static final int millisecondsPerHour = 1000 * 60 * 60;
	public static final int NOTIFICATION_TYPE_TEST_FINISHED = 0;
	public static final int NOTIFICATION_TYPE_TEST_WARNING = 1;
	public static final String NOTIFICATION_TYPE_KEY = "notificationType";
	public static final String QUESTION_SUBJECT_KEY = "subjectName";

	private static final int notificationExtraTime = 1000 * 15;

	/**
	 * Incremented for each PendingIntent, so every broadcast is distinct and does not replace an
	 * earlier alarm. It starts again at 0 in each new process.
	 */
	private static int requestId = 0;

	/**
	 * create local notification when test expires.
	 */
	private static void createGCMNotificationWithMilliseconds(final Context context, final String q_subject, final long timeRemainingMilliSeconds) {
		if (DEBUG) {
			Log.e(TAG, "createGCMNotificationWithMilliseconds");
		}
		
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		final AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Delay plus 5 ms from now; for example, 0 gives now + 5.
		final long testFinishedTimeInMillisceonds = System.currentTimeMillis() + timeRemainingMilliSeconds + 5;
		final long testWarningTimeInMilliseconds = testFinishedTimeInMillisceonds - (millisecondsPerHour * warningRemainingHours);

		// Holds for any non-negative delay, because the current time is positive.
		if (testFinishedTimeInMillisceonds > 0) {
			am.set(AlarmManager.RTC_WAKEUP, testFinishedTimeInMillisceonds, createPendingIntent(context, q_subject, NOTIFICATION_TYPE_TEST_FINISHED));
		}
	}

	/**
	 * create gcm notification
	 */
	public static void createGCMNotification(final Context context, final String subjectName, final int testLengthHours) {
		if (DEBUG) Log.e(TAG, "createGCMNotification");
		createGCMNotificationWithMilliseconds(context, subjectName, testLengthHours);
	}

	private static PendingIntent createPendingIntent(final Context context, final String q_subject, final int notificationType) {
		if (DEBUG) Log.e(TAG, "createPendingIntent");
		
		final Intent intent = new Intent(context.getApplicationContext(), TestFinishedReceiver.class);
		intent.putExtra(QUESTION_SUBJECT_KEY, q_subject);
		intent.putExtra(NOTIFICATION_TYPE_KEY, notificationType);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		return PendingIntent.getBroadcast(context.getApplicationContext(), requestId++, intent, PendingIntent.FLAG_ONE_SHOT);
	}


}
