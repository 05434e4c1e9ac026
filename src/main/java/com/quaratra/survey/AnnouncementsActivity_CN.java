/*
 * Shows one fixed web page in a WebView, with a header, a home button and an ad banner. onCreate
 * sizes the header and button text from a density value stored in shared preferences, wires the
 * home button and starts the page load. HelloWebViewClient keeps later link clicks in the same
 * WebView. The banner gets a fresh request on each resume, stops loading on stop and is destroyed
 * on destroy. The home button and the back key both start FBSettingActivity.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class AnnouncementsActivity_CN extends Activity 
{
    private WebView mWebView;
    private AdView adView;
    private static final String TEST_SERVER_CN_URL = "http://cn.survey-pages.example/mit/notice.html?t=android";
    private final String TAG = "AnnouncementsActivity_CN";
    private final boolean DEBUG = true;

    @Override
    public void onCreate(Bundle icicle) {
        if (DEBUG) Log.i(TAG, "onCreate");

        super.onCreate(icicle);
        setContentView(R.layout.activity_announcements_cn);
        
        
        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        Button homeButton = (Button)findViewById(R.id.homeButton);
        
        
		// getDPI falls back to DENSITY_XHIGH (320) when no dpi is stored, so this largest size is
		// the default; a stored 240 (DENSITY_HIGH) takes the second branch for 18sp and 14sp, and
		// 160 takes the third for 14sp and 10sp.
		if(getDPI()>=DisplayMetrics.DENSITY_XHIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}else if(DisplayMetrics.DENSITY_XHIGH >getDPI() && getDPI()>=DisplayMetrics.DENSITY_HIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}else if(DisplayMetrics.DENSITY_HIGH >getDPI()){
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
        }
		
		
		
		
		
        homeButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
			 Intent mainMenuIntent = new Intent(AnnouncementsActivity_CN.this, FBSettingActivity.class);
			 // CLEAR_TOP closes the activities above an existing FBSettingActivity in the task,
			 // and SINGLE_TOP reuses that instance instead of creating a new one.
			 mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			                startActivity(mainMenuIntent);
                                          overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);                  
			            }
        });
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.loadUrl(TEST_SERVER_CN_URL);
        mWebView.setInitialScale(100);
        mWebView.setWebViewClient(new HelloWebViewClient()); 
        mWebView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
        
        
        adView = (AdView)this.findViewById(R.id.ADMobAD);
    }
    
    protected void onResume(){
        Log.e(TAG, "onResume");
        super.onResume();
        // A new request on every resume reloads the banner each time the activity comes back to
        // the foreground; adView was found in onCreate, which always runs first.
        AdRequest request = new AdRequest();
        adView.loadAd(request);
    }
    
    protected void onStop(){
        Log.e(TAG, "onStop");
        super.onStop();
        adView.stopLoading();
    }
    
    @Override
    protected void onDestroy() {
       System.gc();
       adView.destroy();
       super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// super is not called, so the default finish on back does not run here; this activity
    	// closes only when CLEAR_TOP clears it above an existing FBSettingActivity.
    	Intent mainMenuIntent = new Intent(this, FBSettingActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainMenuIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
    
    
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps navigation inside this
            // activity instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
    
    
    private SharedPreferences sprefs = null;
    
    
    
    
    private int getDPI(){
        if (sprefs == null) {
            sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
        }
        
        return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
    }
    
}
