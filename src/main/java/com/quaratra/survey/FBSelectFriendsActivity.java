/*
 * Shows a share screen for a finished test. It reads the subject name, test URL, question text and
 * test id from the launching intent, and builds a long share message and a shortened SMS message
 * from string resources. Its buttons send the long text to KakaoTalk, KakaoStory, Facebook or
 * Twitter, the short text to the messaging app, or the long text through a system chooser. Text
 * sizes come from a density stored in shared preferences. An ad is loaded on each resume, and an
 * analytics session runs from onStart to onStop. The home button, the chat-room button and Back
 * all go to FBMainMenuActivity.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.survey.views.CustomDialog;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class FBSelectFriendsActivity extends Activity 
{
	/**
	 * Names longer than this are cut to their first three characters before going into the short
	 * share text; a five-character name keeps three, then is wrapped by the name_short_format
	 * resource.
	 */
	private static final int maxNameLength = 3;
	public static final String TEST_URL_KEY = "testUrl" ;
	public static final String QUESTION1_KEY = "firstQuestion" ;
	public static final String SUBJECT_NAME_KEY = "subjectName";
	public static final String TEST_ID = "test_id";
	
	public static final String kakaoTalkPackage   = "com.kakao.talk";
	public static final String kakaoStoryPackage  = "com.kakao.story";
	public static final String facebookPackage    = "com.facebook.katana";
	public static final String twitterPackage     = "com.twitter.android"; 
	
	private String mTestUrl;
	private String mSubjectName;
	private String mShareShortText;
	private String mShareLongText;
	private SharedPreferences sprefs = null;
	private AdView adView;
	private Long mTestId;
	private View mKakaoButton;
    private static final String TAG = "FBSelectFriendsActivity";
    private static final boolean DEBUG = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if (DEBUG) Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friends_ex);

		// init must run after setContentView, because it looks up the share buttons in the
		// inflated layout.
		init();
		// The result is ignored: when offline, isOnline only shows a dialog whose button finishes
		// the activity, and the setup below still runs.
		isOnline();
				
		String questionWithName = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSubjectName 	= extras.getString(SUBJECT_NAME_KEY);
			mTestUrl 		= extras.getString(TEST_URL_KEY);
			questionWithName = extras.getString(QUESTION1_KEY);
			// getLong returns 0 when the extra is absent.
			mTestId = extras.getLong(TEST_ID);
		}
		        
		// shortSubName feeds only the short SMS text; the long text always uses the full name.
		String shortSubName = mSubjectName;
		if (mSubjectName.length() > maxNameLength) { 
			shortSubName = getString(R.string.name_short_format, mSubjectName.substring(0, maxNameLength));
		}

		
		// An absent question becomes an empty string, so the detail view shows nothing rather than
		// a null.
		if (questionWithName == null) 
		    questionWithName = "";		
		
		mShareLongText = getString(R.string.share_string_long_format_update, mSubjectName, mTestUrl);
		if (DEBUG) Log.d(TAG, "mSubjectName: " + mSubjectName);
		if (DEBUG) Log.d(TAG, "questionWithName: " + questionWithName);
		if (DEBUG) Log.d(TAG, "mTestUrl: " + mTestUrl);
		if (DEBUG) Log.d(TAG, "mShareLongText: " + mShareLongText);

		TextView tvHeaderText 		= (TextView)findViewById(R.id.headerTextView);
		TextView tvTitle 		= (TextView)findViewById(R.id.layout_title);
		TextView tvTitleDetail 		= (TextView)findViewById(R.id.layout_title_detail);
		Button btnHeaderText 		= (Button)findViewById(R.id.homeButton);
		tvTitleDetail.setText(questionWithName);
		
		// Three size tiers by stored density: xhigh and up, high up to below xhigh, and below
		// high. The default returned by getDPI falls in the first tier, so the largest sizes are
		// used when nothing was stored.
		if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
			tvHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			tvTitleDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			btnHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
			tvHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			tvTitleDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			btnHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}else if(DisplayMetrics.DENSITY_HIGH > getDPI()){
			tvHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvTitleDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			btnHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		// Read only by the message button's listener in init.
		mShareShortText = getString(R.string.share_string_short_format, shortSubName, mTestUrl);				
		
		Button goChatRoomButton = (Button) findViewById(R.id.goChatRoomButton);
		goChatRoomButton.setBackgroundResource(R.drawable.btn_who3);		
		goChatRoomButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{			
				moveMainMenu();
			}
		});

		// Same navigation as moveMainMenu and onBackPressed: CLEAR_TOP with SINGLE_TOP brings an
		// existing main menu to the front and drops the activities above it, instead of stacking a
		// new copy.
		btnHeaderText.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(FBSelectFriendsActivity.this, FBMainMenuActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		// Set here and then used by onResume, onStop and onDestroy.
		adView = (AdView) findViewById(R.id.ADMobAD);
	}
	
	private void init()
	{
		mKakaoButton = findViewById(R.id.imageButtonKakao);

		ImageView btnEtc = (ImageView) findViewById(R.id.imageButtonEtc);

		// KakaoTalk has no installed check; if the package is missing, startActivity in
		// shareResults throws ActivityNotFoundException and the not-installed alert is shown.
		mKakaoButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					shareResults(kakaoTalkPackage);
				} catch (ActivityNotFoundException e) {
					showAppNotInstalledAlert();
				}
			}
		});

		ImageView btnKakaoStory = (ImageView) findViewById(R.id.imageButtonKakaoStory);
		btnKakaoStory.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
					
				boolean installed = false;    

				// getApplicationInfo throws when the package is missing, so installed stays false
				// and the alert is shown instead of trying the share.
				try {
					getPackageManager().getApplicationInfo(kakaoStoryPackage, 0);
					installed = true;
				} catch (Exception e) {
				}
				if(installed)	shareResults(kakaoStoryPackage);
				else showAppNotInstalledAlert();
			}
		});
		

		ImageView btnFacebook = (ImageView) findViewById(R.id.imageButtonFacebook);
		btnFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				boolean installed = false;  

				try {
					getPackageManager().getApplicationInfo(facebookPackage, 0);
					installed = true;
				} catch (Exception e) {
				}
				if(installed) shareResults(facebookPackage);
				else showAppNotInstalledAlert();
			}
		});

		ImageView btnTwitter = (ImageView) findViewById(R.id.imageButtonTwitter);
		btnTwitter.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				boolean installed = false;  

				try {
					getPackageManager().getApplicationInfo(twitterPackage, 0);
					installed = true;
				} catch (Exception e) {
				}
				if(installed) shareResults(twitterPackage);
				else showAppNotInstalledAlert();
			}
		});

		ImageView btnMessage = (ImageView) findViewById(R.id.imageButtonMessage);
		btnMessage.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The short text goes in the sms_body extra with the MMS/SMS directory type; if no
				// app handles that type, the not-installed alert is shown.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.putExtra("sms_body", mShareShortText); 
				intent.setType("vnd.android-dir/mms-sms");

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showAppNotInstalledAlert();
				}
			}
		});

		btnEtc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends the long text through a chooser without naming a package, the same path
				// shareResults takes for a null package.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, mShareLongText);
				Log.e(TAG, "android.content.Intent.EXTRA_TEXT: android.intent.extra.TEXT");
				Log.e(TAG, "mShareLongText: " + mShareLongText);
				startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
			}
		});	
	}

	
	
	/**
	 * Sends mShareLongText as plain text. A non-null package targets that app directly, so
	 * startActivity throws ActivityNotFoundException if the app can't take the intent, and each
	 * caller decides whether to catch it. A null package opens a chooser instead. It returns true
	 * on every path that doesn't throw.
	 */
	private boolean shareResults(String packageName) 
	{
		if (DEBUG) Log.i(TAG, "shareResults");
		if (DEBUG) Log.d(TAG, "packageName:"+ packageName);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Marks the started activity to be cleared from this task when the task is reset, so
		// relaunching the app from the launcher doesn't land in the share target.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, mShareLongText);
		if (packageName != null) {
			shareIntent.setPackage(packageName);
			startActivity(shareIntent);
		} else {
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}		
		
		return true;
	}	
	
	@Override
	protected void onStart() 
	{
		Log.e(TAG, "onStart");
		super.onStart();
		// Starts the analytics session that onStop ends, then logs an event.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("3\ufffd\u0730\ufffd");
	}
	
	@Override
	protected void onResume() 
	{
		Log.e(TAG, "onResume");		
		super.onResume();
		// A fresh ad request is made on every resume, not only on the first start.
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);		
	}	
	
	private void moveMainMenu()
	{
		if (DEBUG) Log.i(TAG, "moveMainMenu");

		Intent i = new Intent(this, FBMainMenuActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
	}
	private void showAppNotInstalledAlert()
	{
		if (DEBUG) Log.i(TAG, "showAppNotInstalledAlert");

		// Only an OK button is added, with no listener attached.
		CustomDialog builder = new CustomDialog(this);

		builder.setMessage(getString(R.string.app_not_installed));
		builder.setPositiveButton(getString(R.string.ok), null);

		builder.createDialog().show();
	}

	@Override
	protected void onStop() 
	{
		Log.e(TAG, "onStop");
		super.onStop();
		// Pairs with loadAd in onResume and with the session started in onStart.
		adView.stopLoading();
		FlurryAgent.onEndSession(this);		
	}
	
	@Override
	protected void onDestroy() {
		if (DEBUG) Log.i(TAG, "onDestroy");
		System.gc();
		adView.destroy();
		super.onDestroy();
	}
	@Override
	public void onBackPressed() 
	{
		if (DEBUG) Log.i(TAG, "onBackPressed");
		
		// Back does not simply finish this screen; it opens the main menu like the home button. If
		// the menu is already in the task beneath this screen, CLEAR_TOP removes this activity.
		Intent i = new Intent(this, FBMainMenuActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
	}
	// Stored screen density, 320 if none was saved
	private int getDPI(){
		
		// The preferences are fetched once and cached in sprefs, since onCreate calls getDPI
		// several times while choosing a size tier.
		if(sprefs == null)
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
	
	/**
	 * Returns whether an active network is connected or connecting. When there is none, it shows a
	 * dialog and returns false: touching outside the dialog does not close it, but it can be
	 * cancelled, and its yes button finishes the activity.
	 */
	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
		
			CustomDialog builder = new CustomDialog(this);
			builder.setOwnerActivity(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.server_error));
			builder.setCancelable(true);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
		    builder.setCanceledOnTouchOutside(false);
		    builder.show();

			return false;
		} else
			return true;
	}
}
