/*
 * Startup screen that records device settings and then opens the login flow. It reads the default
 * display's metrics and the locale's language code, copies the matching pair of server URLs into
 * the static fields of ServerConfiguration, and stores the chosen language and densityDpi in the
 * "key_env" preferences that later screens read. After DELAY_TIME it sets the guest login flag to
 * true and starts FBLoginProcessActivity. Every private helper opens the preferences lazily into
 * the shared sprefs field and writes with a synchronous commit.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quaratra.survey.model.ServerConfiguration;
import com.facebook.Settings;

/**
 * A boilerplate activity that is shown when the user first opens the app.
 */
public class SplashActivity extends Activity {

	private final String TAG = "SplashActivity";
	private final boolean DEBUG = true;
	
    /**
     * Time in milliseconds before the login screen is started.
     */
	private static final int DELAY_TIME = 1500;
	
	/**
	 * These codes are compared with the locale's getLanguage() result; the chosen code is also the
	 * value stored as "language_type".
	 */
	private static final String locale_code_us = "en";	
	private static final String locale_code_ko = "ko";	
	private static final String locale_code_ja = "ja";	
	private static final String locale_code_zh_CN = "zh_CN";
	private static final String locale_code_zh = "zh";
    
	/**
	 * Each language has a pair: a test API URL and a base URL for sharing. The Chinese share URL
	 * and the default pair use the same addresses as the English ones.
	 */
	private static final String TEST_SERVER_KO_URL = 
        		"https://kr.survey-host.example/test/app/api_test.php";
    private static final String SERVER_SHARE_KO_URL
			 = "https://kr.survey-host.example/test/app/";
    
    private static final String TEST_SERVER_EN_URL = 
    		"https://en.survey-host.example/test_en/app/api_test.php";
    private static final String SERVER_SHARE_EN_URL 
		 = "https://en.survey-host.example/test_en/app/";
    
    private static final String TEST_SERVER_JA_URL = 
    		"https://jp.survey-host.example/test_ja/app/api_test.php";
	private static final String SERVER_SHARE_JA_URL 
		 = "https://jp.survey-host.example/test_ja/app/";
	
	private static final String TEST_SERVER_CN_URL = 
			"https://cn.survey-host.example/app/api_test_android.html"; 
	private static final String SERVER_SHARE_CN_URL 
		 = "https://en.survey-host.example/test_en/app/";
	
	private static final String TEST_SERVER_DEFAULT_URL = 
    		"https://en.survey-host.example/test_en/app/api_test.php";
    private static final String SERVER_SHARE_DEFAULT_URL 
		 = "https://en.survey-host.example/test_en/app/";
	
