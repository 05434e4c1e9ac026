/*
 * Builds the JSON request strings for the Kakao friend features (sending a test to a friend,
 * fetching received messages, deleting one, registering app friends, withdrawal and feedback) and
 * reads the server's replies. Each builder rejects a null required argument with
 * IllegalArgumentException, fills a fresh JSONObject and returns its toString(), or null if a
 * JSONException occurs; all but the friends-list builder include a "type" key naming the action.
 * Most reply readers parse the response and return its "error" field as text, while the receive
 * reader turns the "receive" array into ReceiveModel items. The class keeps no state, and
 * getAppVersion supplies the version name for the feedback request.
 */
package com.quaratra.survey.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoDataModelNetSerialization {
	private static final String TAG = "KakaoDataModelNetSerialization";
	/**
	 * While true, every method here logs its entry at info level under TAG.
	 */
	private static final boolean DEBUG = true;

	
	/**
	 * Request key whose value selects the server action; the values used are sendTest,
	 * receiveTest, receiveDelete, Secession and contactUs.
	 */
	private static final String typeKey = "type";
	
	private static final String typeSendKey = "sendTest";
	
	private static final String typeReceiveKey = "receiveTest";
	
	private static final String typeDeleteKey = "receiveDelete";
	
	private static final String typeReceiveKakaoIdKey = "receive_kakao_id";

	
	private static final String sendTestIdKey = "send_test_id";
	
	private static final String sendKakaoIdKey = "send_kakao_id";

	
	
	/**
	 * In the send request this key holds one friend id string, not an array.
	 */
	private static final String sendFriendKakaoIdKey = "friend_kakao_ids";
	
	private static final String kakaoIdsKey = "kakao_ids";

	private static final String deleteKakaoIdsKey = "delete_kakao_id";
	
	private static final String deleteSendKakaoIdsKey = "delete_send_kakao_id";
	
	
	
	// receive data Jsom Key
	
	private static final String receiveKey = "receive";

	/**
	 * Same string as sendKakaoIdKey, so reply items name the sender with the key that the send
	 * request uses for the user.
	 */
	private static final String receiveKakaoIdKey = "send_kakao_id";

	private static final String receiveDateKey = "send_date";

	private static final String receiveUrlKey = "send_url";

	private static final String receiveCheckedKey = "checked";

	private static final String receiveErrorKey = "error";
	
	private static final String receiveSendTestIdKey = "send_test_id";
	
	private static final String deleteTestIdKey = "delete_test_id";
	
	/**
	 * Key of each element in the kakao_ids array built by stringFromKakaoAppFriendsId.
	 */
	private static final String kakaoIdIndexKey = "kakao_Index";
		
	/**
	 * The field that every string-returning reply reader extracts.
	 */
	private static final String errorKey = "error";
	
	
	/**
	 * Returns the reply's "error" value as text; getString converts a number to text, so
	 * {"error":0} gives "0". Returns null when the reply is not a JSON object, or when "error" is
	 * missing or null.
	 */
	public static String getResultStringOfReceiveToKakaoFriendMessage(
			String serverResponse) {

		if (DEBUG)
			Log.i(TAG, "-getResultStringOfReceiveToKakaoFriendMessage");

		if (serverResponse == null) {
			throw new IllegalArgumentException();

		}
		
		String stringData = null;
	
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			stringData = jsonObject.getString(errorKey);
			
		} catch (JSONException jsonO) {
		
			stringData = null;

		}

		return stringData;

	}

	
	
	/*************************************************************************
	 * 
	 * 
	 * Receive Setting Button Touch Event Start ProtocolData get Kakao Friend Message
	 * 
	 * @param kakaoId: Logined KakaoId
	 * 
	 * */
	
	public static String stringFromKakaoId(
			String kakaoId) {
		
		// Builds the fetch-received-messages request, e.g. kakaoId "42" gives
		// {"type":"receiveTest","receive_kakao_id":"42"}. Only null is rejected, so an empty id is
		// sent as is.
		if (DEBUG)
			Log.i(TAG, "-stringFromKakaoId");
		
		if (kakaoId == null) {
			throw new IllegalArgumentException();
		}
		
		String stringReturn = null;
		
		try {
			
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put(typeKey, typeReceiveKey);
			
			jsonObject.put(typeReceiveKakaoIdKey, kakaoId);
			
			
			stringReturn = jsonObject.toString();
			
		} catch (JSONException jsonO) {
			stringReturn = null;
		}

		
		return stringReturn;
		
	}
	
	
	/**
	 * Reads the reply to a send request the same way as
	 * getResultStringOfReceiveToKakaoFriendMessage: the "error" value as text, or null if the
	 * reply cannot be parsed or lacks that field.
	 */
	public static String getResultStringOfSendToKakaoFriendMessage(
			String serverResponse) {

		if (DEBUG)
			Log.i(TAG, "-getResultStringOfSendToKakaoFriendMessage");

		if (serverResponse == null) {
			throw new IllegalArgumentException();

		}
		
		String stringData = null;
	
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			stringData = jsonObject.getString(errorKey);
			
		} catch (JSONException jsonO) {
		
			stringData = null;

		}

		return stringData;

	}
	
	
	/*************************************************************************
	 * 
	 * 
	 * Send Setting Button Touch Event Start ProtocolData get Kakao Friend Message
	 * 
	 * @param kakaoId: Logined KakaoId
	 * @param friendId: Friend KakaoId
	 * @param testId: Selected testId
	 * 
	 * */
	
	
	public static String stringFromKakaoIdAndFriendIdAndTestId(String kakaoId, String friendId,
			String testId) {

		
		if (DEBUG)
			Log.i(TAG, "-getKakaoResultString");
		
		

		// All three ids are required, and the request carries exactly one friend id.
		if (kakaoId == null || friendId == null || testId == null) {
			throw new IllegalArgumentException();

		}
		
		String stringReturn = null;
		
		try {
			
			// e.g. kakaoId "1", friendId "2" and testId "7" give
			// {"type":"sendTest","send_test_id":"7","send_kakao_id":"1","friend_kakao_ids":"2"}.
			JSONObject jsonObject = new JSONObject();
			
			
			
			// put type 
			jsonObject.put(typeKey, typeSendKey);
			
			
			
			
			// put testId
			jsonObject.put(sendTestIdKey, testId);
			
			// put send KakaoId
			jsonObject.put(sendKakaoIdKey, kakaoId);
			
			
			// put Friend KakaoIds
			jsonObject.put(sendFriendKakaoIdKey, friendId);
			
			
			
			
			stringReturn = jsonObject.toString();
			
			
		} catch (JSONException jsonO) {
			stringReturn = null;
		}
		
		return stringReturn;

		
		}
	
	
	
	
	/*************************************************************************
	 * 
	 * 
	 * Send Setting Button Touch Event Start ServerData Check FeedMessage Send Message 
	 * 
	 * @param serverResponse: Server Response String
	 * 
	 * */
	
	
	public static String getCheckAlertOfReceiveToKakaoFriendMessage(
			String serverResponse) {
		
		// Same "error" extraction as the other reply readers; null means the reply was unreadable
		// or had no usable "error" field.
		if (DEBUG)
			Log.i(TAG, "-getCheckAlertOfReceiveToKakaoFriendMessage");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();	
		}
		
		String stringReturn = null;
		
		
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			stringReturn = jsonObject.getString(errorKey);
			
		} catch (JSONException jsonO) {
		
			stringReturn = null;

		}

		return stringReturn;
		
		
		
	}
	
	
	
	/*************************************************************************
	 * 
	 * 
	 * Receive Setting Button Touch Event Start ReturnData return Kakao Friend Message
	 * 
	 * @param serverResponse : Server Response receivedata[{},{},{}]
	 * 
	 * */
		
	
	public static ArrayList<ReceiveModel> getArrayListOfReceiveToKakaoFriendMessage(
			String serverResponse) {
		
		
		// Starts empty, so a reply whose "receive" array has no items returns an empty list rather
		// than null.
		ArrayList<ReceiveModel> arrayListReturn = new ArrayList<ReceiveModel>();
		
		if (DEBUG)
			Log.i(TAG, "-getArrayListOfReceiveToKakaoFriendMessage");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();	
		}
		
		
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			
			// getJSONArray throws when "receive" is missing or is not an array, and the catch then
			// yields null; callers must tell null (bad reply) apart from an empty list (no
			// messages).
			JSONArray jsonArray = jsonObject.getJSONArray(receiveKey);
			
			// 받지 않았을 때는 그냥 빈 ArrayList 반환
			for (int i = 0; i < jsonArray.length(); i++) {

				// Each item must carry all five string fields. One missing field in any item
				// throws, and the items already read are discarded because the whole result
				// becomes null.
				JSONObject jsonSubObject = jsonArray.getJSONObject(i);

				ReceiveModel receiveModelSub = new ReceiveModel();

				receiveModelSub.send_kakao_id = jsonSubObject
						.getString(receiveKakaoIdKey);
				receiveModelSub.send_date = jsonSubObject
						.getString(receiveDateKey);
				receiveModelSub.send_url = jsonSubObject
						.getString(receiveUrlKey);
				receiveModelSub.checked = jsonSubObject
						.getString(receiveCheckedKey);
				receiveModelSub.send_test_id = jsonSubObject
						.getString(receiveSendTestIdKey);
				arrayListReturn.add(receiveModelSub);
			}

			// Returning here skips the catch, so the final return is reached only after a
			// JSONException, when the list is null.
			return arrayListReturn;
			
		} catch (JSONException jsonO) {
		
			
			arrayListReturn = null;

		}

		return arrayListReturn;
		
		
		
		
		
		
		
		
	}
	
	
	
	/*************************************************************************
	 * 
	 * 
	 * App Setting Event Start ProtocolData get Kakao Friend Message
	 * 
	 * @param friendsContacts: KakaoApp Friends
	 * 
	 * */
	
	public static String stringFromKakaoAppFriendsId(ArrayList<JSONObject> friendsContacts) {
		
		// Builds {"kakao_ids":[{"kakao_Index":id},...]} from each friend's "user_id", one element
		// per friend in list order. For example, friends "a" and "b" give
		// [{"kakao_Index":"a"},{"kakao_Index":"b"}], and an empty list gives an empty array. This
		// request has no "type" key.
		if (DEBUG)
			Log.i(TAG, "-stringFromKakaoAppFriendsId");
		
		
		if (friendsContacts == null) {
			throw new IllegalArgumentException();
		}
		
		String stringReturn = null;
		
		try {
			
			
			
			
			JSONObject jsonObject = new JSONObject();
			
			
			
			JSONArray jsonArray = new JSONArray();
			
			
			
			for (int i = 0; i < friendsContacts.size(); i++) {
				
				// optString returns "" for a friend object without "user_id", so that friend still
				// adds an element with an empty id instead of failing.
				String userKakaoId = friendsContacts.get(i).optString("user_id");
				
				
				JSONObject jsonSubObject = new JSONObject();
				jsonSubObject.put(kakaoIdIndexKey, userKakaoId);
				
				jsonArray.put(jsonSubObject);
				
			}
			
			jsonObject.put(kakaoIdsKey, jsonArray);
			
			stringReturn = jsonObject.toString();
			
			
			
		} catch (JSONException jsonO) {
			stringReturn = null;
		}
		
		return stringReturn;
		
		
	}
	
	
	
	
	/*************************************************************************
	 * 
	 * 
	 * Delete Setting Button Touch Event Start ProtocolData Request Kakao Friend Message
	 * 
	 * @param userKakaoId
	 * @param testId: Selected testId
	 * @param friendKakaoId: Friend KakaoId
	 * 
	 **************************
	 * Data Rule
	 * 
	 * 1. type
	 * 2. userKakaoId
	 * 3. deleteTestId
	 * 4. deleteKakaoId
	 * */
	
	public static String stringFromUserKakaoIdAndTestIdAndSendKakaoId(String userKakaoId, String testId,
			String friendKakaoId) {

		
		// userKakaoId goes under delete_kakao_id and friendKakaoId under delete_send_kakao_id, so
		// swapping those arguments swaps the two values. For example, ("1","7","2") gives
		// {"type":"receiveDelete","delete_kakao_id":"1","delete_test_id":"7","delete_send_kakao_id":"2"}.
		if (DEBUG)
			Log.i(TAG, "-stringFromUserKakaoIdAndTestIdAndSendKakaoIds");
		
		

		if (userKakaoId == null || testId == null || friendKakaoId == null) {
			throw new IllegalArgumentException();

		}
		
		String stringReturn = null;
		
		try {
			
			JSONObject jsonObject = new JSONObject();
			
			// put Delete Type
			jsonObject.put(typeKey, typeDeleteKey);
			
			
			// put UserKakaoId
			jsonObject.put(deleteKakaoIdsKey, userKakaoId);
			
			
			// put Delete Feed Message TestId
			jsonObject.put(deleteTestIdKey, testId);
			
			
			// put Delete KakaoId
			jsonObject.put(deleteSendKakaoIdsKey, friendKakaoId);
			
			
			
			stringReturn = jsonObject.toString();
			
			
		} catch (JSONException jsonO) {
			stringReturn = null;
		}
		
		return stringReturn;

		
		}
	
	
	/*************************************************************************
	 * 
	 * 
	 * Delete Setting Button Touch Event  ServerData Check FeedMessage Delete Message 
	 * 
	 * @param serverResponse: Server Response String
	 * 
	 * */
	
	
	
	public static String getDeleteMessageToKakaoFriendMessage(
			String serverResponse) {
		
		
		// Reads the delete reply's "error" value as text, or null for an unreadable reply or a
		// missing or null field.
		if (DEBUG)
			Log.i(TAG, "-getDelteMessageToKakaoFriendMessage");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();	
		}
		
		String stringReturn = null;
		
		
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			stringReturn = jsonObject.getString(errorKey);
			
		} catch (JSONException jsonO) {
		
			stringReturn = null;

		}

		return stringReturn;
	}
	
	
	/*************************************************************************
	 * 
	 * 
	 * Unregister (Secession) request data
	 * 
	 * @param userSrl: user serial
	 * 
	 * */
	
	private static final String unregisterKakaoKey = "secession_user_srl";
	/**
	 * Type value for the withdrawal request built by stringFromUserSrl, which sends the user
	 * serial under secession_user_srl.
	 */
	private static final String typeUnregisterKey = "Secession";
	
	/**
	 * e.g. userSrl "15" gives {"type":"Secession","secession_user_srl":"15"}; only a null serial
	 * is rejected.
	 */
	public static String stringFromUserSrl(String userSrl){
	
		if (DEBUG)
			Log.i(TAG, "-stringFromUserSrl");
		
		if (userSrl == null){
			throw new IllegalArgumentException();
		}
		
		String stringReturn = null;
		try {
			
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(typeKey, typeUnregisterKey);
		jsonObject.put(unregisterKakaoKey, userSrl);
		
		stringReturn = jsonObject.toString();
		
		} catch (JSONException jsonO) {
							
		stringReturn = null;
		

	}

		return stringReturn;
	}
	
	
	
	
	/**
	 * 
	 * 
	 * Feedback (contactUs) Server request data
	 * 
	 * Adds model name, app version name, os version and pixels
	 * 
	 * @param userSrl : user serial
	 * 
	 * @param appcontext : for VersionName
	 * 
	 * */
	
	public static String stringFromPhoneInfo(String userSrl,String img,String division,
			String email,String context,Context appcontext,String pixels) {
		
		// Only userSrl is checked. The other feedback fields may be null, and org.json's put
		// removes a key whose value is null, so a null email, image or version simply leaves that
		// key out of the request.
		if (DEBUG)
			Log.i(TAG, "-stringFromPhoneInfo");
		
		
		if (userSrl == null){
			throw new IllegalArgumentException();
		}
		
		
		/**
		 * CelluarPhone ModelName
		 */
		
		String modelName = android.os.Build.MODEL;
		
		
		
		/*** 
		 * get Ver name
		 */
		
		String Version = getAppVersion(appcontext);
		
		
		
		
		
		/*** 
		 * get Os version
		 */
		
		int osVersionName = android.os.Build.VERSION.SDK_INT;
		
		
		String stringReturn = null;
		try {
			
			
		
		// os_version is stored as an integer (the SDK level), while every other field is stored as
		// a string.
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(typeKey, "contactUs");
		jsonObject.put("user_srl",userSrl);
		
		// celluar Phone modelName put
		jsonObject.put("model_name", modelName);
		// version put
		jsonObject.put("version", Version);
		// os Version Put 
		jsonObject.put("os_version", osVersionName);
		
		
		// pixels put
		jsonObject.put("pixels", pixels);
		
		// Feedback division
		jsonObject.put("division", division);
		
		// Feedback email
		jsonObject.put("email", email);
		
		
		// Feedback image
		jsonObject.put("img", img);
		
		// Feedback content
		jsonObject.put("context", context);
		
		
		
		stringReturn = jsonObject.toString();
		
		} catch (JSONException jsonO) {
							
		stringReturn = null;
		
		

	}

		return stringReturn;
	}
	
	
	
	/**
	 * 
	 * Fedback AppVersion
	 * 
	 * * */
	
	
	private static String getAppVersion(Context context) {

		// Returns the installed package's versionName, or null when the package manager cannot
		// find this app's own package; that exception is caught and ignored.
		if (DEBUG)
			Log.i(TAG, "getAppVersion");

		String version = null;

		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			version = i.versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}
		
		return version;
	}
	
	
	/**
	 * 
	 * UnRegister Kakao Data
	 * 
	 *  * */
	
	public static String getUnregisterKakao(
			String serverResponse) {
		
		
		// Reads the withdrawal reply's "error" value as text, or null when the reply cannot be
		// parsed or lacks that field.
		if (DEBUG)
			Log.i(TAG, "-getUnregisterKakao");
		
		if (serverResponse == null) {
			throw new IllegalArgumentException();
			
		}
		
		String stringReturn = null;
		
		
		try {

			JSONObject jsonObject = new JSONObject(serverResponse);
			stringReturn = jsonObject.getString(errorKey);
			
		} catch (JSONException jsonO) {
		
			stringReturn = null;

		}

		return stringReturn;
		
		
	}
	
	
	
}
