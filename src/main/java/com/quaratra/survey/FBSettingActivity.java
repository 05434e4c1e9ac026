package com.quaratra.survey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaratra.survey.model.FacebookFriendsModel;
import com.quaratra.survey.model.FacebookUserModel;
import com.quaratra.survey.model.KakaoModel;
import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both unregister callbacks so the removal requests can report success back; each
 * handler posts its work with runOnUiThread, so dialog changes run on the UI thread whichever
 * thread calls it.
 */
public class FBSettingActivity extends PreferenceActivity implements KakaoModel.kakaoUnregisterUserDataCallback,
        QuestionModel.facebookUnregisterUserDataCallback {

	private static final String TAG = "FBSettingActivity";

	/**
	 * When true, getFriends finishes the login hand-off and parsingJSON stores the friend list;
	 * when false, both of those steps are skipped.
	 */
	private static final boolean DEBUG = true;

	public static final String TUTORIAL_KEY = "notifications";
	public static final String SHOW_COIN_USE_NOTICE_KEY = "show_coin_use_notice";
	/**
	 * Key of the boolean preference whose change listener in onCreate registers or unregisters
	 * push messaging.
	 */
	public static final String NOTIFICATIONS_KEY = "notifications";

	public static final String LOGIN_TYPE = "login_type";

	private static final String UNREGISTER_KEY = "unregister";
	private static final String USE_INFO_KEY = "use_info";
	private static final String FAQ_KEY = "faq";
	private static final String FEEDBACK_KEY = "feedback";
	private static final String VERSION_KEY = "version";
	public static final String PROMOTION_IMG_KEY = "promotion_img";
	public static final String CREATED_TESTS = "testsCreated";

	public static final String KAKAO_KEY = "kakao_account";
	public static final String PRE_ACTIVITY_KEY = "pre_activity";
	public static final String FIRST_INSTALL_UUID_KEY = "first_install_uuid";

	public static final String PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String facebookApplicationId = "YOUR_FACEBOOK_APP_ID";
	public static final String weChatId = "YOUR_WECHAT_APP_ID";

	public static final String SHOW_TIPS_NEWUSER_KEY = "show_tips_newuser";
	public static final String SHOW_TIPS_KAKAO_KEY = "show_tips_kakao";
	public static final String SHOW_TIPS_PAYMENTS_KEY = "show_tips_results";
	public static final String SHOW_TIPS_KAKAO_LOGIN_KEY = "show_tips_kakao_login";
	public static final String SHOW_TIPS_KAKAO_LOGOUT_KEY = "show_tips_kakao_logout";
	public static final String SHOW_TIPS_FEEDBACK_KEY = "show_tips_feedback";

	/**
	 * Passed as Intent.EXTRA_EMAIL in sendFeedback, which expects a String array of recipients.
	 */
	private static final String[] FEEDBACK_EMAIL_ADDRESSES = { "feedback@survey.example" };

	private static final String FEEDBACK_TYPE_BUG_TITLE = "BUG";
	private static final String FEEDBACK_TYPE_FEATURE_TITLE = "FEATURE";
	private static final String FEEDBACK_TYPE_BILLING_TITLE = "BILLING";
	private static final String FEEDBACK_TYPE_OTHER_TITLE = "MISC";

	private static final String FEEDBACK_SUBJECT_FORMAT = "???\ufffd??\ufffd? %s";
	/**
	 * Built once when the class loads, with the Build fields joined in directly; the four
	 * remaining placeholders are filled in getDevelopmentInformation, in this order: version code
	 * (%d), resolution, density and created test ids.
	 */
	private static final String FEEDBACK_DEVELOPER_INFORMATION_FORMAT = "\n\nDeveloper information\n---------------------"//
			+ "\nApplication version:   %d"//
			+ "\nAndroid version:   " + Build.VERSION.RELEASE//
			+ "\nAndroid API level:   " + Build.VERSION.SDK_INT//
			+ "\nAndroid Manufacturer:   " + Build.MANUFACTURER//
			+ "\nDevice Model:   " + Build.MODEL//
			+ "\nDevice Resolution:   %s"//
			+ "\nDevice pixel density:   %s"//
			+ "\nTests created:   %s";
	/**
	 * Positional arguments give width then height, so 1080 and 1920 become "1080x1920".
	 */
	private static final String DEVELOPER_INFORMATION_RESULUTION_FORMAT = "%1$dx%2$d";

	/**
	 * Taken from QuestionModel in onCreate; parsingJSON appends each parsed friend to it and then
	 * passes it back to setFacebookFriendsModel.
	 */
	private ArrayList<FacebookFriendsModel> mFacebookFriendsModel;
	/**
	 * Shared by the login hand-off and the unregister flow; endProgressDialog dismisses it but
	 * keeps the reference, so it can be shown again later.
	 */
	private CustomProgressDialog mProgressDialog;
	private QuestionModel mQuestionModel;
	private View mFeedbackView;
	private CustomDialog mFeedbackDialog;
	/**
	 * Facebook SDK helper that keeps session state only if every lifecycle call below (create,
	 * resume, pause, save state, activity result) is forwarded to it.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Handed to UiLifecycleHelper; its body is empty, so session changes reported through it
	 * trigger nothing here.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {

		}
	};

	/**
	 * These values match the standard Android density buckets in dpi. They are compared with the
	 * stored dpi.
	 */
	public static final int XHDPI_DENSITY = 320;
	public static final int MHDPI_DENSITY = 160;
	public static final int HDPI_DENSITY = 240;
	public static final int XFHDPI_DENSITY = 480;
	/**
	 * Loaded on each onResume, stopped in onPause and destroyed in onDestroy.
	 */
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// A Chinese language code selects the setting_cn XML; every other language loads the
		// settings XML.
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language.equals("zh_CN") || language.equals("zh")) {
			addPreferencesFromResource(R.xml.setting_cn);
		} else {
			addPreferencesFromResource(R.xml.settings);
		}
		setContentView(R.layout.activity_fb_settings);

		// Not cancelable by touch or back, so the user cannot dismiss it during the login
		// hand-off; moveToLoginProcessActivity dismisses it.
		mProgressDialog = new CustomProgressDialog(this);
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.setBackgroundResource(R.drawable.dataload);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		// The friend list is fetched here so that parsingJSON has a list to append to when a login
		// completes.
		mQuestionModel = QuestionModel.getSharedInstance(this);
		mFacebookFriendsModel = mQuestionModel.getFacebookFriendsModel();

		// Created and given savedInstanceState before anything else uses the session, so a saved
		// session can be restored.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		isOnline();
		// Records this activity in the main menu's static list only when that list exists; a null
		// list means nothing is recorded.
		if (FBMainMenuActivity.FBActivityList != null)
			FBMainMenuActivity.FBActivityList.add(this);

		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		Button homeButton = (Button) findViewById(R.id.homeButton);
		// Scale the header texts by the stored screen density
		if (getDPI() >= XHDPI_DENSITY) {
			// Reached for a stored dpi of 320 or more; when nothing is stored, getDPI returns 320,
			// so these largest sizes are the default. The three conditions cover every int, so
			// exactly one branch runs.
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		} else if ((XHDPI_DENSITY > getDPI()) && (getDPI() >= HDPI_DENSITY)) {
			// A dpi from 240 to 319 lands here; for example, 240 gives 18 sp for the header and 14
			// sp for the button.
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		} else if (HDPI_DENSITY > getDPI()) {
			// Any dpi below 240, for example 160, gets the smallest sizes.
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

		}

		// Defaults are always read from the settings XML, whichever XML was shown; with readAgain
		// false they are written only the first time this runs.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		// findPreference returns null for a key missing from the loaded XML, so both preference
		// XMLs must define the feedback, notifications, version and FAQ keys used below.
		Preference feebbackPreference = findPreference(FEEDBACK_KEY);
		feebbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Log.i(TAG, "feedbackPreference.setOnPreferenceChangeListener");
				showFeedbackWebView();
				return true;
			}
		});

		Preference notificationsPreference = findPreference(NOTIFICATIONS_KEY);
		Preference versionPreference = findPreference(VERSION_KEY);

		Preference faqPreference = findPreference(FAQ_KEY);

		// Returns to the main menu; CLEAR_TOP with SINGLE_TOP reuses an existing main menu
		// instance and removes the activities above it, including this one.
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FBSettingActivity.this, FBMainMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
		});

		// Stays empty, giving an empty summary, if the package lookup fails.
		String versionNumber = "";
		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionPreference.setSummary(versionNumber);
		versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Log.i(TAG, "versionPreference.setOnPreferenceChangeListener");
				checkUpdate();
				return true;
			}
		});

		// newValue is cast to Boolean, so this preference must be a boolean (checkbox-style) one;
		// returning true lets the preference store the new value.
		notificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.i(TAG, "notificationsPreference.setOnPreferenceChangeListener");
				if ((Boolean) newValue) {
					SetPushState(true);
					// Make sure the device has the proper dependencies.
					GCMRegistrar.checkDevice(FBSettingActivity.this.getApplicationContext());
					// Make sure the manifest permissions was properly set
					GCMRegistrar.checkManifest(FBSettingActivity.this.getApplicationContext());
					// An empty registration id means the device is not registered yet, so
					// registration is started with the sender id; an existing id leaves things
					// unchanged.
					final String mRegId = GCMRegistrar.getRegistrationId(FBSettingActivity.this.getApplicationContext());
					Log.d(TAG, "registration id:" + mRegId);
					if (mRegId.equals("")) {
						GCMRegistrar.register(FBSettingActivity.this.getApplicationContext(), PUSH_SENDER_ID);
					} else {
						Log.v(TAG, "Already registered");
					}
				} else {
					// Turning push off stores false and unregisters, whether or not a registration
					// id exists.
					SetPushState(false);
					GCMRegistrar.unregister(FBSettingActivity.this.getApplicationContext());
				}
				return true;
			}
		});

		faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Log.i(TAG, "faqPreference.setOnPreferenceChangeListener");
				showFAQ();
				return true;
			}
		});

		TextView textCopyright = (TextView) findViewById(R.id.textCopyright);
		textCopyright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCopyrightDialog();
			}
		});
		TextView textUnregister = (TextView) findViewById(R.id.textUnregister);
		textUnregister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guest accounts only get an information dialog; other accounts must pass two
				// confirmation dialogs before any removal request is sent.
				if (getGuestLoginType()) {
					showUnregisterGuestDialog();
				} else {
					showUnregisterStep1Dialog();
				}
			}
		});
		adView = (AdView) findViewById(R.id.ADMobAD);
	}

	/**
	 * Only an open session starts the user data fetch; a null or closed session is ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

		Log.d(TAG, "onSessionStateChange");

		if (session != null && session.isOpened()) {
			getUserData(session);
		}
	}

	/**
	 * Sends an asynchronous /me request. The callback drops the response if the session is no
	 * longer the active one, so a late reply cannot overwrite newer data. A null user means
	 * nothing is stored and friends are not fetched.
	 */
	private void getUserData(final Session session) {

		Log.d(TAG, "getUserData");

		// make request to the /me API
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			// callback after Graph API response with user
			// object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					if (session == Session.getActiveSession()) {
						Log.d(TAG, "User ID " + user.getId());
						Log.d(TAG, "Email " + user.asMap().get("email"));
						Log.d(TAG, "User getFirstName " + user.getFirstName());
						Log.d(TAG, "User getLastName " + user.getLastName());

						FacebookUserModel facebookUserModel = new FacebookUserModel();
						facebookUserModel.setId(user.getId());
						// GraphUser has no email getter, so the value is read from the raw map; it
						// is null when the response carries no email field.
						facebookUserModel.setEmail((String) user.asMap().get("email"));
						facebookUserModel.setFirstName(user.getFirstName());
						facebookUserModel.setLastName(user.getLastName());
						facebookUserModel.setUserName(user.getUsername());

						mQuestionModel.setFacebookUserModel(facebookUserModel);

						getFriends(session);
					}
				}
				response.getError();
			}
		});

		request.executeAsync();
	}

	/**
	 * The request is built on the active session rather than the parameter, which is only passed
	 * on to parsingJSON. If the active session is not open, nothing is sent and the login hand-off
	 * never happens.
	 */
	private void getFriends(final Session session) {

		Log.d(TAG, "getFriends");

		Session activeSession = Session.getActiveSession();
		if (activeSession.getState().isOpened()) {
			final Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {

				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
                    Log.i("INFO",response.toString());
                    GraphObject responseGraphObject = response.getGraphObject();
                    // A failed request has no graph object: the login goes on with no friends stored
                    JSONObject json = responseGraphObject == null ? new JSONObject() : responseGraphObject.getInnerJSONObject();
                    Log.i("json", json.toString());
                    // Parse errors are caught and logged inside parsingJSON, so the hand-off below
                    // still runs after a bad response.
                    parsingJSON(json,session);
                    if(DEBUG){
                        SetGuestLoginType(false);
                        moveToLoginProcessActivity();
                    }

				}
			});
			Bundle params = new Bundle();
			// Limits the response to the three fields that parsingJSON reads.
			params.putString("fields", "id,name,picture");
			friendRequest.setParameters(params);
			friendRequest.executeAsync();

		}

	}

	/**
	 * Expects {"data":[{"name":..,"id":..,"picture":{"data":{"url":..,"is_silhouette":..}}}]}. A
	 * missing field throws a JSONException that the catch below logs. That ends the loop: friends
	 * already appended stay in the list, but setFacebookFriendsModel is not called. For example, a
	 * data array of two friends builds a 2x3 array and appends two models.
	 */
	private void parsingJSON(JSONObject data, final Session session) {

		Log.d(TAG, "parseJSON");

		try {
			JSONArray jObjArr = data.optJSONArray("data");

			if (jObjArr == null) {
				Log.i("-----------", "JOBJARR IS NULL");
			}

			int count = jObjArr.length();
			String[][] MyFriendInfos;
			MyFriendInfos = new String[jObjArr.length()][3];

			Log.i("Frineds >>", "" + count);
			for (int i = 0; i < count; i++) {

				JSONObject jObj = jObjArr.optJSONObject(i);
				MyFriendInfos[i][0] = jObj.getString("name");
				MyFriendInfos[i][1] = jObj.getString("id");
				// getString on a nested object returns its JSON text, which is why the next step
				// parses it again to reach data.url.
				MyFriendInfos[i][2] = jObj.getString("picture");

				// 사진 주소 또 파싱
				JSONObject pictureData = new JSONObject(MyFriendInfos[i][2]).optJSONObject("data");

				FacebookFriendsModel facebookFriendsModel = new FacebookFriendsModel();
				facebookFriendsModel.setId(MyFriendInfos[i][1]);
				facebookFriendsModel.setName(MyFriendInfos[i][0]);
				facebookFriendsModel.setUrl(pictureData.getString("url"));
				facebookFriendsModel.setIs_silhouette(pictureData.getString("is_silhouette"));

				mFacebookFriendsModel.add(facebookFriendsModel);

			}

			// Share with friend model
			if (DEBUG)
				mQuestionModel.setFacebookFriendsModel(mFacebookFriendsModel);

		} catch (Exception e) {
			Log.i("Exception1 >> ", e.toString());
		}
	}

	/**
	 * Stores the Facebook login flag before leaving, so the login process activity reads the new
	 * type, and passes fb_login=true as an extra. It then calls shutdown on the main menu.
	 */
	private void moveToLoginProcessActivity() {
		Log.i(TAG, "moveToLoginProcessActivity");
		SetFBLoginType(true);

		mProgressDialog.dismiss();
		startActivity(new Intent(FBSettingActivity.this, FBLoginProcessActivity.class).putExtra("fb_login", true));
		FBMainMenuActivity.shutdown();

	}

	private void checkUpdate() {
		showUpdateNotificationDialog();
	}

	/**
	 * Returns null if the package lookup fails.
	 */
	private String getAppVersion() {
		Log.i(TAG, "getAppVersion");
		String versionName = null;
		try {
			PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Compares the installed versionName with the "check_version" extra of the intent that
	 * launched this screen. If they are equal, it shows the up-to-date message with OK. Any
	 * difference, including a missing extra, shows both versions and a store button. For example,
	 * installed "1.2" against extra "1.3" formats old_version_message with "1.2" and "1.3".
	 */
	private void showUpdateNotificationDialog() {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		Intent intent = getIntent();
		String updateVerstion = intent.getStringExtra("check_version");
		if (getAppVersion().equals(updateVerstion)) {
			updateVerstion = getString(R.string.new_version_message);

			updateDialog.setTitle(R.string.update_title);
			updateDialog.setMessage(updateVerstion);
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();
		} else {
			updateVerstion = getString(R.string.old_version_message, getAppVersion(), updateVerstion);

			updateDialog.setTitle(R.string.update_title);
			updateDialog.setMessage(updateVerstion);
			updateDialog.setCancelable(true);

			updateDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the app's store page through the market: scheme.
					Uri uri = Uri.parse("market://details?id=com.quaratra.survey");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			updateDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();

		}
	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();

		// Starts an analytics session that onStop ends with onEndSession, so the two calls stay
		// paired across visible periods.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("\uc124\uc815\ub9ac\uc2a4\ud2b8");
	}

	@Override
	protected void onResume() {
		super.onResume();

		uiHelper.onResume();
		// A fresh request is built on every resume, so an ad is requested each time the screen
		// comes back.
		AdRequest adRequest = new AdRequest();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		adView.stopLoading();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is needed for the Facebook login result to reach the session.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	private void showCopyrightDialog() {
		Log.i(TAG, "showCopyrightDialog");

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		updateDialog.setTitle(getString(R.string.copyright_title));
		updateDialog.setMessage(getString(R.string.copyright_desc));
		updateDialog.setCancelable(true);
		// The close button has an empty listener, so pressing it only dismisses the dialog.
		updateDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	private void showUnregisterGuestDialog() {
		Log.i(TAG, "showUnregisterGuestDialog");

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		updateDialog.setMessage(getString(R.string.unregister_guest_message));
		updateDialog.setCancelable(true);

		// Guests get only an OK button; no removal request is possible from this dialog.
		updateDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	private void showUnregisterStep1Dialog() {
		Log.i(TAG, "showUnregisterStep1Dialog");

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		updateDialog.setTitle(getString(R.string.unregister_title));
		// The step-one text is parsed as HTML so that markup in the string resource is rendered.
		updateDialog.setMessage(Html.fromHtml(getString(R.string.unregister_message_step1)));
		updateDialog.setCancelable(true);

		// The destructive action sits on the negative button and cancel on the positive one;
		// pressing it opens the second confirmation.
		updateDialog.setNegativeButton(R.string.text_unregister, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showUnregisterStep2Dialog();
			}
		});
		updateDialog.setPositiveButton(R.string.cancel2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	private void showUnregisterStep2Dialog() {
		Log.i(TAG, "showUnregisterStep2Dialog");

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		updateDialog.setTitle(getString(R.string.unregister_title));
		updateDialog.setMessage(getString(R.string.unregister_message_step2));
		updateDialog.setCancelable(true);

		updateDialog.setNegativeButton(R.string.text_unregister, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The progress dialog is shown before the request is sent. The user id comes from
				// the shared QuestionModel and the token from the active session, and the result
				// arrives in facebookUnregisterUserDataCreated.
				startUnregisterKakaoProgressDialog();

				Session activeSession = Session.getActiveSession();
				QuestionModel.makeUnregisterFacebook(FBSettingActivity.this,
						QuestionModel.getSharedInstance(FBSettingActivity.this.getApplicationContext())
								.getFacebookUserModel().getId(), activeSession.getAccessToken());

			}
		});
		updateDialog.setPositiveButton(R.string.cancel2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	private void showFAQ() {
		Log.i(TAG, "showFAQ");
		startActivity(new Intent(this, FAQActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void showFeedbackWebView() {
		Log.i(TAG, "showFeedbackWebView");

		startActivity(new Intent(this, FeedbackActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * The appended device details follow the user's text. A chooser lets the user pick the sending
	 * app, with the subject and body prefilled.
	 */
	private void sendFeedback(String subject, String message) {
		Log.i(TAG, "sendFeedback");

		message = message + getDevelopmentInformation();

		Intent it = new Intent(Intent.ACTION_SEND);

		it.setType("plain/text");
		it.putExtra(Intent.EXTRA_EMAIL, FEEDBACK_EMAIL_ADDRESSES);
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(Intent.createChooser(it, getString(R.string.share_using)));
	}

	/**
	 * Reads the live display metrics and the stored test ids. For example, a 1080x1920 screen at
	 * 480 dpi with tests 3 and 7 fills "1080x1920", "480" and "[3, 7]"; the version code stays 0
	 * if the lookup fails.
	 */
	private String getDevelopmentInformation() {
		Log.i(TAG, "getDevelopmentInformation");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String resolution = String.format(DEVELOPER_INFORMATION_RESULUTION_FORMAT, metrics.widthPixels,
				metrics.heightPixels);
		String density = Integer.toString(metrics.densityDpi);

		TestModel testModel = TestModel.getSharedInstance(this);
		List<Long> testsCreated = testModel.getAllStoredTestIds();

		int appVersionCode = 0;
		try {
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return String.format(FEEDBACK_DEVELOPER_INFORMATION_FORMAT, appVersionCode, resolution, density,
				testsCreated.toString());
	}

	/**
	 * Dismisses any showing dialog first, so two are never stacked. A new dialog, with a loading
	 * message and a cancel listener that finishes this activity, is built only when the field is
	 * null; otherwise the existing dialog is shown again.
	 */
	private void startUnregisterKakaoProgressDialog() {
		Log.i(TAG, "startUnregisterKakaoProgressDialog");

		endProgressDialog();

		if (mProgressDialog == null) {
			mProgressDialog = new CustomProgressDialog(this);
			mProgressDialog.setOwnerActivity(this);
			mProgressDialog.setMessage(getString(R.string.loading_unregister));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					FBSettingActivity.this.finish();
				}
			});
		}
		mProgressDialog.show();
	}

	private void endProgressDialog() {
		Log.i(TAG, "endProgressDialog");

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Clean-up work
		System.gc();
		// The ad view is released before super.onDestroy tears down the activity.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(FBSettingActivity.this, FBMainMenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	private boolean getGuestLoginType() {
		// Each accessor repeats the null check, so any of them may be the first to touch the
		// preferences file.
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		// Returns false when the flag was never stored, so unknown accounts are treated as
		// non-guest.
		return sprefs.getBoolean("guest_login_type", false);
	}

	private int getDPI() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		// Defaults to 320 when no dpi has been stored, which selects the largest header sizes in
		// onCreate.
		return sprefs.getInt("dpi", XHDPI_DENSITY);
	}

	// 푸쉬 수신여부 상태값을 설정한다.
	private void SetPushState(boolean value) {
		Log.i(TAG, "SetPushState");
		Log.d(TAG, "value0:" + value);
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sprefs.edit();
		editor.putBoolean("push_state", value);
		// commit writes synchronously, so later reads in this process see the new value at once.
		editor.commit();
	}

	private void SetUserCoin(String data) {
		Log.i(TAG, "SetUserCoin");
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sprefs.edit();
		editor.putString("user_coin", data);
		editor.commit();
	}

	/**
	 * Set to true at the login hand-off and to false after a successful Facebook unregister.
	 */
	private void SetFBLoginType(boolean value) {
		Log.i(TAG, "SetFBLoginType");
		Log.d(TAG, "value0:" + value);
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sprefs.edit();
		editor.putBoolean("fb_login_type", value);
		editor.commit();
	}

	/**
	 * Read by getGuestLoginType to choose the unregister dialog; the Facebook login path stores
	 * false here.
	 */
	private void SetGuestLoginType(boolean value) {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sprefs.edit();
		editor.putBoolean("guest_login_type", value);
		editor.commit();
	}

	private String getUserSrl() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		// Returns an empty string when no serial has been stored.
		return sprefs.getString("user_srl", "");
	}

	/**
	 * Opened lazily on first use by any accessor and then reused for all "key_env" reads and
	 * writes.
	 */
	private SharedPreferences sprefs = null;

	/**
	 * Returns true only when there is an active network that is connected or connecting; no active
	 * network gives null info and false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void kakaoUnregisterUserDataCreated(final boolean successful) {
		Log.e(TAG, "kakaoUnregisterUserDataCreated");
		runOnUiThread(new Runnable() {
			public void run() {
				if (!successful) {

					endProgressDialog();

					CustomDialog updateDialog = new CustomDialog(FBSettingActivity.this);
					updateDialog.setOwnerActivity(FBSettingActivity.this);

					updateDialog.setTitle(getString(R.string.app_name));
					updateDialog.setMessage(getString(R.string.error_unregister));
					updateDialog.setCancelable(true);
					updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				}
			}
		});
	}

	@Override
	public void facebookUnregisterUserDataCreated(final boolean successful) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (successful) {

					endProgressDialog();

					Session session = Session.getActiveSession();
					// Closes the session and removes its cached token, so the next Facebook login
					// must authenticate again.
					session.closeAndClearTokenInformation();
					SetFBLoginType(false);
				} else {
					endProgressDialog();

					CustomDialog updateDialog = new CustomDialog(FBSettingActivity.this);
					updateDialog.setOwnerActivity(FBSettingActivity.this);

					updateDialog.setTitle(getString(R.string.app_name));
					updateDialog.setMessage(getString(R.string.error_unregister));
					updateDialog.setCancelable(true);
					updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				}
			}
		});
	}

}