	private SharedPreferences sprefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	Log.i(TAG, "onCreate");
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splash);
        
        // Only densityDpi is kept, by SetDPI below; the width, height and x/y dpi are only logged.
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;
		
		Log.d(TAG, "metrics.densityDpi:"+String.valueOf(metrics.densityDpi));
		Log.d(TAG, "metrics.xdpi:"+String.valueOf(metrics.xdpi));
		Log.d(TAG, "metrics.ydpi:"+String.valueOf(metrics.ydpi));
		Log.d(TAG, "metrics.deviceWidth:"+String.valueOf(deviceWidth));
		Log.d(TAG, "metrics.deviceHeight:"+String.valueOf(deviceHeight));
		
		Log.d(TAG, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd:"+ getResources().getConfiguration().locale.getDisplayLanguage() );
		Log.d(TAG, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd:"+ getResources().getConfiguration().locale.getLanguage() );
        
		// Example: a device language of "ja" stores "ja" and the Japanese URL pair, while "fr"
		// matches no branch and falls to the else case, which stores "en" with the English pair.
		// Because the ServerConfiguration fields are static, the values hold for the rest of the
		// process unless something sets them again.
		String language_type = getResources().getConfiguration().locale.getLanguage();
        
        if(language_type.equals(locale_code_ko))
        {
        	SetLanguageType(locale_code_ko);
        	ServerConfiguration.TEST_SERVER_URL 	= TEST_SERVER_KO_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE 	= SERVER_SHARE_KO_URL;
        }	
        else if(language_type.equals(locale_code_ja))
        {
        	SetLanguageType(locale_code_ja);
        	ServerConfiguration.TEST_SERVER_URL 	= TEST_SERVER_JA_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE 	= SERVER_SHARE_JA_URL;
        }	
        else if(language_type.equals(locale_code_us))
        {
        	SetLanguageType(locale_code_us);
        	ServerConfiguration.TEST_SERVER_URL 	= TEST_SERVER_EN_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE 	= SERVER_SHARE_EN_URL;
        }	
        else if(language_type.equals(locale_code_zh_CN))
        {
        	SetLanguageType(locale_code_zh_CN);
        	ServerConfiguration.TEST_SERVER_URL 	= TEST_SERVER_CN_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE 	= SERVER_SHARE_CN_URL;
        }	
        else if(language_type.equals(locale_code_zh))
        {
        	SetLanguageType(locale_code_zh);
        	ServerConfiguration.TEST_SERVER_URL 	= TEST_SERVER_CN_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE 	= SERVER_SHARE_CN_URL;
        	
        }	
        else // 기본가 설정필요
        {
			SetLanguageType(locale_code_us);
        	ServerConfiguration.TEST_SERVER_URL = TEST_SERVER_EN_URL;         	
        	ServerConfiguration.SERVER_URL_SHARE = SERVER_SHARE_EN_URL;	
        }				
        
        // An xhdpi screen stores 320 here, which PromotionWebViewActivity reads back as "dpi" to
        // choose its text sizes.
        SetDPI(metrics.densityDpi);
        
        // The Handler is created on the main thread, so the Runnable runs there 1500 ms later.
        // finish() is not called, so the splash remains below the login screen in the task.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
				// The guest flag is committed before the login activity starts, so it is already
				// stored when that screen opens.
				SetGuestLoginType(true);
				startActivity(new Intent(SplashActivity.this, FBLoginProcessActivity.class));
          }
        }, DELAY_TIME);        
    }

    @Override
    public void onResume() {
        super.onResume();

        // Publish install attribution for Facebook.
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
    }
    
	@Override
	protected void onDestroy() {
		// System.gc only requests a collection; the runtime decides whether and when one happens.
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * commit() writes synchronously and returns a success flag, which is ignored here.
	 */
	private void SetLanguageType(String value0)
	{
		Log.d(TAG, "value0:"+value0);
		
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env",
				Context.MODE_PRIVATE);
    	}        	
    	    		    	
       	SharedPreferences.Editor editor = sprefs.edit();
    			
    	editor.putString("language_type", value0 );
    	
    	editor.commit(); 	    	
	}
	
	private void SetDPI(int value0)
	{
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env",
				Context.MODE_PRIVATE);
    	}        	
    	    		    	
       	SharedPreferences.Editor editor = sprefs.edit();
    			
    	editor.putInt("dpi", value0 );
    	
    	editor.commit(); 	
	}
  
	/**
	 * Both getters return false when the key has never been written.
	 */
	private boolean getFBLoginType()
	{
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env",
				Context.MODE_PRIVATE);
    	}        	
    	
		return sprefs.getBoolean("fb_login_type", false);
	}
		
	private boolean getGuestLoginType()
	{
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env",
				Context.MODE_PRIVATE);
    	}        	
    	
		return sprefs.getBoolean("guest_login_type", false);
	}
	
	/**
	 * It uses the same "guest_login_type" key that getGuestLoginType reads.
	 */
	private void SetGuestLoginType(boolean value0)
	{
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env",
				Context.MODE_PRIVATE);
    	}
    	    		    	
       	SharedPreferences.Editor editor = sprefs.edit();
		
   		editor.putBoolean("guest_login_type", value0);
   		
   		editor.commit(); 
	}		
}
