/*
 * Holds announcements in the order they were added, a second list of the starred ones, a revision
 * number and a last update time. The add and remove methods keep the starred list matched to the
 * full list. The getters return the live lists, so any changes made through them skip that
 * matching.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

class AnnouncementSet
{
	private static final boolean DEBUG = true;
	private static final String TAG = AnnouncementSet.class.getSimpleName();

	private ArrayList<Announcement> mAnnouncements;
	/**
	 * An announcement is added here only if isStarred() was true at the time it was added.
	 */
	private ArrayList<Announcement> mStarred;
	private long mAnnouncementRevision;
	private Date mLastAnnouncementUpdate;

	public AnnouncementSet()
	{
		Log.i(TAG, "-AnnouncementSet()");
		
		mAnnouncements = new ArrayList<Announcement>();
		mStarred = new ArrayList<Announcement>();
		mAnnouncementRevision = 0;
		mLastAnnouncementUpdate = null;
	}

	public ArrayList<Announcement> getAllAnnouncements()
	{
		Log.i(TAG, "-getAllAnnouncements");
		
		return mAnnouncements;
	}

	public ArrayList<Announcement> getStarredAnnouncements()
	{
		Log.i(TAG, "-getStarredAnnouncements");
		
		return mStarred;
	}

	public void addAnnouncement(Announcement announcement)
	{
		Log.i(TAG, "-addAnnouncement");
		
		if (announcement == null) {
			throw new IllegalArgumentException();
		}

		mAnnouncements.add(announcement);
		
		if (announcement.isStarred()) {
			mStarred.add(announcement);
		}
	}

	public void removeAnnouncement(Announcement announcement)
	{
		Log.i(TAG, "-removeAnnouncement");
		
		if (announcement == null) {
			throw new IllegalArgumentException();
		}

		mAnnouncements.remove(announcement);
		// Each list drops its first equal element; an announcement that is not present leaves that
		// list unchanged.
		mStarred.remove(announcement);
	}

	public void removeAnnouncementAtIndex(int index)
	{
		Log.i(TAG, "-removeAnnouncementAtIndex");
		
		// Bounds are checked against the full list; a bad index throws IllegalArgumentException
		// rather than IndexOutOfBoundsException.
		if (index < 0 || index >= getAllAnnouncements().size()) {
			throw new IllegalArgumentException();
		}

		Announcement announcement = mAnnouncements.get(index);
		mAnnouncements.remove(index);
		if (announcement.isStarred()) mStarred.remove(announcement);
	}

	public void removeAllAnnouncements()
	{
		Log.i(TAG, "-removeAllAnnouncements");
		
		mAnnouncements.clear();
		// Only the lists are emptied; the revision and the update time keep their values.
		mStarred.clear();
	}

	public long getAnnouncementRevision()
	{
		Log.i(TAG, "-getAnnouncementRevision");
		
		return mAnnouncementRevision;
	}

	public void setAnnouncementRevision(long announcementRevision)
	{
		Log.i(TAG, "-setAnnouncementRevision");
		
		mAnnouncementRevision = announcementRevision;
	}

	public Date getLastUpdateTime()
	{
		Log.i(TAG, "-getLastUpdateTime");
		
		return mLastAnnouncementUpdate;
	}

	public void setLastUpdateTime(Date updateTime)
	{
		Log.i(TAG, "-setLastUpdateTime");
		
		mLastAnnouncementUpdate = updateTime;
	}

	public void setLastUpdateTimeToNow()
	{
		Log.i(TAG, "-setLastUpdateTimeToNow");
		
		mLastAnnouncementUpdate = new Date();
	}
}
