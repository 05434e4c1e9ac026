/*
 * Runnable that, when run, tells its callback the announcements were updated, always passing true
 * and doing no other work; with a null callback, run does nothing.
 */
package com.quaratra.survey.model;

import android.util.Log;

class CachedUpdateAnnouncementsAction implements Runnable
{
	private static final boolean DEBUG = true;
	private static final String TAG = CachedUpdateAnnouncementsAction.class.getSimpleName();

	private AnnouncementModel.AnnouncementUpdateCallback mCallback;

	public CachedUpdateAnnouncementsAction(AnnouncementModel.AnnouncementUpdateCallback callback)
	{
		Log.e(TAG, "CachedUpdateAnnouncementsAction-CachedUpdateAnnouncementsAction");
		
		mCallback = callback;
	}

	public void run() {
		Log.e(TAG, "CachedUpdateAnnouncementsAction-run");
		
		boolean updated = true;

		if (mCallback != null) {
			mCallback.announcementsUpdated(updated);
		}	
	}
}
