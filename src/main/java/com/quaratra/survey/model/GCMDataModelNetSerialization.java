/*
 * Builds the JSON request that sends a GCM registration id and user serial to the server, and
 * reads the "error" field from the server's reply.
 */
package com.quaratra.survey.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMDataModelNetSerialization {
	private static final boolean DEBUG = true;
	private static final String TAG = GCMDataModelNetSerialization.class.getSimpleName();
	
	private static final String typeKey = "type";
	private static final String gcmKey = "gcm";
	private static final String srlKey = "gcm_user_srl";
	private static final String serverResponseKey = "error";
	
	public static String getStringtoServerResponse(String serverResponse) {
		Log.i(TAG, "-getStringArraytoServerResponse");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}
		
		String error = null;
		
		try {
			JSONObject responseJson = new JSONObject(serverResponse);
			// Unlike optString, getString throws when "error" is absent, so a missing key and
			// invalid JSON both make the method return null.
			error = responseJson.getString(serverResponseKey);
		} catch (JSONException e) {
			
		}
		
		return error;
	}
	
	public static String stringFromGCMIdAndSrl(String gcm, String srl) {
		Log.i(TAG, "-stringFromGCMIdAndUuid");
		
		if (gcm == null) {
			throw new IllegalArgumentException();
		}
		
		// Stays null if a put fails, whereas the other request builders return "" in that case.
		String sendGCM = null;
		try {
			JSONObject gcmObject = new JSONObject();
			gcmObject.put(gcmKey, gcm);
			gcmObject.put(typeKey, "GCM");
			// A null srl is accepted; put with a null value removes the key, so "gcm_user_srl" is
			// then left out.
			gcmObject.put(srlKey, srl);
			
			sendGCM = gcmObject.toString();
		} catch (JSONException e) {

		}
		
		return sendGCM;
	}

}
