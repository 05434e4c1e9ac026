/*
 * Holds the app's announcements in one shared AnnouncementSet, which is loaded from disk through
 * AnnouncementModelIo when the single instance is created. updateAnnouncements chooses a server
 * action or a cached action by the age of the last update and runs it on a new thread, passing it
 * the AnnouncementUpdateCallback. The removal methods change the in-memory set.
 * saveAnnouncementsToDisk writes the update time and then the set back.
 */
package com.quaratra.survey.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class AnnouncementModel {
	private static final String TAG = AnnouncementModel.class.getSimpleName();
	private static final boolean DEBUG = true;

	// MARK: Callback interfaces
	public interface AnnouncementUpdateCallback {
		void announcementsUpdated(boolean success);
	}

	// MARK: Singleton
	private static AnnouncementModel pSingleton;
	/**
	 * Set together with the singleton on the first initialization and not changed afterwards;
	 * package-visible.
	 */
	static Context pApp;
	static File pCacheDir;

	/**
	 * Only the first call with a non-null context takes effect. A null context throws even when
	 * the instance already exists.
	 */
	public static void initializeAnnouncementModel(Context context) {
		if (DEBUG ) Log.i(TAG, "-initializeAnnouncementModel");
		if (context == null) {
			throw new IllegalArgumentException();
		}
		if (pSingleton == null) {
			pApp = context.getApplicationContext();
			pCacheDir = context.getCacheDir();
			pSingleton = new AnnouncementModel();
		}
	}

	/**
	 * A null context is accepted once the instance exists. Before that, it throws through
	 * initializeAnnouncementModel.
	 */
	public static AnnouncementModel getSharedInstance(Context context) {
		if (DEBUG ) Log.i(TAG, "-getSharedInstance");
		if (pSingleton == null) {
			initializeAnnouncementModel(context);
		}
		return pSingleton;
	}

	private AnnouncementModel() {
		Log.i(TAG, "-AnnouncementModel");
		// The set must exist before the two reads, because they fill it in place.
		mAnnouncements = new AnnouncementSet();
		readLastUpdateTime();
		readAnnouncements();
	}

	private AnnouncementSet mAnnouncements;

	public void updateAnnouncements(boolean forceServerUpdate, final AnnouncementUpdateCallback callback) {
		Log.i(TAG, "-updateAnnouncements");
		Log.d(TAG, "mAnnouncements.getLastUpdateTime():" + mAnnouncements.getLastUpdateTime());
		
		Runnable updateFunction;
		// Decide whether to update from server or local cache
		if (forceServerUpdate || mAnnouncements.getLastUpdateTime() == null) {			
			// server
			updateFunction = new ServerGetAnnouncementsAction(mAnnouncements, callback);
		} else {
			// server if the last update is 20 hours old or more, local cache otherwise
			Date now = new Date();		
			// Age in milliseconds. For example, a last update at 1,000 with now at 61,000 gives
			// 60,000, which goes to the server only if it is at least the timeout.
			long timeSinceLastUpdate = now.getTime() - mAnnouncements.getLastUpdateTime().getTime();
			Log.d(TAG, "timeSinceLastUpdate:" + String.valueOf(timeSinceLastUpdate));
			if (timeSinceLastUpdate >= ServerConfiguration.ANNOUNCEMENT_CACHE_TIMEOUT) {
				updateFunction = new ServerGetAnnouncementsAction(mAnnouncements, callback);
			} else {
				updateFunction = new CachedUpdateAnnouncementsAction(callback);
			}
		}
		// Runs the chosen action off the calling thread. The method returns before the update
		// finishes, and reporting the outcome is left to the action that received the callback.
		Thread updateThread = new Thread(updateFunction);
		updateThread.start();
	}

	public ArrayList<Announcement> getAllAnnouncements() {
		Log.i(TAG, "-getAllAnnouncements");
		return mAnnouncements.getAllAnnouncements();
	}

	public ArrayList<Announcement> getStarredAnnouncements() {
		Log.i(TAG, "-getStarredAnnouncements");
		return mAnnouncements.getStarredAnnouncements();
	}

	public void removeAnnouncement(Announcement announcement) {
		Log.i(TAG, "-removeAnnouncement");
		if (announcement == null) {
			throw new IllegalArgumentException();
		}
		mAnnouncements.removeAnnouncement(announcement);
	}

	public void removeAnnouncementAtIndex(int index) {
		Log.i(TAG, "-removeAnnouncementAtIndex");
		// With three announcements, indexes 0 to 2 pass, while 3 or -1 throw.
		if (index < 0 || index >= getAllAnnouncements().size()) {
			throw new IllegalArgumentException();
		}
		mAnnouncements.removeAnnouncementAtIndex(index);
	}

	public void removeAllAnnouncements() {
		Log.i(TAG, "-removeAllAnnouncements");
		mAnnouncements.removeAllAnnouncements();
	}

	private void readLastUpdateTime() {
		Log.i(TAG, "-readLastUpdateTime");
		mAnnouncements.setLastUpdateTime(AnnouncementModelIo.readLastUpdateTime());
	}

	private void readAnnouncements() {
		if (DEBUG ) Log.i(TAG, "-readAnnouncements");
		AnnouncementModelIo.readAnnouncements(mAnnouncements);
	}

	/**
	 * Package-private. Removals change only memory until this method runs.
	 */
	void saveAnnouncementsToDisk() {
		if (DEBUG ) Log.i(TAG, "-saveAnnouncementsToDisk");
		saveLastUpdateTime();
		saveAnnouncements();
	}

	private void saveLastUpdateTime() {
		if (DEBUG ) Log.i(TAG, "-saveLastUpdateTime");
		AnnouncementModelIo.saveLastUpdateTime(mAnnouncements.getLastUpdateTime());
	}

	private void saveAnnouncements() {
		if (DEBUG ) Log.i(TAG, "-saveAnnouncements");
		AnnouncementModelIo.saveAnnouncements(mAnnouncements);
	}
}
