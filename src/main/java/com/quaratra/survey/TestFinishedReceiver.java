/*
 * Posts a notification when a broadcast arrives, filling the message from the
 * notification_message_format string and the "subjectName" extra, under the app name as title.
 * Tapping it opens SplashActivity, and a static counter gives each notification its own id, so new
 * ones do not replace earlier ones.
 */
package com.quaratra.survey;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TestFinishedReceiver extends BroadcastReceiver
{
	/**
	 * The counter exists only in memory and starts again at 0 whenever the process restarts.
	 */
	private static int requestId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String subjectName = intent.getStringExtra("subjectName");

		int notificationType = intent.getIntExtra("notificationType", 0);

		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);

		String title = context.getString( R.string.app_name );
		String message = "";
		
		if ( notificationType == LocalNotificationManager.NOTIFICATION_TYPE_TEST_WARNING )
		{
			message = context.getString( R.string.notification_message_format, subjectName );
		}
		else
		{
			message = context.getString( R.string.notification_message_format, subjectName );
		}

		Intent resultsIntent = new Intent(context, SplashActivity.class);
		// The request code and the flags are both 0, and the intent targets the app's startup
		// screen.
		PendingIntent contentIntent = PendingIntent.getActivity( context, 0, resultsIntent, 0 );

		Notification notification = new Notification( R.drawable.app_icon, message, System.currentTimeMillis() );
		// DEFAULT_ALL adds the default sound, vibration and lights, and FLAG_AUTO_CANCEL removes
		// the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo( context, title, message, contentIntent );

		// Post-increment: the first notification gets id 0, the next gets 1, and so on.
		manager.notify( requestId++, notification );
	}
}
