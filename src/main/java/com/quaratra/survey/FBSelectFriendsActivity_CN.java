/*
 * Shows a share screen that offers a subject's test link through several messaging apps, SMS and
 * the system share chooser. onCreate reads the subject name, test URL, first question and test id
 * from the launching intent, builds a long and a short share text into fields, sizes header text
 * by a stored screen density, and wires the buttons. The per-app buttons set up in init check that
 * the target package is installed before sending, and fall back to an alert dialog when it is not.
 * The Moments button sends the long text as a timeline message through the IWXAPI object held in
 * api, which reqToWx creates on the first click. onStart and onStop open and close an analytics
 * session, onResume loads an ad and onDestroy releases it, and the home, chat-room and back
 * actions all return to FBMainMenuActivity.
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
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

// 중국 버젼 공유 Activity
public class FBSelectFriendsActivity_CN extends Activity {

	private static final String TAG = "FBSelectFriendsActivity_CN";
	private static final boolean DEBUG = true;
	
	/**
	 * Read from the launching extras; getLong gives 0 when the key is absent.
	 */
	private Long mTestId;
	private String mSubjectName;
	private String mTestUrl;
	
	/**
	 * Subject name plus test URL, built once in onCreate and read at click time by the app
	 * buttons, the Moments message and the chooser.
	 */
	private String mShareLongText;
	/**
	 * Prefilled SMS body built from the shortened name and the URL.
	 */
	private String mShareShortText;
	private String mShareShortNameText;
	
	public static final String TEST_ID = "test_id";
	public static final String TEST_URL_KEY = "testUrl";
	public static final String SUBJECT_NAME_KEY = "subjectName";
	public static final String QUESTION1_KEY = "firstQuestion";
    	
	/**
	 * Package names passed to getApplicationInfo to test whether an app is installed, and to
	 * setPackage to route a send intent straight to that app.
	 */
	public static final String tencentWeiboPackage = "com.tencent.WBlog";
	public static final String sinaWeiboPackage = "com.sina.weibo";
	public static final String weChatPackage = "com.tencent.mm";
	public static final String weChatMomentPackage = "com.tencent.moments";
	 
	 /**
	  * Created on the first Moments click and reused on later clicks.
	  */
	 private IWXAPI api;
	 
	/** SharedPreference */
	private SharedPreferences sprefs = null;
	 
	/**
	 * Names longer than this are cut to their first three characters and wrapped in
	 * name_short_format; a five-character name keeps characters 0 to 2.
	 */
	private static final int maxNameLength = 3;
	/**
	 * Looked up at the end of onCreate, then loaded in onResume, stopped in onStop and destroyed
	 * in onDestroy, so it must be set before onResume runs.
	 */
	private AdView adView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (DEBUG)
    		Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friends_cn);      
        
        // Click handlers read the share fields only when clicked, so wiring them before the fields
        // are filled below still sends the final values.
        init();
        
        // The result is not checked; when offline a dialog appears whose button finishes the
        // activity, while onCreate goes on building the screen.
        isOnline();
    	
        Bundle extras = getIntent().getExtras();
        
        String firtQuestion = null; 
        if(extras != null){
        	mSubjectName = extras.getString(SUBJECT_NAME_KEY);
        	mTestUrl = extras.getString(TEST_URL_KEY);
        	firtQuestion = extras.getString(QUESTION1_KEY);
        	mTestId = extras.getLong(TEST_ID);
        }
        
        // Precondition: the intent must carry SUBJECT_NAME_KEY, because length() is called on the
        // name here.
        String shortNamestr = mSubjectName;
        if(shortNamestr.length() > maxNameLength)
        	shortNamestr = getString(R.string.name_short_format, shortNamestr.substring(0, maxNameLength));
        
        // Stays empty when no first-question extra is passed, so the detail view is cleared rather
        // than left with its layout text.
        String questionWithName = "";
        if(firtQuestion != null)
        	questionWithName = firtQuestion;
        mShareLongText = getString(R.string.share_string_long_format_update, mSubjectName, mTestUrl);
        
        if (DEBUG) {
        	Log.d(TAG, "mSubjectName: " + mSubjectName);
        	Log.d(TAG, "questionWithName: " + questionWithName);
        	Log.d(TAG, "mTestUrl: " + mTestUrl);
            Log.d(TAG, "mShareLongText: " + mShareLongText);
        }
         
        TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
        TextView layout_title = (TextView)findViewById(R.id.layout_title);
        TextView layout_title_detail = (TextView)findViewById(R.id.layout_title_detail);
        Button homeButton = (Button)findViewById(R.id.homeButton);
        layout_title_detail.setText(questionWithName);
        // Three density bands: at least XHIGH (320) gets the largest sizes, HIGH (240) up to below
        // XHIGH the middle ones, and below HIGH the smallest. A stored dpi of 240 picks 18, 22, 14
        // and 14 sp. getDPI returns XHIGH when nothing is stored.
        if( getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
        	headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        	layout_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        	layout_title_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        	homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else if (DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH) {
        	headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        	layout_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        	layout_title_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        	homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (DisplayMetrics.DENSITY_HIGH > getDPI()) {
        	headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        	layout_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        	layout_title_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        	homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }    
        
        // Built only after shortNamestr has been shortened, so both texts use the cut name.
        mShareShortNameText = getString(R.string.share_string_short_name_format, shortNamestr);
        mShareShortText = getString(R.string.share_string_short_format, shortNamestr, mTestUrl);
		
        Button goChatRoomButton = (Button)findViewById(R.id.goChatRoomButton);
		goChatRoomButton.setBackgroundResource(R.drawable.btn_who3);
		goChatRoomButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveMainMenu();
			}
		});
		
        // Same navigation as moveMainMenu, written inline.
        homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent i = new Intent(FBSelectFriendsActivity_CN.this, FBMainMenuActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a main menu already in the task and closes the
                // activities above it, instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
              		  Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);           
			}
		});        
        
        adView = (AdView) findViewById(R.id.ADMobAD);
    }
    
   
    private void init() {
    	
    	View imageButtonSinaWeibo = findViewById(R.id.imageButtonSinaWeibo);
        findViewById(R.id.imageButtonEtc);
        
    	imageButtonSinaWeibo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // getApplicationInfo throws when the package is not installed; any exception is
                // treated as not installed.
                boolean isApp = false;
                try {
                    getPackageManager().getApplicationInfo(sinaWeiboPackage, 0);
                    isApp = true;
                } catch(Exception e) {
                    isApp = false;
                }
                
                if(isApp) {
                    // Sends the long text through ACTION_SEND aimed only at this package.
                    shareResults(sinaWeiboPackage);
                } else {
                    showAppNotInstalledAlert();
                }
            }
        });
        
        ImageView imageButtonTencentWeibo = (ImageView)findViewById(R.id.imageButtonTencentWeibo);
        imageButtonTencentWeibo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                boolean isApp = false;
                try {
                    getPackageManager().getApplicationInfo(tencentWeiboPackage, 0);
                    isApp = true;
                } catch(Exception e) {
                    isApp = false;
                }
                
                if(isApp) {
                    shareResults(tencentWeiboPackage);
                } else {
                    showAppNotInstalledAlert();
                }
            }
        });
        
        ImageView imageButtonWechat = (ImageView)findViewById(R.id.imageButtonWechat);
        imageButtonWechat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            	boolean isApp = false;
                try {
                    getPackageManager().getApplicationInfo(weChatPackage, 0);
                    isApp = true;
                } catch(Exception e) {
                    isApp = false;
                }
                
                if(isApp) {
                    shareResults(weChatPackage); 
                } else {
                    showAppNotInstalledAlert();
                }
            }
        });
 
        ImageView imageButtonMoments = (ImageView)findViewById(R.id.imageButtonMoments);
        imageButtonMoments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean appAvailable = false;
                try {
                    // Moments posts go through the same messaging app, so its package is the one
                    // checked.
                    getPackageManager().getApplicationInfo(weChatPackage, 0);
                    appAvailable = true;
                } catch(Exception e) {
                    appAvailable = false;
                }
                
                if(appAvailable) {
                	
                	 // api is null only on the first click; registerApp then runs again on every
                	 // click.
                	 if (api == null)
                		 reqToWx();
                	 api.registerApp("YOUR_WECHAT_APP_ID");

                     // 초기화 WXTextObject 对象
                     WXTextObject textObj = new WXTextObject();
                     textObj.text = mShareLongText;

                     // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
                     WXMediaMessage msg = new WXMediaMessage();
                     msg.mediaObject = textObj;
                     msg.description = mShareLongText;

                     // 构造一个Req
                     SendMessageToWX.Req req = new SendMessageToWX.Req();
                     // Gives an id of "text" followed by the current millisecond clock value, so
                     // each request carries its own id.
                     req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                     req.message = msg;
                     // The timeline scene posts to the feed rather than into a chat.
                     req.scene = SendMessageToWX.Req.WXSceneTimeline;
                     
                     // 调用api接口发送数据到微信
                     api.sendReq(req);
                     
                } else {
                    showAppNotInstalledAlert();
                }
            }
        });        
        
        ImageView imageButtonEmail = (ImageView)findViewById(R.id.imageButtonEmail);
        imageButtonEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// ACTION_VIEW with the SMS MIME type and an sms_body extra opens an SMS composer
            	// prefilled with the short text.
            	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            	// When the task is reset from the launcher, the launched composer is cleared and
            	// the user returns to this screen.
            	sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.putExtra("sms_body", mShareShortText); 
                sendIntent.setType("vnd.android-dir/mms-sms");
                
                try {
                	startActivity(sendIntent);    
                }
                catch (ActivityNotFoundException ex) {
                	// No app handles the SMS intent, so the same not-installed alert is shown.
                	showAppNotInstalledAlert();
                }
            }
        });     
        
        ImageView imageButtonEtc = (ImageView)findViewById(R.id.imageButtonEtc);
        imageButtonEtc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The chooser lists only apps that accept plain text, so no install check is
            	// needed here.
            	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            	sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	sharingIntent.setType("text/plain");
            	sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareLongText);
            	
                if (DEBUG) {
                	Log.e(TAG, "android.content.Intent.EXTRA_TEXT: " + Intent.EXTRA_TEXT);
                	Log.e(TAG, "mShareLongText: " + mShareLongText);
                }
            	
            	startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));                
            }
        });           
    }
    
    /**
     * Builds the API object with this activity as context and signature checking on, then
     * registers the app id.
     */
    private void reqToWx() {
    	if (DEBUG)
    		Log.i(TAG, "reqToWx");
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    	api.registerApp("YOUR_WECHAT_APP_ID");
    }
    
    /**
     * A null type yields only the clock value; any other type is used as a prefix.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * A non-null package sends the text to that app alone; null shows the chooser. It returns true
     * in every case.
     */
    private boolean shareResults(String packageName) {
    	if (DEBUG) {
    		Log.i(TAG, "shareResults");
    		Log.d(TAG, "packageName:" + packageName);
    	}
    	
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_TEXT, mShareLongText);
    	
    	if(packageName != null) {
    		sendIntent.setPackage(packageName);
    		startActivity(sendIntent);
    	} else {
    		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
    	}
    	
    	return true;
    } 
    
    @Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();
		// Opened here and closed in onStop, so each visible period gets one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("3\ufffd\u0730\ufffd");
	}
	
	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
		// A fresh request each time the screen returns to the foreground.
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);      
	}
	
	private void moveMainMenu() {
		if (DEBUG)
    		Log.i(TAG, "moveMainMenu");
        Intent i = new Intent(this, FBMainMenuActivity.class);
           
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
       		  Intent.FLAG_ACTIVITY_SINGLE_TOP);	
        
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);		
	}
	
    /**
     * Shared fallback for each share path whose target is missing; the null listener means OK only
     * dismisses the dialog.
     */
    private void showAppNotInstalledAlert() {
    	if (DEBUG)
    		Log.i(TAG, "showAppNotInstalledAlert");
    	
    	CustomDialog dialog;
    	
        dialog = new CustomDialog(this);
        dialog.setMessage(getString(R.string.app_not_installed));
        dialog.setPositiveButton(getString(R.string.ok), null);
        dialog.createDialog().show();
    }

	
	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
		// Stops a pending ad load while the screen is hidden.
		adView.stopLoading();
		FlurryAgent.onEndSession(this);
	}	
	
    @Override
    protected void onDestroy() {
    	if (DEBUG) 
    		Log.i(TAG, "onDestroy");
		System.gc();   	
    	// Releases the ad view before the activity is torn down.
    	adView.destroy();
    	super.onDestroy();
    }	
    
    @Override
    public void onBackPressed() {
    	if (DEBUG) 
    		Log.i(TAG, "onBackPressed");
    	Intent i = new Intent(this, FBMainMenuActivity.class);
           
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
       		  Intent.FLAG_ACTIVITY_SINGLE_TOP);	
        
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    /**
     * Loads the "key_env" preferences once and caches them in sprefs; the stored "dpi" value
     * drives the text sizes in onCreate.
     */
    private int getDPI() {
    	if( sprefs == null )
    		sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE); 	
    	return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
    }      
    
    /**
     * 3G/Wifi 환경을 체크하여, 접속상태를 Check 하는 메소드
     * @return 접속상태 (접속이 가능하면 true return, 불가능하면 false return)
     */
    public boolean isOnline() {
        // A null active network means no connection; a network that is neither connected nor
        // connecting counts as offline too.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo == null || !netInfo.isConnectedOrConnecting()) {
        	
        	CustomDialog updateDialog = new CustomDialog(FBSelectFriendsActivity_CN.this);
        	updateDialog.setOwnerActivity(FBSelectFriendsActivity_CN.this);
        	updateDialog.setTitle(getString(R.string.app_name));
        	updateDialog.setMessage(getString(R.string.server_error));
        	updateDialog.setCancelable(true);
        	// Confirming closes this screen, since sharing needs a network.
        	updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
        	// Back can still cancel the dialog, but a touch outside it cannot.
        	updateDialog.setCanceledOnTouchOutside(false);
        	updateDialog.show();
            
            // False on offline, true otherwise; onCreate does not check this value.
            return false;
        }
        return true;
    }    
    
}
