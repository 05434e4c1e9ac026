/*
 * Shows a web page inside a JavaScript-enabled WebView, with a header and a home button whose text
 * sizes depend on screen density. The page address comes from the "premotion_link" intent extra,
 * and the density comes from the "dpi" int that SplashActivity stores in the "key_env"
 * preferences. The home button and the back key both leave through the same main-menu intent. An
 * analytics session is opened in onCreate and stopped in onDestroy.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class PromotionWebViewActivity extends Activity 
{
	private final String TAG = "PromotionWebViewActivity";
	private final boolean DEBUG = true;
	
	private WebView mWebView;
	
	private GoogleAnalyticsTracker tracker; 
	
	private SharedPreferences sprefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
	    // The session opened here stays open until onDestroy calls stopSession, and dispatch sends
	    // the page view queued just before it.
	    tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.startNewSession("UA-XXXXXXXX-X", this); 
	    tracker.trackPageView("\ufffd\ufffd\ufffd\u03b8\ufffd\ufffd");
	    tracker.dispatch(); 
		
		Intent intent = getIntent();
		String m_url = intent.getStringExtra("premotion_link"); 
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(m_url);
		// 웹뷰 설정
		mWebView.setInitialScale(100); 
		// With this client, links tapped in the page load in this same WebView instead of being
		// handed to another app.
		mWebView.setWebViewClient(new HelloWebViewClient());
		
		final TextView topHeaderText = (TextView)findViewById(R.id.topHeaderText);
		
		final Button homeButton = (Button)findViewById(R.id.homeButton);
		
		topHeaderText.setText(getString(R.string.promotion_header));
		
		// Each int falls into exactly one of the three bands, so both views are always resized:
		// 320 (DENSITY_XHIGH) gives 22 sp and 18 sp, 240 gives 18 sp and 14 sp, and 160 gives 14
		// sp and 10 sp.
		if(getDPI() >= DisplayMetrics.DENSITY_XHIGH)
		{
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		}
		else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH)
		{
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		}
		else if(DisplayMetrics.DENSITY_HIGH > getDPI() )
		{
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
		}
		
		
        
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainMenuIntent = new Intent(PromotionWebViewActivity.this, FBMainMenuActivity.class);
				// CLEAR_TOP removes the activities above an existing main menu in the task, this
				// one included, and SINGLE_TOP delivers the intent to that instance instead of
				// creating a new one.
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainMenuIntent);
				
            	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent mainMenuIntent = new Intent(PromotionWebViewActivity.this, FBMainMenuActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainMenuIntent);
		
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private class HelloWebViewClient extends WebViewClient {
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  
		  view.loadUrl(url);
		  return true;
		 }
	}
	
	@Override
	public void onDestroy() {
		tracker.stopSession();
		System.gc();
		
		super.onDestroy();
	}

	/**
	 * The preferences are opened on first use and kept in sprefs; if no "dpi" was ever stored, the
	 * result is DENSITY_XHIGH and the largest text sizes apply.
	 */
	private int getDPI()
	{
    	if(sprefs == null)
    	{
    		sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
    	}
    	
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
}
