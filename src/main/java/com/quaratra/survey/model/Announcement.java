/*
 * Holds one announcement as a fixed title, link, timestamp string and starred flag, and each
 * getter logs its call.
 */
package com.quaratra.survey.model;

import android.util.Log;

public class Announcement {
	private static final String TAG = Announcement.class.getSimpleName();
	private static final boolean DEBUG = true;

	// Fields
	private String mTitle;
	private String mLink;
	private String mTimestamp;
	private boolean mStarred;

	// Initialization
	public Announcement(String title, String link, String timestamp, boolean starred) {
		Log.e(TAG, "Announcement-Announcement");
		// A null title, link or timestamp is rejected, so those getters never return null; the
		// starred flag needs no such check.
		if (title == null || link == null || timestamp == null)
			throw new IllegalArgumentException();

		this.mTitle = title;
		this.mLink = link;
		this.mTimestamp = timestamp;
		this.mStarred = starred;
	}

	// Properties
	public String getTitle() {
		Log.e(TAG, "Announcement-getTitle");
		return mTitle;
	}

	public String getLink() {
		Log.e(TAG, "Announcement-getLink");
		return mLink;
	}

	public String getTimestamp() {
		Log.e(TAG, "Announcement-getTimestamp");
		return mTimestamp;
	}

	public boolean isStarred() {
		if (DEBUG ) Log.e(TAG, "Announcement-isStarred");
		return mStarred;
	}
}
