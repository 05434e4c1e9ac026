package com.quaratra.survey.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Converts the initial Dwitte server request and response data to and from JSON.
 * 
 */

public class InitialDataModelNetSerialization {

	/***************************************************************
	 * 
	 * Various static Final String
	 * 
	 * 
	 ****************************************************************/
	private static final String TAG = "InitialDataModelNetSerialization";
	private static final boolean DEBUG = true;

	private static final String typeKey = "type";
	private static final String valueKey = "value";

	public static final String deviceUUIDKey = "uuid";
	public static final String updatedVersionKey = "check_version";
	public static final String loginTypeKey = "login_type";
	public static final String dailyBompKey = "daily_bomp";

	public static final String errorKey = "error";

	public static final String userSrlKey = "user_srl";
	public static final String userCoinKey = "user_coin";
	public static final String promotionImgKey = "premotion_img";
	public static final String promotionLinkKey = "premotion_link";
	
	public static final String checkShowPromotionImgTypeKey = "check_show_promotion_img";
	
	
	public static final String guest_loginTypeKey = "guest_login_type";
	public static final String fb_loginTypeKey = "fb_login_type";

	/**
	 * Login type values sent as the "value" key
	 * 
	 */
	
	public static final String guestLoginTypeKey = "guest";
	public static final String kakaoLoginTypeKey = "kakao";
	
	
	/*
	 *  Chatting Plus model Type Keys
	 *  chattingPlusClientTokenTypeKey
	 *  chattingPlusServerTokenTypeKey
	 *  chattingPlusChatRoomIdTypeKey
	 *  chattingPlusLoginTypeKey
	 *  chattingPlusChatRoomTitleTypeKey
	 *  
	 */
	
	public static final String chattingPlusClientTokenTypeKey = "chatting_plus_client_token";
	public static final String chattingPlusServerTokenTypeKey = "chatting_plus_server_token";
	public static final String chattingPlusChatRoomIdTypeKey = "chatting_plus_chat_room_id";
	public static final String chattingPlusLoginTypeKey = "chatting_plus";
	public static final String chattingPlusChatRoomTitleTypeKey = "chatting_plus_chat_room_title";
	
	// Update version key
	public static final String booleanUpdateVersionKey = "version_update";
	
	// Dwitte Promotion version Check
	public static final String promotionVersionCheckTypeKey = "promotion_version_check";
	// Whether the Dwitte promotion is shown
	public static final String showPromotionTypeKey = "show_promotion";
	
	// Push state Key
	public static final String pushStateTypeKey = "push_state";
	
	// MultiLanguage Setting
	public static final String languageTypeKey = "language_type";
	
	
	// First install flag
	public static final String firstInstallKey = "first_install_key";
	
	/***************************************************************
	 * 
	 * Various static Final Private String
	 * 
	 * 
	 ****************************************************************/
	
	// Kakao Login key
	private static final String kakaoIdKey = "kakao_Id";
	
	// Facebook Login Key
	private static final String facebookIdKey = "facebook_id";
	
	 

	/***************************************************************
	 * 
	 * get Data From Jsom type NetWork
	 * 
	 * 
	 ****************************************************************/

	/**
	 * 
	 * 
	 * 
	 * 
	 * Server Response 문자열 String[] Data Parsing
	 * 
	 * 
	 * 
	 * 
	 * @param serverResponse
	 *            : ServerResponse
	 * */

	public static String[] getStringArraytoServerResponse(
			String serverResponse) {
		if (DEBUG)
			Log.i(TAG, "-getStringArraytoServerResponse");

		// A null response is a caller error and throws, while a malformed or incomplete response
		// returns null instead.
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		// JsonData Key와 Json Parsing
		String[] returnStringArray = new String[7];

		// Every one of the seven keys must be present; a single missing key throws and turns the
		// whole result into null, not a partly filled array.
		try {
			JSONObject jsonObject = new JSONObject(serverResponse);

			// The array order is the contract with callers: 0 user_srl, 1 user_coin, 2 promotion
			// image, 3 promotion link, 4 check_version, 5 error, 6 daily_bomp.
			returnStringArray[0] = jsonObject.getString(userSrlKey);
			returnStringArray[1] = jsonObject.getString(userCoinKey);
			returnStringArray[2] = jsonObject.getString(promotionImgKey);
			returnStringArray[3] = jsonObject.getString(promotionLinkKey);
			returnStringArray[4] = jsonObject.getString(updatedVersionKey);
			returnStringArray[5] = jsonObject.getString(errorKey);
			returnStringArray[6] = jsonObject.getString(dailyBompKey);

		} catch (JSONException jsonO) {
			returnStringArray = null;
		}

		return returnStringArray;
	}

