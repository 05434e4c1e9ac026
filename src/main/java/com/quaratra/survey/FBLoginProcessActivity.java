/*
 * Runs the sign-in step that turns a guest, an already signed-in Facebook user or a fresh Facebook
 * session into the initial server data, then opens the main menu or an error screen. On first
 * launch it derives a device UUID and stores it. That UUID and a Facebook id (empty for guests) go
 * to KakaoModel.makeInitialDwitteDataForFacebook, whose answer comes back through
 * initialDwitteDataCreated. The fresh-session path chains asynchronous Graph calls: open the
 * session, fetch the user, fetch the user again, fetch friends, and only then request the initial
 * data. Account values live in the "key_env" preferences through the lazily loaded sprefs, while
 * the first-install flag lives in the default preferences.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quaratra.survey.model.FacebookFriendsModel;
import com.quaratra.survey.model.FacebookUserModel;
import com.quaratra.survey.model.KakaoModel;
import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.views.CustomDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each of the three initial-data requests passes this activity as KakaoModel's callback, so every
 * launch path ends in initialDwitteDataCreated.
 */
public class FBLoginProcessActivity extends Activity implements KakaoModel.initialDwitteDataCallback {
	private final String TAG = FBLoginProcessActivity.class.getSimpleName();
	private final boolean DEBUG = true;

	/**
	 * Lazily opened "key_env" preferences shared by every get and Set helper below; null until one
	 * of them runs.
	 */
	private SharedPreferences sprefs = null;

	private QuestionModel mQuestionModel;
	/**
	 * Default preferences; assigned in onCreate before getDeviceUUID, which writes the
	 * first_install_uuid flag through this field.
	 */
	private SharedPreferences mPreferences;

