/*
 * Asks the share server to revoke a Facebook login and reports success as a boolean. run() builds
 * a JSON object with type "revoking_facebook", the Facebook id and the token, and posts it as a
 * JSON form field to api_facebook_revoking.php under SERVER_URL_SHARE. It then reads the "error"
 * field of the JSON reply, where only "success" counts. A URL, I/O or JSON failure leaves the flag
 * false, and the callback is still called at the end.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCreateUnregisterFacebook implements Runnable {
	private final static String TAG = "ServerCreateUnregisterFacebook";
	private static final boolean DEBUG = true;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private QuestionModel.facebookUnregisterUserDataCallback mCallback;
	private String mId = null;
	private String mToken = null;
	
	/**
	 * The callback, id and token are all required, and a null for any of them throws
	 * IllegalArgumentException.
	 */
	public ServerCreateUnregisterFacebook( final QuestionModel.facebookUnregisterUserDataCallback callback, final String id, final String token) {
		if(DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");
		
		if (callback == null || id == null || token == null) {
            throw new IllegalArgumentException();
        }
        mCallback = callback;
        mId = id;
        mToken = token;
	}

	@Override
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		boolean bResult = false;
	    
		// connect to server
	    String strRequest = ServerConfiguration.SERVER_URL_SHARE + "api_facebook_revoking.php";
	    Log.e(TAG, "============================");
	    Log.e(TAG, "" + strRequest);
        URL serverUrl;
        try {
            serverUrl = new URL(strRequest);
            HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
            
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(connectTimeout);
            
            connection.setDoInput(true);
            connection.setDoOutput(true);


            JSONObject mainObject = new JSONObject();
            // The server reads these three key names from the JSON body.
            mainObject.put("type", "revoking_facebook");
            mainObject.put("facebook_id", mId);
            mainObject.put("facebook_token", mToken);
            
            String dataToSend = mainObject.toString();
            // the access token is kept out of the log
            if(DEBUG) Log.d(TAG, "dataToSend: facebook_id=" + mId);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // The JSON text is appended after "JSON=" without URL encoding.
            sendData.append(paramName).append("=").append(dataToSend);
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(osw);
            pw.write(sendData.toString());
            pw.flush();
            
            // read the answer of the server
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder readData = new StringBuilder();
            char[] readBuffer = new char[readBufferSize];
            for (int read = reader.read(readBuffer); read != -1; read = reader.read(readBuffer)) {
                readData.append(readBuffer, 0, read);
            }
            
            pw.close();
            reader.close();
            
            // return the result of the request to the listener
            if(DEBUG) Log.d(TAG, "readData.toString():" + readData.toString());
            JSONObject receiveLevel1;
			// If the reply is not JSON, or has no "error" field, a JSONException is caught here
			// and bResult stays false. For example, a reply of "{}" gives false.
			try {
				receiveLevel1 = new JSONObject(readData.toString());
				String resultValue = receiveLevel1.getString("error");
				
				if(resultValue.equals("success")) {
					bResult = true;
				} else{
					bResult = false;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        } catch (MalformedURLException e) {
            bResult = false;
        } catch (IOException e) {
            bResult = false;
        } catch (JSONException e1) {
			e1.printStackTrace();
		}
        
		// This is always true, since the constructor rejects a null callback.
		if (mCallback != null) {
            mCallback.facebookUnregisterUserDataCreated(bResult);
        }
	}
}
