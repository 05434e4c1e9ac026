/*
 * Holds the preference file key and the client settings used to build the Kakao instance.
 */
package com.kakao.example.android.common;

public class C {
    // SharedPreferences 라고 보면됨.
    public static final String PREF_KEY = "test.kakao.auth.pref.key";
    public static String CLIENT_ID = "YOUR_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Computed once at class load, so later changes to CLIENT_ID don't reach it.
     */
    public static String CLIENT_REDIRECT_URI = "kakao" + CLIENT_ID + "://exec";

}
