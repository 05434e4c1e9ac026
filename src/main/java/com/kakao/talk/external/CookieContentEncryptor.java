package com.kakao.talk.external;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes the cookie file's text (Base64 of its UTF-8 bytes, on one line) and decodes it back.
 */
public class CookieContentEncryptor {

	public String encrypt(String text) throws UnsupportedEncodingException {
		// NO_WRAP keeps the encoded text on one line, with no trailing newline, so it fits on a
		// single line of the file.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public String decrypt(String data) throws UnsupportedEncodingException {
		// Base64.decode throws IllegalArgumentException when the data is not valid Base64.
		return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
	}
}
