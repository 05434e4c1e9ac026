/*
 * Builds the JSON payment request sent to the server and reads the error and coin fields from the
 * server's reply.
 */
package com.quaratra.survey.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingModelNetSerialization {
	private static final boolean DEBUG = true;
	private static final String TAG = BillingModelNetSerialization.class.getSimpleName();

	private static final String typeKey = "type";
	
	private static final String billingTypeKey = "Payment";
	
	private static final String billingLocationTypeKey = "location";
	private static final String billingUserSrlTypeKey = "payment_user_srl";
	private static final String billingProductNameTypeKey = "product_name";
	private static final String billingDeviceTypeKey = "device";
	
	public static String[] getBillingRequestFromServerResponse(String serverResponse)
	{
		Log.e(TAG, "getTestAnswersFromServerResponse");

		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		// Slot 0 holds "error" and slot 1 holds "coin"; optString fills a missing key with "", so
		// the array is null only when the reply is not valid JSON.
		String results[] = new String[2];
		
		try {
			JSONObject topLevelObject = new JSONObject(serverResponse);
			
			results[0] = topLevelObject.optString("error");
			results[1] = topLevelObject.optString("coin");
			
		} catch (JSONException e) {
			results = null;
		}
		
		return results;
	}
	
	public static String billingRequestStringFromSrlAndProductNameAndLocation(String loginType, String srl, String productName) {
		Log.e(TAG, "billingRequestStringFromSrlAndProductNameAndLocation");
		
		if (loginType == null || srl == null || productName == null) {
			throw new IllegalArgumentException();
		}
		
		String requestString = "";
		
		try {
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(typeKey, billingTypeKey);
			// The loginType argument is sent under the "location" key.
			topLevelObject.put(billingLocationTypeKey, loginType);
			topLevelObject.put(billingUserSrlTypeKey, srl);
			topLevelObject.put(billingProductNameTypeKey, productName);
			// The device field is always the fixed string "android".
			topLevelObject.put(billingDeviceTypeKey, "android");
			
			requestString = topLevelObject.toString();
		} catch(JSONException e) {

		}
		
		return requestString;
	}

}
