// Stand-in for the Kakao SDK v1 client (com.kakao.api.Kakao): keeps the tokens it is given and
// tells the token listener each time they are set.
package com.kakao.api;

import android.content.Context;

public class Kakao {
	public enum LogLevel {
		Debug
	}

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private LogLevel mLogLevel;
	private KakaoTokenListener mTokenListener;
	private String mAccessToken;
	private String mRefreshToken;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
	}

	public void setLogLevel(LogLevel logLevel) {
		mLogLevel = logLevel;
	}

	public void setTokenListener(KakaoTokenListener tokenListener) {
		mTokenListener = tokenListener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		if (mTokenListener != null)
			mTokenListener.onSetTokens(mAccessToken, mRefreshToken);
	}
}
