/*
 * Runs the survey app's main menu screen. On creation it picks server URLs and a stored language
 * code from the device locale, checks the network, may show update, notification and promotion
 * dialogs, and wires the menu buttons and the announcement ticker. Settings shared with other
 * screens live in the "key_env" preferences file, opened lazily through the sprefs field, while
 * the notification answer is kept in the default preferences. Each onResume reloads the ad,
 * rechecks the network and asks AnnouncementModel to refresh, which calls back
 * announcementsUpdated to rebuild the flipping titles. A KILL_ACT intent finishes the activity and
 * then asks ActivityManager to restart the package.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quaratra.survey.model.Announcement;
import com.quaratra.survey.model.AnnouncementModel;
import com.quaratra.survey.model.ServerConfiguration;
import com.quaratra.survey.utils.ImageDownloader;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu activity; it also receives announcement refresh results through
 * AnnouncementUpdateCallback.
 */
public class FBMainMenuActivity extends Activity implements
		AnnouncementModel.AnnouncementUpdateCallback {
	private static final String TAG = "FBMainMenuActivity";
	/**
	 * Because this is true, every locale branch in onCreate also sets
	 * ServerConfiguration.TEST_SERVER_URL.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Kept in a field so onStop can dismiss it; an unanswered dialog writes no "notifications" key
	 * and so appears again on the next onCreate.
	 */
	private CustomDialog mLocalNotificationDialog;
	private SharedPreferences mPreferences;
	/**
	 * True between the first back press and the handler reset two seconds later.
	 */
	private boolean mMessageCheck = false;
	private CustomDialog mMessageDialog;
	private AnnouncementModel mAnnoucementModel;
	private ViewFlipper mAnnouncementsViewFlipper;
	private Dialog mSplashScreen;
	/**
	 * Read by its own buttons to dismiss itself, so it must be assigned before either button can
	 * be tapped.
	 */
	private PromotionImageDialog mPromotionImageDialog;
	/**
	 * Set by PromotionImageDialog's constructor and read by AsyncLoadingPromotionImage as the
	 * download target.
	 */
	ImageView imgPromotion;
	/**
	 * The launching intent; the promotion, version and daily extras are all read from it.
	 */
	private Intent mIntent;

	private AdView adView;
	private boolean mBackPressedOnce = false;
	private Handler mHandler;

	private static final String locale_code_us = "en";
	private static final String locale_code_ko = "ko";
	private static final String locale_code_ja = "ja";

	private static final String locale_code_zh = "zh"; // 中国
	private static final String locale_code_zh_CN = "zh_CN";

	private static final String SERVER_SHARE_EN_URL = "https://en.quizsite.example/test_en/app/";
	private static final String SERVER_SHARE_KO_URL = "https://kr.quizsite.example/test/app/";
	private static final String SERVER_SHARE_JA_URL = "https://jp.quizsite.example/test_ja/app/";
	private static final String SERVER_SHARE_CN_URL = "https://en.quizsite.example/test_en/app/";
	private static final String SERVER_SHARE_DEFAULT_URL = "https://en.quizsite.example/test_en/app/";

	private static final String TEST_SERVER_EN_URL = "https://en.quizsite.example/test_en/app/api_test.php";
	private static final String TEST_SERVER_KO_URL = "https://kr.quizsite.example/test/app/api_test.php";
	private static final String TEST_SERVER_JA_URL = "https://jp.quizsite.example/test_ja/app/api_test.php";
	private static final String TEST_SERVER_CN_URL = "https://cn.quizsite.example/mit/api_test_android.html";
	private static final String TEST_SERVER_DEFAULT_URL = "https://en.quizsite.example/test_en/app/api_test.php";

	/**
	 * Static so shutdown can reach it without an instance; onCreate replaces it with a new list
	 * holding only this activity.
	 */
	public static ArrayList<Activity> FBActivityList;

	/**
	 * Calls finish on each activity held in FBActivityList; does nothing when the list was never
	 * created.
	 */
	public static void shutdown() { // 액티비티 종료
		if (FBActivityList != null) {
			for (int i = 0; i < FBActivityList.size(); i++) {
				FBActivityList.get(i).finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");

		// Set before super.onCreate so the theme applies when the window is built.
		this.setTheme(R.style.AppTheme);

		// A delayed message with what == 0 clears mBackPressedOnce, ending the two-press back
		// window started in onBackPressed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					mBackPressedOnce = false;
				}
			}
		};

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu_fb);

		// 네트워크 연결확인
		isOnline();

		Log.d(TAG,
				"언어 설정 값:"
						+ getResources().getConfiguration().locale
								.getDisplayLanguage());

		Log.d(TAG,
				"언어 설정 값:"
						+ getResources().getConfiguration().locale.getLanguage());
		// 앱 언어 관련 처리 부분
		String LanguageCode = getResources().getConfiguration().locale
				.getLanguage();

		// Compares the locale's language code with each constant; each branch stores that code as
		// "language_type" and picks a share URL, and any other language falls back to "en" and the
		// English URLs.
		if (LanguageCode.equals(locale_code_ko)) { // 언어 설정 값:한국어

			SetLanguageType(locale_code_ko);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_KO_URL; // 테스트서버
			}
			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_KO_URL; // 상용서버

		} else if (LanguageCode.equals(locale_code_ja)) { // 언어 설정 값:일본어

			SetLanguageType(locale_code_ja);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_JA_URL; // 테스트서버
			}

			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_JA_URL; // 상용서버

		} else if (LanguageCode.equals(locale_code_us)) { // 언어 설정 값:영어
		
			SetLanguageType(locale_code_us);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_EN_URL; // 테스트서버
			}

			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_EN_URL; // 상용서버

		} else if (LanguageCode.equals(locale_code_zh_CN)) { // 언어 설정 값:중국어

			SetLanguageType(locale_code_zh_CN);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_CN_URL; // 테스트서버
			}

			// Chinese locales take the English share URL but the Chinese test URL.
			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_EN_URL;
			// 상용서버

		} else if (LanguageCode.equals(locale_code_zh)) { // 언어 설정 값:중국어
			SetLanguageType(locale_code_zh);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_CN_URL; // 테스트서버
			}

			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_EN_URL;
			// 상용서버

		} else { // 언어 설정 값:기타

			SetLanguageType(locale_code_us);

			if (DEBUG) { // 테스트서버설정
				ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_EN_URL; // 테스트서버
			}

			ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_EN_URL;
			// 상용서버
		}

		// Rebuilt on every onCreate, so activities added to an earlier list are no longer
		// reachable through shutdown.
		FBActivityList = new ArrayList<Activity>();
		if (FBActivityList != null) {
			FBActivityList.add(this);
		}

		mIntent = getIntent();

		// Runs before mPreferences is assigned; it reads only mIntent.
		checkUpdate();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// 프로모션
		if (mIntent.getBooleanExtra("show_promotion", false)) {
			// A true "show_promotion" extra writes the flag back to true, reversing an earlier
			// "never show" choice.
			SetCheckShowPromotionImg(true);
		}

		// The stored flag defaults to true, so the promotion shows unless the never-show button
		// stored false and no later intent set it again.
		if (getCheckShowPromotionImg()
				&& !mIntent.getStringExtra("premotion_link").equals("")) {

			loadingPromotionImage();
		}

		if (mIntent.getStringExtra("daily_bomp").equals("N")) {
			Log.d(TAG,
					"mIntent.getStringExtra(InitialDataModelNetSerialization.dailyBompKey):"
							+ "N");
		}

		/* 알림 설정 확인 */
		boolean warned = mPreferences.contains("notifications");
		if (!warned) {
			showLocalNotificationsDialog();
		}

		// The model is initialized before the shared instance is fetched; onResume relies on
		// mAnnoucementModel being set here.
		AnnouncementModel.initializeAnnouncementModel(this);
		mAnnoucementModel = AnnouncementModel.getSharedInstance(this);

		ImageButton buildTestButton = (ImageButton) findViewById(R.id.buildTestButton);
		ImageButton resultsButton = (ImageButton) findViewById(R.id.resultsButton);
		ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		mAnnouncementsViewFlipper = (ViewFlipper) findViewById(R.id.announcementsViewFlipper);
		View announcementsViewFooter = findViewById(R.id.announcementsViewFooter);

		// Animation loading failures are swallowed, leaving the flipper without transitions.
		try {
			mAnnouncementsViewFlipper.setInAnimation(AnimationUtils
					.loadAnimation(this, R.anim.push_in));
			mAnnouncementsViewFlipper.setOutAnimation(AnimationUtils
					.loadAnimation(this, R.anim.push_out));
		} catch (Exception e) {
		}

		buildTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only opens subject selection when "guest_login_type" is true in key_env;
				// otherwise the tap does nothing.
				if (getGuestLoginType()) {
					Intent intent = new Intent(FBMainMenuActivity.this,
							FBChooseSubjectActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}

			}
		});

		resultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FBMainMenuActivity.this,
						FBResultsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FBMainMenuActivity.this,
						FBSettingActivity.class);
				// Passes the version string through so the settings screen can show it; CLEAR_TOP
				// reuses an existing settings activity in the stack.
				intent.putExtra("check_version",
						mIntent.getStringExtra("check_version"));

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_top,
						R.anim.slide_out_bottom);
			}
		});

		announcementsViewFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FBMainMenuActivity.this,
						AnnouncementsActivity.class);
				// The tag set in announcementsUpdated is the announcement's index, so the
				// announcements screen can open at the title now showing.
				View currentView = mAnnouncementsViewFlipper.getCurrentView();
				if (currentView != null) {
					intent.putExtra("starredIndex",
							((Integer) currentView.getTag()).intValue());
				}
				startActivity(intent);
			}
		});

		// The ad view is only looked up here; loading starts in onResume and ends in onStop and
		// onDestroy.
		adView = (AdView) findViewById(R.id.ADMobAD);
	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");

		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("메인메뉴");
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");

		super.onResume();

		AdRequest request = new AdRequest();
		adView.loadAd(request);

		// Runs on every resume, so an offline device sees the error dialog again each time the
		// screen returns.
		isOnline();

		// Asks the model to refresh; the result arrives through announcementsUpdated.
		mAnnoucementModel.updateAnnouncements(true, this);

		/* Facebook 설치 Android */
		Settings.publishInstallAsync(getApplicationContext(),
				"YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");

		super.onStop();

		// Dismissed here so the dialogs do not stay attached to a stopped activity.
		if (mSplashScreen != null) {
			mSplashScreen.dismiss();
		}

		if (mLocalNotificationDialog != null) {
			mLocalNotificationDialog.dismiss();
		}

		adView.stopLoading();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		// Requests garbage collection before the ad view is destroyed and the activity is torn
		// down.
		System.gc();
		adView.destroy();

		super.onDestroy();
	}

	/**
	 * Builds and shows the promotion dialog; cancel and outside-touch are off, so only its two
	 * buttons close it.
	 */
	private void loadingPromotionImage() {
		mPromotionImageDialog = new PromotionImageDialog(this);
		mPromotionImageDialog.setCanceledOnTouchOutside(false);
		mPromotionImageDialog.setCancelable(false);

		mPromotionImageDialog.show();
	}

	private void checkUpdate() {
		// Shows the update prompt when "version_update" is false or absent.
		if (!mIntent.getBooleanExtra("version_update", false)) {
			showUpdateNotificationDialog();
		}
	}

	private void showUpdateNotificationDialog() {

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);

		String updateVerstion = mIntent.getStringExtra("check_version");

		// Example: a "check_version" extra of "2.1" gives the message "2.1" followed by a space
		// and the update_notification text.
		updateVerstion = updateVerstion + " "
				+ getString(R.string.update_notification);

		updateDialog.setTitle(R.string.update_title);
		updateDialog.setMessage(updateVerstion);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes opens the Play Store listing for this package through a market URI;
						// No only closes the dialog.
						Uri uri = Uri
								.parse("market://details?id=com.quaratra.survey");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
				});
		updateDialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();

	}

	/**
	 * Asks once whether to allow notifications and records the answer in two preference files.
	 */
	private void showLocalNotificationsDialog() {
		Log.e(TAG, "showLocalNotificationsDialog");

		mLocalNotificationDialog = new CustomDialog(this);
		mLocalNotificationDialog.setOwnerActivity(this);
		mLocalNotificationDialog
				.setMessage(getString(R.string.local_notification_warning));
		mLocalNotificationDialog.setCancelable(false);
		mLocalNotificationDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing Yes or No writes the "notifications" key, which stops this
						// dialog from showing again, and key_env "push_state", which the login reads.
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putBoolean("notifications", true);
						editor.commit();
						getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE).edit().putBoolean("push_state", true).commit();
					}
				});
		mLocalNotificationDialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putBoolean("notifications", false);
						editor.commit();
						getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE).edit().putBoolean("push_state", false).commit();

						// GCM 등록 해제
						GCMRegistrar.unregister(getApplicationContext());
					}
				});
		mLocalNotificationDialog.setCanceledOnTouchOutside(false);
		mLocalNotificationDialog.show();
	}

	@Override
	public void announcementsUpdated(boolean successful) {
		Log.e(TAG, "announcementsUpdated");

		// The callback may arrive off the main thread, and views may only be changed on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Announcement> announcements = mAnnoucementModel
						.getStarredAnnouncements();

				// Flipping stops and all views are removed first so titles from the previous
				// refresh are not duplicated; with no starred announcements the flipper is left
				// empty.
				mAnnouncementsViewFlipper.stopFlipping();
				mAnnouncementsViewFlipper.removeAllViews();

				for (int announcementIndex = 0; announcementIndex < announcements
						.size(); ++announcementIndex) {
					Announcement announcement = announcements
							.get(announcementIndex);
					TextView textView = (TextView) getLayoutInflater()
							.inflate(R.layout.layout_announcement_title_view,
									null);
					// The tag holds the position in the starred list, for example 2 for the third
					// title; the footer click sends it as "starredIndex".
					textView.setTag(announcementIndex);
					mAnnouncementsViewFlipper.addView(textView);
					textView.setText(announcement.getTitle());
					Log.d(TAG, "announcement.getTitle():"
							+ announcement.getTitle());
				}

				mAnnouncementsViewFlipper.startFlipping();

			}
		});

	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		// 2초 안에 두 번 누르면 종료
		if (!mBackPressedOnce) {
			Toast.makeText(this, getString(R.string.back_button_message),
					Toast.LENGTH_SHORT).show();
			mBackPressedOnce = true;
			// After 2000 ms the handler resets mBackPressedOnce; a second back press before then
			// calls finish(). Example: presses at 0 s and 1.5 s exit, presses at 0 s and 2.5 s only
			// show the toast twice.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
		}

	}

	/**
	 * Stores the language code under "language_type" in key_env, opening that file on first use.
	 */
	private void SetLanguageType(String value) {

		Log.d(TAG, "value0:" + value);

		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor editor = sprefs.edit();
		editor.putString("language_type", value);
		editor.commit();
	}

	/**
	 * Reads "guest_login_type" from key_env, false when never written.
	 */
	private boolean getGuestLoginType() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}

		return sprefs.getBoolean("guest_login_type", false);
	}

	/**
	 * Returns the stored "dpi" value from key_env, or DENSITY_XHIGH when none is stored.
	 */
	private int getDPI() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}

		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);

	}

	/**
	 * Shared handle on the "key_env" file; each accessor opens it when still null, so none needs
	 * an earlier call.
	 */
	private SharedPreferences sprefs = null;

	@SuppressWarnings("unused")
	private boolean getCheckShowPromotionImg() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}

		return sprefs.getBoolean("check_show_promotion_img", true);
	}

	/**
	 * Stores whether the promotion image may show on later launches; commit writes it before
	 * returning.
	 */
	private void SetCheckShowPromotionImg(boolean value) {

		Log.i(TAG, "SetPushState");

		Log.d(TAG, "value0:" + value);

		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor editor = sprefs.edit();
		editor.putBoolean("check_show_promotion_img", value);
		editor.commit();
	}

	@SuppressWarnings("unused")
	private String getUserCoin() {

		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences(
					"key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getString("user_coin", "");
	}

	/**
	 * Opens WebViewActivity with the given address in the "premotion_link" extra.
	 */
	public void moveWebView(String sendUrl) {
		startActivity(new Intent(this, WebViewActivity.class).putExtra(
				"premotion_link", sendUrl));
	}

	/**
	 * Full-screen promotion popup whose image opens the promotion link and whose two buttons
	 * decide whether it shows again.
	 */
	class PromotionImageDialog extends Dialog {
		private Window mWindow;

		public PromotionImageDialog(Context context) {
			super(context);
			mWindow = getWindow();
			// Transparent background and no title bar; the title feature must be requested before
			// setContentView or Android throws.
			mWindow.setBackgroundDrawable(new ColorDrawable(
					android.graphics.Color.TRANSPARENT));
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.layout_promotion_img_dialog);

			// Assigned to the outer field before the loader starts, since doInBackground hands
			// this view to ImageDownloader.
			imgPromotion = (ImageView) findViewById(R.id.imgPromotion);

			imgPromotion.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opens PromotionWebViewActivity with the link from the launching intent; the
					// dialog stays open behind it.
					FBMainMenuActivity.this.startActivity(new Intent(
							FBMainMenuActivity.this,
							PromotionWebViewActivity.class).putExtra(
							"premotion_link",
							mIntent.getStringExtra("premotion_link")));

					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				}
			});

			// Starts the image load while the constructor runs, so the progress dialog appears as
			// the promotion dialog is being built.
			new AsyncLoadingPromotionImage().execute();

			Button btnNeverShow = (Button) findViewById(R.id.btnNeverShow);
			btnNeverShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Stores false so later launches skip the promotion unless an intent sets
					// "show_promotion".
					SetCheckShowPromotionImg(false);
					mPromotionImageDialog.dismiss();

				}
			});

			Button btnClose = (Button) findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Stores true so the promotion shows again next time.
					SetCheckShowPromotionImg(true);
					mPromotionImageDialog.dismiss();
				}
			});

		}
	}

	/**
	 * 프로모션 이미지 비동기 로딩
	 */
	class AsyncLoadingPromotionImage extends AsyncTask<String, String, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
		 * covers the whole download.
		 */
		CustomProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new CustomProgressDialog(FBMainMenuActivity.this);
			mProgressDialog.setOwnerActivity(FBMainMenuActivity.this);
			mProgressDialog.setMessage(getString(R.string.creating_test));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... aURL) {
			// Downloads the "premotion_img" address into imgPromotion; the aURL arguments are not
			// read, and the result is always null.
			ImageDownloader.download(mIntent.getStringExtra("premotion_img"),
					imgPromotion, getApplicationContext(), 1, 1);
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String file_url) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Shows a cancelable dialog with the given title and message and a Yes button with no action.
	 */
	private void customDialog(String title, String message) {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(title);
		updateDialog.setMessage(message);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();

	}

	/**
	 * Returns true when there is an active network that is connected or connecting; otherwise
	 * shows an error dialog whose Yes finishes the activity, and returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {

			CustomDialog updateDialog = new CustomDialog(this);
			updateDialog.setOwnerActivity(this);
			updateDialog.setTitle(getString(R.string.app_name));
			updateDialog.setMessage(getString(R.string.server_error));
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					});
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();

			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// KILL_ACT 요청이 오면 현재 액티비티 종료
		boolean isKill = intent.getBooleanExtra("KILL_ACT", false);
		if (isKill) {
			close();
		}

	}

	/**
	 * 현재액티비티 종료
	 */
	@SuppressWarnings("deprecation")
	private void close() {
		// Finishes first, then asks ActivityManager to restart the package: at once below SDK 8,
		// otherwise from a thread.
		finish();

		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			ActivityManager actMng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			actMng.restartPackage(getPackageName());
		} else {
			// 프로세스가 백그라운드로 내려가면 패키지를 종료하는 스레드
			new Thread(new Runnable() {

				@Override
				public void run() {

					ActivityManager actMng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					String strProcessName = getApplicationInfo().processName; // 프로세스 이름

					// Polls the running process list without end; each time this app's process
					// reports importance 400 or more, restartPackage is called, and the loop
					// yields and starts over.
					while (true) {

						List<ActivityManager.RunningAppProcessInfo> list = actMng
								.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo rap : list) {

							if (rap.processName.equals(strProcessName)) {

								if (rap.importance >= 400) {
									actMng.restartPackage(getPackageName());
								}
								Thread.yield();
								break;
							}
						}
					}
				}
			}, "Process Killer").start();

		}
	}

	/**
	 * 실행 중인 서비스를 종료하고 홈 화면으로 이동
	 */
	private void finishAllActivity() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am
				.getRunningServices(100);

		for (ActivityManager.RunningServiceInfo service : serviceList) {
			if (service.pid == android.os.Process.myPid()) {
				Intent stop = new Intent();
				stop.setComponent(service.service);
				stopService(stop);
			}
		}
		Intent launchHome = new Intent(Intent.ACTION_MAIN);
		launchHome.addCategory(Intent.CATEGORY_DEFAULT);
		launchHome.addCategory(Intent.CATEGORY_HOME);
		startActivity(launchHome);

		// The kill is posted 500 ms later so the home launch has already been requested when
		// background processes of this package are killed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				am.killBackgroundProcesses(getPackageName());
			}
		}, 500);
	}

}
