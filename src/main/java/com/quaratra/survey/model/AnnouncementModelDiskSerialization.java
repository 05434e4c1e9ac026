/*
 * Converts an AnnouncementSet to and from the JSON text laid out in the comment below, for storing
 * announcements on disk. fillAnnouncements parses the text into an existing set.
 * stringFromAnnouncements builds the same structure from a set. Both use the shared key constants,
 * so the output of one can be read back by the other.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
	{
	"announcement_revision": <long>,
	"announcements": [
	  {
	  "title": <string>,
	  "link": <string>,
	  "timestamp": <string>,
	  "starred": <boolean>
	  } 
	 ]
	}	
 */

class AnnouncementModelDiskSerialization {
	private static final String TAG = AnnouncementModelDiskSerialization.class
			.getSimpleName();
	private static final boolean DEBUG = true;

	private static final String announcementRevisionKey = "announcement_revision";
	private static final String announcementsKey = "announcements";
	private static final String announcementTitleKey = "title";
	private static final String announcementLinkKey = "link";
	private static final String announcementTimestampKey = "timestamp";
	private static final String announcementStarredKey = "starred";

	/**
	 * Adds the parsed entries to the given set without clearing it first, so calling it on a
	 * non-empty set appends.
	 */
	public static void fillAnnouncements(String data, AnnouncementSet announcements) {
		Log.i(TAG, "AnnouncementModelDiskSerialization-fillAnnouncements");
		if (data == null || announcements == null) {
			throw new IllegalArgumentException();
		}

		try {
			// Text that is not a JSON object leaves the set untouched.
			JSONObject topLevelObject = new JSONObject(data);

			// Read and applied before the array, so text with a valid revision but no
			// "announcements" array still updates the revision and adds nothing.
			long announcementRevision = topLevelObject
					.getLong(announcementRevisionKey);
			announcements.setAnnouncementRevision(announcementRevision);

			JSONArray announcementsJsonArray = topLevelObject.getJSONArray(announcementsKey);

			for (int i = 0; i < announcementsJsonArray.length(); i++) {
				// A bad entry, such as one missing "starred", is skipped on its own, and the other
				// entries in the array are still added.
				try { // ignore invalid data
					JSONObject announcementJson = announcementsJsonArray.getJSONObject(i);
					String title = announcementJson.getString(announcementTitleKey);
					String link = announcementJson.getString(announcementLinkKey);
					String timestamp = announcementJson.getString(announcementTimestampKey);
					boolean starred = announcementJson.getBoolean(announcementStarredKey);
					if (DEBUG ) {
						Log.d(TAG, "announcementJson.getString(announcementTitleKey):"
								+ announcementJson.getString(announcementTitleKey));
						Log.d(TAG, "announcementJson.getString(announcementLinkKey):"
								+ announcementJson.getString(announcementLinkKey));
						Log.d(TAG, "announcementJson.getBoolean(announcementStarredKey):"
								+ announcementJson.getBoolean(announcementStarredKey));
					}

					Announcement announcement = new Announcement(title, link, timestamp, starred);
					announcements.addAnnouncement(announcement);
				} catch (JSONException e) {
					// ignore invalid data
				}
			}
		} catch (JSONException e) {
			// ignore invalid data
		}
	}

	/**
	 * Writes every announcement in list order. A JSONException yields the empty string, so callers
	 * get "" instead of partial JSON.
	 */
	public static String stringFromAnnouncements(AnnouncementSet announcements) {
		Log.i(TAG, "AnnouncementModelDiskSerialization-stringFromAnnouncements");
		if (announcements == null) {
			throw new IllegalArgumentException();
		}

		String data = "";

		try {
			JSONObject topLevelObject = new JSONObject();

			// The revision is written as read from the set, so a save and reload keeps it
			// unchanged.
			topLevelObject.put(announcementRevisionKey, announcements.getAnnouncementRevision());

			JSONArray announcementsJsonArray = new JSONArray();
			ArrayList<Announcement> announcementList = announcements.getAllAnnouncements();
			for (int i = 0; i < announcementList.size(); i++) {
				Announcement announcement = announcementList.get(i);

				JSONObject announcementJson = new JSONObject();
				announcementJson.put(announcementTitleKey, announcement.getTitle());
				announcementJson.put(announcementLinkKey, announcement.getLink());
				announcementJson.put(announcementTimestampKey, announcement.getTimestamp());
				announcementJson.put(announcementStarredKey, announcement.isStarred());
				if (DEBUG ) Log.d(TAG, "announcement.getLink():" + announcement.getLink());
				if (DEBUG ) Log.d(TAG, "announcement.getTimestamp().getTime():"
						+ announcement.getTimestamp());
				if (DEBUG ) Log.d(TAG, "announcement.isStarred():" + announcement.isStarred());
				announcementsJsonArray.put(announcementJson);
			}
			topLevelObject.put(announcementsKey, announcementsJsonArray);

			// stringification
			data = topLevelObject.toString();
		} catch (JSONException e) {
			// ignore invalid data
		}

		return data;
	}
}