	/***************************************************************
	 * 
	 * get ServerConnect String JsonData Type
	 * 
	 * 
	 ****************************************************************/
	
	/**
	 * 
	 * 
	 * 
	 * 
	 * get Kakao Id String Change Json Data Type
	 * 
	 * 
	 * 
	 * 
	 * @param kakaoId : kakaoId
	 * @param uuid : deviceUuid
	 * @param context : for VersionName
	 * @return JSON request string, or null on a JSON error
	 */
	
	
	public static String stringFromKakaoIdAndUuidAndValueAndType(String kakaoId, String uuid,Context context) {
		
		if (DEBUG)
			Log.i(TAG, "-stringFromKakaoIdAndDeviceTokenAndValueAndType");
		
		// Only the id is checked; a null uuid or context is not rejected here, and a null context
		// fails inside getAppVersion.
		if (kakaoId == null) {
			throw new IllegalArgumentException();
		}
 
		String stringReturn = null;
 
		try {
			JSONObject jsonObject = new JSONObject();
			
			// Both branches send the same fields and differ only in the login type; an empty id is
			// still sent as an empty kakao_Id with the guest value.
			if (kakaoId.equals("")) {
				
				//kakaoId가 없을 때 
				// set kakaoId
				jsonObject.put(kakaoIdKey, kakaoId);
				// set request type
				jsonObject.put(typeKey, "chkUser");
				// set login type => value Key
				jsonObject.put(valueKey, guestLoginTypeKey);
				// set Device Uuid
				jsonObject.put(deviceUUIDKey, uuid);

				// set Device AppVersion => InitialDwitteServer Version Check
				jsonObject.put("version", getAppVersion(context));
				
				
				
			} else {
				
				// KakaoId가 있을때 
				
				// set kakaoId
				jsonObject.put(kakaoIdKey, kakaoId);
				// set request type
				jsonObject.put(typeKey, "chkUser");
				// set login type => value Key
				jsonObject.put(valueKey, kakaoLoginTypeKey);
				// set Device Uuid
				jsonObject.put(deviceUUIDKey, uuid);

				// set Device AppVersion => InitialDwitteServer Version Check
				jsonObject.put("version", getAppVersion(context));
				
				
				
			}

			stringReturn = jsonObject.toString();

		} catch (JSONException jsonO) {

			stringReturn = null;
		}

		return stringReturn;
		
	}
	
	
	/**
	 * Facebook login: string data Type change 
	 * 
	 */
	
	public static String stringFromFacebookIdAndUuidAndValueAndType(String facebookId, String uuid,Context context,boolean guestmode) {
		
		if (DEBUG)
			Log.i(TAG, "-stringFromFacebookIdAndUuidAndValueAndType");
		
		if (facebookId == null) {
			throw new IllegalArgumentException();
		}
 
		String stringReturn = null;
 
		try {
			JSONObject jsonObject = new JSONObject();
			
			// The id goes under facebook_id in both modes, so a guest request still carries
			// whatever id was passed in.
			if (guestmode) {
				
				// guest login
				jsonObject.put(valueKey, guestLoginTypeKey);
				
			} else {
				
				// facebook login
				jsonObject.put(valueKey, "facebook");
				
			}

			// set Facebook Id
			jsonObject.put(facebookIdKey, facebookId);
			// set request type
			jsonObject.put(typeKey, "chkUser");
			
			// set Device Uuid
			jsonObject.put(deviceUUIDKey, uuid);

			// set Device AppVersion => InitialDwitteServer Version Check
			jsonObject.put("version", getAppVersion(context));
				

			stringReturn = jsonObject.toString();

		} catch (JSONException jsonO) {

			stringReturn = null;
		}

		return stringReturn;
		
	}
	
	
	
	
	
	/**
	 * 
	 * 
	 * 
	 * 
	 * get App Version
	 * 
	 * 
	 * 
	 * 
	 */
	
	private static String getAppVersion(Context context) {

		if (DEBUG)
			Log.i(TAG, "getAppVersion");

		String version = null;

		// Looks up this app's own package, so the name lookup is not expected to fail; if it does,
		// null is returned rather than an exception.
		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			version = i.versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

}
