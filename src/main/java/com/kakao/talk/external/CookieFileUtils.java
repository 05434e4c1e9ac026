/*
 * Hands a URI, or any JSON object, between runs through an encrypted file in a KakaoTalk/cookie
 * folder on external storage. saveData wraps the payload with the current time under "time" and
 * "data", encrypts the JSON text and writes it to a file named from a SHA hash of the given name.
 * readJSONObject decrypts that file and returns the payload only if it is under an hour old. It
 * deletes the file once a read gets past its existence and write checks, so a saved cookie is read
 * at most once. readUri and the private helpers map a Uri and its CookieType to and from the "uri"
 * and "type" fields.
 */
package com.kakao.talk.external;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CookieFileUtils {

    private static final String TAG = CookieFileUtils.class.getSimpleName();

	private static final String COOKIE_PATH = "/KakaoTalk/cookie";

    /**
     * One hour: 1 × 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long COOKIE_EXPIRED_TIME = 1 * 60 * 60 * 1000; // miliseconds
    private static final String KEY_URI = "uri";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATA = "data";

    /**
     * encrypt in saveData and decrypt in readJSONObject both go through this one instance.
     */
    private static final CookieContentEncryptor encryptor = new CookieContentEncryptor();

    private CookieFileUtils() {

    }

    public static void saveData(final String filename, final Uri uri, final CookieType type) {
        saveData(filename, encodeUriToJSONObject(uri, type));
    }

	public static void saveData(final String filename, final JSONObject jsonObject) {
        // The folder is created on demand. If mkdirs fails, the stream below throws, and that
        // error is only logged.
        File dir = new File(Environment.getExternalStorageDirectory() + COOKIE_PATH);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // The same name always maps to the same hashed file, and the stream truncates it, so a
        // second save under one name replaces the first.
        File file = new File(dir, getFileName(filename));

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);

            JSONObject res = new JSONObject();
            // The save time is kept inside the encrypted content rather than taken from the file's
            // timestamp.
            res.put(KEY_TIME, System.currentTimeMillis());
            res.put(KEY_DATA, jsonObject);
            String encryptedData = encryptor.encrypt(res.toString());
            IOUtils.write(encryptedData, os);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
	}

    public static JSONObject readJSONObject(final String filename) {
        File dir = new File(Environment.getExternalStorageDirectory() + COOKIE_PATH);
        File file = new File(dir, getFileName(filename));
        if(!file.exists()) {
            return null;
        }

        // An unwritable file throws a RuntimeException instead of returning null, and that file is
        // left in place.
        if(!file.canWrite()) {
            final String message = "You need the WRITE_EXTERNAL_STORAGE permission.";
            Log.w(TAG, message);
            throw new RuntimeException(message);
        }

        JSONObject jsonObject = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            String data = IOUtils.toString(is);
            JSONObject json = new JSONObject(encryptor.decrypt(data));
            long createdAt = json.getLong(KEY_TIME);
            long currentMillis = System.currentTimeMillis();
            // Example: saved at 10,000 and read at 3,609,999 gives 3,599,999 < 3,600,000, so the
            // data is returned; a read at 3,610,000 returns null.
            if (currentMillis - createdAt < COOKIE_EXPIRED_TIME) {
                jsonObject = json.getJSONObject(KEY_DATA);
            }
        } catch (Exception e) {
            // Decryption and parse errors give null, and the file is still deleted in the finally
            // block, so unreadable content is discarded.
            Log.e(TAG, e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            // delete file
            file.delete();
        }

        return jsonObject;
    }

	public static Uri readUri(final String filename){
        JSONObject json = readJSONObject(filename);
        // Null when nothing is saved, the data has expired or it can't be read; each call uses up
        // the file.
        return json == null ? null : decodeJSONObjectToUri(json);
    }

	/**
	 * Hex-encodes the SHA-1 digest two digits per byte after a leading dot, so the 20-byte digest
	 * gives a 41-character name.
	 */
	private static String getFileName(final String targetStr) {
		Formatter formatter = new Formatter();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(targetStr.getBytes("utf-8"));
			byte[] SHA = md.digest();
			for (byte b : SHA) {
				formatter.format("%02x", b);
			}
			return "." + formatter.toString();
		} catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
		} finally {
			formatter.close();
		}
	}

    /**
     * A failed put is logged, and the partly filled object is still returned.
     */
    private static JSONObject encodeUriToJSONObject(Uri uri, CookieType type) {
        JSONObject contentJson = new JSONObject();
        try {
            contentJson.put(KEY_URI, uri.toString());
            contentJson.put(KEY_TYPE, type.getType());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return contentJson;
    }

    private static Uri decodeJSONObjectToUri(JSONObject jsonObject) {
        Uri uri = null;
        try {
            String uriStr = jsonObject.getString(KEY_URI);
            // Only the uri field is read back; the stored type is not used here.
            uri = Uri.parse(uriStr);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return uri;
    }

    public static enum CookieType {
        /**
         * encodeUriToJSONObject stores the int codes 1 to 3 under "type", not the ordinals.
         */
        KakaoForPrivate(1), ChattingPlus(2), KakaoLink(3);

        private final int type;

        CookieType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }
}
