package com.quaratra.survey.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataModelNetSerialization {
    
    private static final String TAG = "UserDataModelNetSerialization";
    
    private static final boolean DEBUG = true;
    
	private static final String questionIdKey = "question_id";
	private static final String userCoinKey = "user_coin";
    private static final String errorKey = "error";

    // Returns the question id, user coin and error from a server response, or null if it can't be parsed.
    public static String[] getUserDataString(String serverResponse) {
        // This logs on every call, whatever the value of DEBUG.
        Log.i("UserDataModelNetSerialization","-getUserDataString") ;
        // Convert server response into JSON object.
        JSONObject topLevelObj = null;
        // The three slots are in a fixed order: [0] question id, [1] user coin, [2] error.
        String[] userData = new String[3];
        
        if(serverResponse == null) {
            // A null response throws an exception, while malformed JSON returns null. Callers need
            // to handle both.
            throw new IllegalArgumentException();
        }
        try {
            topLevelObj = new JSONObject(serverResponse);
            
            // Extract variables from the JSON object.
            userData[0] = topLevelObj.getString(questionIdKey);
            userData[1] = topLevelObj.getString(userCoinKey);
            userData[2] = topLevelObj.getString(errorKey);
        } catch (JSONException e) {            
            userData = null;
        }
        
        
        
        return userData;
    }

}
