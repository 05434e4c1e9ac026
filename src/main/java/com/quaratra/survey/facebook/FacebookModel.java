/*
 * Keeps one shared Facebook session for the app. The access token and its expiry are restored from
 * the default shared preferences when the single instance is built, and written back after login,
 * token extension and logout. Callers check isUserAuthenticated, start a login with
 * authorizeIfNeeded, relay activity results through authorizeCallback, and fetch the user's id and
 * name with getFacebookId through the asynchronous runner. Outcomes come back through the two
 * callback interfaces. A null callback argument is accepted, and notification is then skipped.
 */
package com.quaratra.survey.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookModel {
    
    // MARK: Singleton
    private static FacebookModel sFacebookModel;
    /**
     * Builds the instance on the first call from the given context. Later calls return the same
     * instance and ignore their context argument.
     */
    public static FacebookModel getSharedFacebookModel(Context context) {
        if (sFacebookModel == null)
            sFacebookModel = new FacebookModel(context);
        return sFacebookModel;
    }
    
    // MARK: Callback interfaces
    public interface FacebookAuthenticationCallback {
        /**
         * Receives true only after a completed login or when a valid session already existed;
         * every logout outcome reports false.
         */
        void facebookAuthenticationCompleted(boolean success);
    }
    
    public interface FacebookBasicInfoCallback {
        /**
         * On success both strings come from the "me" response; on failure both are null.
         */
        void facebookBasicInfoReceived(boolean success, String facebookId, String facebookName);
    }

    // MARK: Private fields
    private static final String facebookApplicationId = "YOUR_FACEBOOK_APP_ID";
    /**
     * These keys are shared by storeAccessToken and restoreAccessToken. Renaming either one leaves
     * values saved earlier unread.
     */
    private static final String FACEBOOK_ACCESS_TOKEN_KEY = "FB_access_token";
    private static final String FACEBOOK_ACCESS_EXPIRATION_KEY = "FB_access_expiration";
    /**
     * The application context is kept, so the singleton holds no reference to the activity that
     * first requested it.
     */
    private Context mApplicationContext;
    /**
     * Field initializers run before the constructor body, so this object exists when
     * restoreAccessToken fills it.
     */
    private Facebook mFacebook = new Facebook(facebookApplicationId);
    /**
     * Wraps the same Facebook object, so its requests use whatever token was restored or stored
     * last.
     */
    private AsyncFacebookRunner mFacebookAsyncRunner = new AsyncFacebookRunner(mFacebook);

    // MARK: Initialization
    private FacebookModel(Context context) {
        mApplicationContext = context.getApplicationContext();
        // Restoring here means isUserAuthenticated can be true right after construction when an
        // earlier saved token is still valid.
        restoreAccessToken();
    }

    // MARK: Public interface
    public boolean isUserAuthenticated() { return mFacebook.isSessionValid(); }
    
    /**
     * Asks the SDK to extend the current token. Only a completed extension is persisted; both
     * error paths leave the stored token unchanged.
     */
    public void extendAccessTokenIfNeeded(Context context) {
        mFacebook.extendAccessToken(context, new Facebook.ServiceListener() {        
            public void onComplete(Bundle values) { 
            	storeAccessToken(); 
            }
            public void onFacebookError(FacebookError e) { /* Do nothing */ }
            public void onError(Error e) { /* Do nothing */ }
        });
    }
    
    /**
     * Requests the "me" graph path. A response with both "id" and "name" reports success. A
     * response missing either key, or text that is not valid JSON, reports false with null values,
     * and every exception path does the same.
     */
    public void getFacebookId(final FacebookBasicInfoCallback callback) {
        mFacebookAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, Object state) {
                String facebookId = null;
                String facebookName = null;
                try {
                    final JSONObject jsonData = new JSONObject(response);
                    if ((jsonData.has("id")) && (jsonData.has("name"))) {
                        facebookId = jsonData.getString("id");
                        facebookName = jsonData.getString("name");
                    }
                } catch (JSONException e) { 
                    // Do nothing
                }
                // Success is judged from facebookId alone, which is only ever set together with
                // facebookName.
                if (callback != null)
                    callback.facebookBasicInfoReceived(facebookId != null, facebookId, facebookName);
            }
            public void onMalformedURLException(MalformedURLException e, Object state) {
                if (callback != null)
                    callback.facebookBasicInfoReceived(false, null, null);
            }
            public void onIOException(IOException e, Object state) {
                if (callback != null)
                    callback.facebookBasicInfoReceived(false, null, null);
            }
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                if (callback != null)
                    callback.facebookBasicInfoReceived(false, null, null);
            }
            public void onFacebookError(FacebookError e, Object state) {
                if (callback != null)
                    callback.facebookBasicInfoReceived(false, null, null);
            }
        });
    }
    
    /**
     * Opens the SDK login only when there is no valid session. Otherwise it reports success at
     * once without any dialog.
     */
    public void authorizeIfNeeded(Activity activity, final FacebookAuthenticationCallback callback) {
        if (!isUserAuthenticated()) {
            mFacebook.authorize(activity, new Facebook.DialogListener() {
                public void onComplete(Bundle values) {
                    // Saved before notifying, so a callback that reads preferences finds the new
                    // token.
                    storeAccessToken();
                    if (callback != null)
                        callback.facebookAuthenticationCompleted(true);
                }
                public void onCancel() {
                    if (callback != null)
                        callback.facebookAuthenticationCompleted(false);
                }
                public void onFacebookError(FacebookError e) {
                    if (callback != null)
                        callback.facebookAuthenticationCompleted(false);
                }
                public void onError(DialogError e) {
                    if (callback != null)
                        callback.facebookAuthenticationCompleted(false);
                }
            });
        } else if (callback != null) {
            callback.facebookAuthenticationCompleted(true);
        }
    }
    
    /**
     * Passes the activity result unchanged to the same Facebook object that authorizeIfNeeded
     * started the login with.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Clears the token locally and persists the cleared state before the server logout. If that
     * request fails, the next construction still restores no token, because restoreAccessToken
     * skips a null token and a zero expiry.
     */
    public void logout(Context context, final FacebookAuthenticationCallback callback) {
    	mFacebook.setAccessToken(null);
    	mFacebook.setAccessExpires(0);
    	storeAccessToken();
    	mFacebookAsyncRunner.logout(context, new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, Object state) {
                if (callback != null)
                    callback.facebookAuthenticationCompleted(false);
            }
            public void onMalformedURLException(MalformedURLException e, Object state) {
                if (callback != null)
                    callback.facebookAuthenticationCompleted(false);
            }
            public void onIOException(IOException e, Object state) {
                if (callback != null)
                    callback.facebookAuthenticationCompleted(false);
            }
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                if (callback != null)
                    callback.facebookAuthenticationCompleted(false);
            }
            public void onFacebookError(FacebookError e, Object state) {
                if (callback != null)
                    callback.facebookAuthenticationCompleted(false);
            }        	
        });
    }
    
    // MARK: Private methods
    private void storeAccessToken() {
        // Writes whatever the Facebook object holds, including a null token after logout.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FACEBOOK_ACCESS_TOKEN_KEY, mFacebook.getAccessToken());
        editor.putLong(FACEBOOK_ACCESS_EXPIRATION_KEY, mFacebook.getAccessExpires());
        // commit writes synchronously, so the values are saved before this method returns.
        editor.commit();    	
    }
    
    /**
     * Applies only values that were actually stored. A missing token (null) or expiry (0) leaves
     * the Facebook object's own defaults in place.
     */
    private void restoreAccessToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        String accessToken = preferences.getString(FACEBOOK_ACCESS_TOKEN_KEY, null);
        long accessExpiration = preferences.getLong(FACEBOOK_ACCESS_EXPIRATION_KEY, 0);
        if (accessToken != null)
            mFacebook.setAccessToken(accessToken);
        if (accessExpiration != 0)
            mFacebook.setAccessExpires(accessExpiration);    	
    }
}
