/*
 * Shows the page whose address arrives in the launching intent's "premotion_link" extra in a
 * WebView, with JavaScript, multiple windows and a "HybridApp" script bridge turned on. The
 * WebChromeClient subclass turns page alerts into a custom dialog. Confirming an alert whose text
 * equals the transfer-complete string returns the user to FBSettingActivity, and the home button
 * and the back key do the same. The header text size is chosen from a dpi value kept in the
 * "key_env" preferences, which getDPI reads lazily. The bridge hands calls from script to the
 * main-thread handler.
 */
package com.quaratra.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.survey.views.CustomDialog;

// 웹뷰 표시를 담당하는 액티비티 
public class WebViewActivity extends Activity {
	private final String TAG = WebViewActivity.class.getSimpleName();
	private final boolean DEBUG = true;

	private WebView mWebView;
	/**
	 * The handler is created during construction on the main thread, so runnables posted from the
	 * bridge run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Loaded on the first getDPI call and reused for every later call.
	 */
	private SharedPreferences sprefs = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// 전달받은 URL을 읽는다
		String m_url = getIntent().getStringExtra("premotion_link");

		mWebView = (WebView) findViewById(R.id.webview);
		// Installed before the first load so that alerts raised by the first page already go to
		// the custom dialog.
		mWebView.setWebChromeClient(new MyChromeClient());
		// Before 4.2 any page could reach app code through the bridge by reflection, so it is added
		// only from 4.2 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mWebView.addJavascriptInterface(new AndroidBridge(), "HybridApp");

		// Enable plugins like flash
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportMultipleWindows(true);

		mWebView.loadUrl(m_url);
		mWebView.setInitialScale(100);

		// 윗부분
		TextView topHeaderText = (TextView) this.findViewById(R.id.topHeaderText);
		// The three branches cover every value. With no stored dpi the default DENSITY_XHIGH (320)
		// gives 22sp, a stored 240 gives 18sp, and a stored 160 gives 14sp.
		if (this.getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		} else if (DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if (DisplayMetrics.DENSITY_HIGH > getDPI()) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		// home 버튼
		Button homeButton = (Button) this.findViewById(R.id.homeButton);
		homeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back, 0, 0, 0);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainMenuIntent = new Intent(WebViewActivity.this, FBSettingActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an FBSettingActivity already in the task.
				// The activities above it, this one included, are finished, and the existing
				// instance is reused instead of a new copy being stacked.
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				WebViewActivity.this.startActivity(mainMenuIntent);
				// Slides the new screen in from the left so the move looks like going back.
				WebViewActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

	}

	/**
	 * Loads every requested address in the same WebView and reports the request as handled.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	/**
	 * Replaces the default finish with the same return to FBSettingActivity that the home button
	 * performs.
	 */
	@Override
	public void onBackPressed() {
		Intent mainMenuIntent = new Intent(this, FBSettingActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(mainMenuIntent);
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {
		System.gc();

		super.onDestroy();
	}

	// WebChromeClient 상속받는 객체 생성
	class MyChromeClient extends WebChromeClient {
		/*
		 * JS에서 alert이 뜰때의 메시지박스를 생성한다
		 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
		 */

		@Override
		public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
			Log.e(TAG, "onJsAlert");

			Log.e(TAG, "message:" + message);
			Log.e(TAG, "url:" + url);

			// Each alert gets its own dialog. The JsResult is settled either by the positive
			// button or by cancelling.
			CustomDialog updateDialog = new CustomDialog(WebViewActivity.this);
			updateDialog.setOwnerActivity(WebViewActivity.this);
			updateDialog.setMessage(message);// 출력될 메시지
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { // 확인 버튼 이벤트
				public void onClick(DialogInterface dialog, int which) {
					// Confirmed before any navigation, so the script waiting on the alert resumes
					// even when the screen is about to change.
					result.confirm();

					// 전송 완료 메시지이면 설정 화면으로 돌아간다
					if (message.equals(getString(R.string.transter_complete_message))){
						Intent mainMenuIntent = new Intent(WebViewActivity.this, FBSettingActivity.class);
						mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						WebViewActivity.this.startActivity(mainMenuIntent);
						WebViewActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}	
				}
			});
			
			
			// Closing with the back key also answers the alert, so the page's script goes on
			updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			// Because outside touches are ignored, the dialog ends only through the button or the
			// back key, and each of these answers the JsResult.
			updateDialog.setCanceledOnTouchOutside(false); // 창 밖에 터치 막기
			updateDialog.show();
			// Returning true tells the WebView that the alert is handled here, so it shows no
			// dialog of its own.
			return true;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Only a toast is shown. resultMsg is not used, so no WebView is handed back for the
			// requested window.
			Toast.makeText(getApplicationContext(), "OnCreateWindow", Toast.LENGTH_LONG).show();

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.i("WebView", "Progress: " + String.valueOf(newProgress));

			super.onProgressChanged(view, newProgress);
		}

	}

	/*
	 * Javascript와의 Interface를 담당하는 클래스
	 */

	public class AndroidBridge {
		// Javascript로 부터 메시지를 받아처리하는 메소드
		public void setMessage(final String arg, final String arg1) {
			// Bridge calls from script arrive off the UI thread, so the work is posted to the
			// handler created with the activity.
			handler.post(new Runnable() {

				public void run() {
					Log.e(TAG, "setMessage:arg" + arg);
					Log.e(TAG, "setMessage:arg1" + arg1);

					arg.split("=");
				}
			});
		}
	}

	/**
	 * Returns the stored "dpi" value, or DENSITY_XHIGH when none was saved. onCreate calls it up
	 * to four times, and the cached preferences object serves all of these calls.
	 */
	private int getDPI() {
		if (sprefs == null)
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
}
