package com.quaratra.survey.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON request strings for the announcement service and parses its replies.
 */
class AnnouncementModelNetSerialization {
	private static final boolean DEBUG = true;
	private static final String TAG = AnnouncementModelNetSerialization.class.getSimpleName();
	
	private static final String requestTypeKey = "type";

	private static final String allAnnouncementsRequestType = "announcements";
	private static final String announcementRevisionRequestType = "announcement_meta";
	
	private static final String languageCodeKey = "lang";

	private static final String announcementRevisionKey = "announcement_revision";
	private static final String announcementsKey = "announcements";
	private static final String announcementTitleKey = "title";
	private static final String announcementTimestampKey = "timestamp";
	private static final String announcementLinkKey = "link";
	private static final String announcementStarredKey = "starred";
	
	private static final int millisecondsPerSecond = 1000;
	
	/*  Announcement meta information  */
	
	/** Gets a string with the server request for revision meta information. */
	public static String getAnnouncementRevisionString()
	{
		Log.i(TAG, "-getAnnouncementRevisionString");
		
		// Stays empty if building the JSON fails, so callers get "" rather than null.
		String requestString = "";

		try {
			JSONObject topLevelObject = new JSONObject();
			// The request carries only its type key, for example {"type":"announcement_meta"}.
			topLevelObject.put(requestTypeKey, announcementRevisionRequestType);
			
			requestString = topLevelObject.toString();
		} catch(JSONException e) {

		}
		
		return requestString;
	}

	/*  All announcement request methods.  */
	
	/** Gets a string with the server request for all announcements.
	 *  Throws an IllegalArgumentException if languageCode is null. */
	public static String getAllAnnouncementsStringWithLanguage(String languageCode)
	{
		Log.i(TAG, "-getAllAnnouncementsStringWithLanguage");
		
		if (languageCode == null) {
			throw new IllegalArgumentException();
		}
		
		String requestString = "";

		try {
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, allAnnouncementsRequestType);
			// For example, "en" produces {"type":"announcements","lang":"en"}, though key order in
			// the string is not guaranteed.
			topLevelObject.put(languageCodeKey, languageCode);

			requestString = topLevelObject.toString();
		} catch(JSONException e) {

		}
		
		return requestString;
	}
	
	/*  Methods to parse server request for announcement information*/

	/**  Gets the announcement revision from the server's response string.
	 *   Throws an IllegalArgumentException if serverResponse is null.  */
	public static long announcementRevisionFromResponse(String serverResponse)
	{
		Log.i(TAG, "-announcementRevisionFromResponse");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		// Zero is returned when the response is not JSON or lacks the revision key, so callers
		// cannot tell a failure from a real revision of 0.
		long revision = 0;
		
		try {
			JSONObject announcementsJson = new JSONObject(serverResponse);
			
			revision = announcementsJson.getLong(announcementRevisionKey);

		} catch (JSONException e) {
			
		}
		
		return revision;
	}

	/** Gets the announcement array from the server's response string.
	 *  Throws an IllegalArgumentException if serverResponse or announcements is null.
	 *  If an announcement does not have all parts, that announcement is not added.  */
	public static void fillAnnouncementsFromResponse(String serverResponse, AnnouncementSet announcements)
	{
		Log.i(TAG, "-fillAnnouncementsFromResponse");
		
		if (serverResponse == null || announcements == null) {
			throw new IllegalArgumentException();
		}

		try {	
			// The set is cleared before parsing, so an unparseable response leaves it empty rather
			// than unchanged.
			announcements.removeAllAnnouncements();
			
			JSONObject announcementsJson = new JSONObject(serverResponse);

			long announcementRevision = announcementsJson.getLong(announcementRevisionKey);

			// A missing revision or array aborts the parse before any item is added and the
			// revision is not updated.
			JSONArray jsonArray = announcementsJson.getJSONArray(announcementsKey);

			for (int i = 0; i < jsonArray.length(); i++) {
				// Each item is parsed on its own, so one incomplete entry is skipped without
				// dropping the rest.
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					String title = jsonObject.getString(announcementTitleKey);
					String link = jsonObject.getString(announcementLinkKey);
					String timestamp = jsonObject.getString(announcementTimestampKey);
					boolean starred = jsonObject.getBoolean(announcementStarredKey);

					Announcement announcement = new Announcement(title, link, timestamp, starred);
					
					announcements.addAnnouncement(announcement);
				} catch (JSONException e) {
					
				}
			}

			// The revision is set only after all items parse, and only when the top-level fields
			// were found.
			announcements.setAnnouncementRevision(announcementRevision);

		} catch (JSONException e) {
			
		}
	}

}
