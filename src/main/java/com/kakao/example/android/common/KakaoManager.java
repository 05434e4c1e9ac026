/*
 * Lazily builds one shared Kakao instance from the settings in C and ties it to a private
 * SharedPreferences file. A token listener writes each new access and refresh token pair to that
 * file. Any pair saved earlier is loaded back into the instance before it is first returned.
 */
package com.kakao.example.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kakao.api.Kakao;

/* 카카오 싱글톤*/
public class KakaoManager {
    private static Kakao kakao = null;

    public static Kakao getKakao (final Context ctx) {
        // Later calls return the cached instance and ignore the Context they pass.
        if (kakao != null) {
            return kakao;
        }

        kakao = new Kakao(ctx, C.CLIENT_ID,
                C.CLIENT_SECRET, C.CLIENT_REDIRECT_URI);
        kakao.setLogLevel(Kakao.LogLevel.Debug);
        final SharedPreferences pref = ctx.getSharedPreferences(C.PREF_KEY, Context.MODE_PRIVATE);
        /* Kakao 라이브러리 내부의 리프레시 토큰 값이 갱신될 때 수행할 작업을 설정할 수 있다. 여기에서는 Preference에 갱신된 값을 넣어주고 있다. */
        final Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
            @Override
            public void onSetTokens(final String accessToken, final String refreshToken) {
                // An empty or null value in either token clears both stored keys, so a half pair
                // is never kept.
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                    pref.edit().remove("access_token").remove("refresh_token").commit();
                } else {
                    pref.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
                }
            }
        };
        kakao.setTokenListener(tokenListener);
        // Missing keys give null, so on a first run setTokens receives two nulls.
        final String accessToken = pref.getString("access_token", null);
        final String refreshToken = pref.getString("refresh_token", null);
        kakao.setTokens(accessToken, refreshToken);
        return kakao;
    }
}