	/**
	 * Friend list taken from QuestionModel in onCreate; parsingJSON appends to it and hands it
	 * back to QuestionModel.
	 */
	private ArrayList<FacebookFriendsModel> mFacebookFriendsModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_process);

		// Shows an exit dialog when there is no connection; the steps below still run in that
		// case.
		isOnline();

		// uuid설정(폰에 처음 접속했을 경우에)
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is in the default preferences but the UUID is in "key_env", so only the flag
		// decides whether a new UUID is made; getDeviceUUID sets it.
		boolean initial = mPreferences.contains("first_install_uuid");
		if (!initial) {
			SetUUID(getDeviceUUID());
		}

		mQuestionModel = QuestionModel.getSharedInstance(this);
		mFacebookFriendsModel = mQuestionModel.getFacebookFriendsModel();

		// Three paths, all ending in the same initial-data request: a guest with an empty Facebook
		// id, an fb_login extra meaning QuestionModel already holds the Facebook user, or a fresh
		// session that first fetches the user and friends.
		if (getGuestLoginType()) {
			// 게스트 로그인시
			KakaoModel.getSharedInstance().makeInitialDwitteDataForFacebook(FBLoginProcessActivity.this, getApplicationContext(), getUUID(), "");
		} else {
			// 페이스북 로그인시
			if (getIntent().getBooleanExtra("fb_login", false)) {
				// Needs QuestionModel to hold a FacebookUserModel already; its id is sent to the
				// server as the account key.
				KakaoModel.getSharedInstance().makeInitialDwitteDataForFacebook(FBLoginProcessActivity.this, getApplicationContext(), getUUID(), QuestionModel.getSharedInstance(getApplicationContext()).getFacebookUserModel().getId());
			} else {
				// Passing true allows the login UI; the callback can run on each state change, and
				// only an opened session starts the user fetch.
				Session.openActiveSession(FBLoginProcessActivity.this, true, new Session.StatusCallback() {
					@Override
					public void call(final Session session, final SessionState state, final Exception exception) {
						if (session.isOpened()) {
							// Make an API call to get user data and define a
							// new callback to handle the response.
							Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									// If the response is successful
									if (user != null) {
										// Username comes from getUsername here, but getUserData
										// later replaces the whole model and uses getName instead.
										FacebookUserModel facebookUserModel = new FacebookUserModel();
										facebookUserModel.setId(user.getId());
										facebookUserModel.setEmail((String) user.asMap().get("email"));
										facebookUserModel.setFirstName(user.getFirstName());
										facebookUserModel.setLastName(user.getLastName());
										facebookUserModel.setUserName(user.getUsername());

										mQuestionModel.setFacebookUserModel(facebookUserModel);
										// onSessionStateChange checks the session again and calls
										// getUserData, which fetches /me a second time before the
										// friends request.
										onSessionStateChange(session, state, exception);
									}
								}
							});
						}
					}
				});
			}
		}
	}

	private void onSessionStateChange(Session session, SessionState sessionState, Exception e) {
		Log.d(TAG, "onSessionStateChange");

		// A null or closed session stops the chain here, so no initial-data request is sent.
		if (session != null && session.isOpened()) {
			getUserData(session);
		}
	}

	private void getUserData(final Session session) {
		Log.d(TAG, "getUserData");

		// make request to the /me API
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					// A response for a session that is no longer the active one is dropped, which
					// also ends the chain before getFriends.
					if (session == Session.getActiveSession()) {
						Log.d(TAG, "User ID " + user.getId());
						Log.d(TAG, "Email " + user.asMap().get("email"));
						Log.d(TAG, "User getFirstName " + user.getFirstName());
						Log.d(TAG, "User getLastName " + user.getLastName());

						FacebookUserModel facebookUserModel = new FacebookUserModel();
						facebookUserModel.setId(user.getId());
						facebookUserModel.setEmail((String) user.asMap().get("email"));
						facebookUserModel.setFirstName(user.getFirstName());
						facebookUserModel.setLastName(user.getLastName());
						facebookUserModel.setUserName(user.getName());

						mQuestionModel.setFacebookUserModel(facebookUserModel);

						getFriends(session);
					}
				}

				response.getError();
			}
		});
		request.executeAsync();
	}

	private void getFriends(final Session session) {
		Log.d(TAG, "getFriends");
		Session currentSession = Session.getActiveSession();

		// The request uses the active session; the session parameter is only passed on to
		// parsingJSON.
		if (currentSession.getState().isOpened()) {
			Request friendRequest = Request.newMyFriendsRequest(currentSession, new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					Log.i("INFO", response.toString());

					GraphObject graphObject = response.getGraphObject();
					// A failed request has no graph object: no friends are stored, the initial data is still requested
					JSONObject json = graphObject == null ? new JSONObject() : graphObject.getInnerJSONObject();
					Log.i("json", json.toString());

					// parse the JSON response
					parsingJSON(json, session);

					// 초기 dwitte 데이타 받아오기
					KakaoModel.getSharedInstance().makeInitialDwitteDataForFacebook(FBLoginProcessActivity.this, getApplicationContext(), getUUID(), QuestionModel.getSharedInstance(getApplicationContext()).getFacebookUserModel().getId());
				}
			});
			// The fields parameter limits each friend to id, name and picture, the three keys
			// parsingJSON reads.
			Bundle params = new Bundle();
			params.putString("fields", "id,name,picture");
			friendRequest.setParameters(params);
			friendRequest.executeAsync();
		}
	}

	/**
	 * Expects {"data":[{"name","id","picture":{"data":{"url","is_silhouette"}}}]}. A missing data
	 * array, as with the empty object from a failed request, ends in the catch. So does any bad
	 * entry; either way setFacebookFriendsModel is skipped, and friends added before the failing
	 * entry stay in the list.
	 */
	@SuppressWarnings("unused")
	private void parsingJSON(JSONObject jsonResult, Session session) {
		Log.d(TAG, "parseJSON");
		String[][] frnd_data;
		try {
			JSONArray jObjArr = jsonResult.optJSONArray("data");
			if (jObjArr == null) {
				Log.i("-----------", "JOBJARR IS NULL");
			}
			JSONObject jSubObj;
			int lon = jObjArr.length();
			// Each row holds name, id and picture text; the array only stages values for the model
			// built below.
			frnd_data = new String[jObjArr.length()][3];

			Log.i("Frineds >>", "" + lon);
			for (int i = 0; i < lon; i++) {
				jSubObj = jObjArr.optJSONObject(i);
				frnd_data[i][0] = jSubObj.getString("name");
				frnd_data[i][1] = jSubObj.getString("id");
				// Android's org.json getString returns a nested object as its JSON text, which the
				// next line parses back into an object.
				frnd_data[i][2] = jSubObj.getString("picture");

				JSONObject jPicObj = new JSONObject(frnd_data[i][2]);
				JSONObject jMidObj = jPicObj.optJSONObject("data");

				FacebookFriendsModel facebookFriendsModel = new FacebookFriendsModel();
				facebookFriendsModel.setId(frnd_data[i][1]);
				facebookFriendsModel.setName(frnd_data[i][0]);
				facebookFriendsModel.setUrl(jMidObj.getString("url"));
				// is_silhouette is a JSON boolean; Android's getString returns it as text such as
				// "true".
				facebookFriendsModel.setIs_silhouette(jMidObj.getString("is_silhouette"));

				mFacebookFriendsModel.add(facebookFriendsModel);
			}

			mQuestionModel.setFacebookFriendsModel(mFacebookFriendsModel);
		} catch (Exception e) {
			Log.i("Exception1 >> ", e.toString());
		}
	}

	/**
	 * Builds a UUID from device-id, SIM-serial and ANDROID_ID hashes plus a random k. It also sets
	 * first_install_uuid, so later launches skip this; onCreate stores the result with SetUUID.
	 */
	private String getDeviceUUID() {
		Log.i(TAG, "getDeviceUUID");
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so hashCode below always
		// has a string to work on.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// UUID의 유니크한 값을 위한 처리
		int k = (int) (Math.random() * 100.0) + 1;

		// The high 64 bits are the ANDROID_ID hash; the low 64 bits put the device-id hash in the
		// upper 32 bits and the SIM serial hash plus k in the lower 32 bits. The lower part is masked
		// to 32 bits so that its sign does not fill the upper ones.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | ((tmSerial.hashCode() + k) & 0xffffffffL));

		// commit writes synchronously, so the flag is on disk before onCreate goes on.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("first_install_uuid", true);
		editor.commit();

		// k runs from 1 to 100 because Math.random()*100 truncates to 0..99; e.g. 0.537 gives 53,
		// so k is 54. A serial hash plus k of -2 masks to 0xfffffffe, leaving the device hash in
		// the upper half intact.
		return deviceUuid.toString();
	}

	/**
	 * Reports an app install to Facebook on every resume; the call is deprecated in this SDK,
	 * hence the suppressed warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		com.facebook.Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	// Activity가 여지껏의 포커스를 잃고 Blur 상태가 되었을 때 동작한다.(onResume이 끝난 상태)
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();

	}

	// 초기 데이터 호출 콜백 메소드
	// [성공시]
	// 0. user srl
	// 1. user coin
	// 2. promotion img
	// 3. promotion link
	// 4. version
	// 6. daily bomp
	@Override
	public void initialDwitteDataCreated(boolean bCheck, String[] saData) {
		Log.i(TAG, "initialDwitteDataCreated");

		// 버전 일치 여부
		boolean isVersionaCheck;

		// On success saData must hold at least seven entries, since index 6 is read; index 5 is
		// not used here.
		if (bCheck) {
			// 정상처리시

			// user_srl과 user_coin을 저장한다.
			SetUserSrl(saData[0]);
			SetUserCoin(saData[1]);

			// Exact string match of versionName with saData[4]; e.g. installed 1.2 against 1.3
			// sends version_update false, and saData[4] is also passed on as check_version.
			if (getAppVersion().equals(saData[4]))
				isVersionaCheck = true;
			else
				isVersionaCheck = false;

			// push_state defaults to true when never stored, so a first successful login registers
			// with GCM.
			if (getPushState())
				registerGCM();

			moveToMainMenuActivity(saData[2], saData[3], saData[4], isVersionaCheck, saData[6]);
		} else {
			// 에러시
			Intent loadingActivity = new Intent(FBLoginProcessActivity.this, LoadingErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(loadingActivity);

			finish();
		}
	}

	// GCM 등록
	private void registerGCM() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(getApplicationContext());
		// Make sure the manifest permissions was properly set
		GCMRegistrar.checkManifest(getApplicationContext());
		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

		// checkDevice and checkManifest above throw when GCM is unavailable or the manifest is
		// incomplete, so this point is reached only on a supported setup.
		Log.d(TAG, "registration id:" + regId);

		// An empty id means the app is not registered yet; register returns at once and the id
		// arrives later through the GCM service, so nothing here waits for it.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			Log.v(TAG, "Already registered");
		}
	}

	// 메인 메뉴로 이동하고 현재 액티비티를 종료한다.
	private void moveToMainMenuActivity(String promotion_img, String promotion_link, String check_version, boolean version_update, String daily_bomp)
	{
		Log.i(TAG, "moveToMainMenuActivity");

		boolean showPromotion = false;

		// The stored promotion_link is the last promotion seen, "" before the first success, so
		// any non-empty link shows then; e.g. stored "a" and new "b" sets showPromotion, and
		// saving "b" next keeps it from showing again.
		if (!getPromotionVersionCheck().equals(promotion_link)) {
			// 버전이 변경됬을 경우
			showPromotion = true;
		}

		SetPromotionVersionCheck(promotion_link);

		// 다음 인텐트를 호출하고 로딩액티비티를 종료한다.
		Intent mainmenuactivity = new Intent(FBLoginProcessActivity.this, FBMainMenuActivity.class).putExtra("premotion_img", promotion_img).putExtra("premotion_link", promotion_link).putExtra("show_promotion", showPromotion).putExtra("check_version", check_version).putExtra("version_update", version_update).putExtra("daily_bomp", daily_bomp).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// CLEAR_WHEN_TASK_RESET lets the system drop the main menu when the task is reset from the
		// launcher; finish below takes this screen off the back stack.
		startActivity(mainmenuactivity);
		// Must follow startActivity to apply to that transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	// 현재 설치된 어플리케이션의 버전 명을 가져오는 메소드
	private String getAppVersion() {
		Log.i(TAG, "getAppVersion");
		String version = null;

		try {
			PackageInfo pi = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Returns null when the package lookup fails; flags 0 ask for no extra package details.
		return version;
	}

	/**
	 * Returns "" when no UUID is stored; on first launch onCreate stores one through SetUUID
	 * before this is read.
	 */
	private String getUUID() {
		// SharedPreferences_module 준비
		if (sprefs == null) {
			// Every accessor creates "key_env" on first use, so any of them may be called first.
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// SharedPreferences로부터 코드값 로딩
		return sprefs.getString("uuid", "");
	}

	/**
	 * Defaults to false, so a Facebook path is taken unless guest_login_type is stored as true.
	 */
	private boolean getGuestLoginType() {
		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// SharedPreferences로부터 코드값 로딩
		return sprefs.getBoolean("guest_login_type", false);
	}

	private boolean getPushState() {
		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// SharedPreferences로부터 코드값 로딩
		return sprefs.getBoolean("push_state", true);
	}

	/**
	 * Returns "" until moveToMainMenuActivity has saved a promotion_link.
	 */
	private String getPromotionVersionCheck() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		return sprefs.getString("promotion_version_check", "");
	}

	private void SetPromotionVersionCheck(String value0) {
		Log.i(TAG, "SetPushState");
		Log.d(TAG, "value0:" + value0);

		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// Same lazy load and synchronous commit as the other setters; moveToMainMenuActivity
		// compares against this value on the next login.
		SharedPreferences.Editor spref_editor = sprefs.edit();
		spref_editor.putString("promotion_version_check", value0);
		spref_editor.commit();
	}

	private void SetUserSrl(String value0) {
		Log.i(TAG, "SetUserSrl");
		Log.d(TAG, "value0:" + value0);

		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor spref_editor = sprefs.edit();
		// user_srl is stored as the text received in saData[0].
		spref_editor.putString("user_srl", value0);
		spref_editor.commit();
	}

	private void SetUserCoin(String value0) {
		Log.i(TAG, "SetUserCoin");

		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor spref_editor = sprefs.edit();
		// user_coin is stored as the text received in saData[1], not as a number.
		spref_editor.putString("user_coin", value0);
		spref_editor.commit();
	}

	private void SetUUID(String value0) {
		Log.i(TAG, "SetUUID");

		// SharedPreferences_module 준비
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor spref_editor = sprefs.edit();
		// Called only from onCreate on first launch; later launches read this value through
		// getUUID.
		spref_editor.putString("uuid", value0);
		spref_editor.commit();
	}

	// 네트워크 상태 체크 메서드
	public boolean isOnline() {
		// isConnectedOrConnecting counts a network that is still connecting as online.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// 인터넷 연결 가능한 경우
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		// 인터넷 연결 불가능한 경우
		else {
			// The yes button finishes this activity; back can also cancel the dialog since it is
			// cancelable, touches outside are ignored, and the method returns false without
			// waiting for either.
			CustomDialog updateDialog = new CustomDialog(this);
			updateDialog.setOwnerActivity(this);

			updateDialog.setTitle(getString(R.string.app_name));
			updateDialog.setMessage(getString(R.string.server_error));
			updateDialog.setCancelable(true);
			// 확인
			updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();

			return false;
		}
	}
}
