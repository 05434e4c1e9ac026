/*
 * Asks the server to deliver a message from one user to a friend about a test, and reports success
 * as a boolean. run() serializes the three ids into a JSON form field, posts it to TEST_SERVER_URL
 * and reads the whole reply. Only a parsed result of exactly "success" counts as success. The
 * friend id is passed back with the flag, so the callback can match each outcome to its request.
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

public class ServerCreateSendToKakaoFriendMessage implements Runnable {
	private final static String TAG = "ServerCreateSendToKakaoFriendMessage";
	private static final boolean DEBUG = true;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private KakaoModel.sendToKakaoFriendMessageCallback mCallback;
	private String mKakaoUserId;
	private String mFriendUserId;
	private String mTestId;
	
	/**
	 * Only the callback is checked. Any of the three ids may be null and is passed as is to the
	 * serializer.
	 */
	public ServerCreateSendToKakaoFriendMessage(
			final KakaoModel.sendToKakaoFriendMessageCallback callback, final String kakaoUserId, final String friendUserId, final String testId) {
		if(DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");
		
		if (callback == null) {
            throw new IllegalArgumentException();
        }
        mCallback = callback;
        mKakaoUserId = kakaoUserId;
        mFriendUserId = friendUserId;
        mTestId = testId;
	}

	@Override
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		// Every failure path leaves this false, so the callback sees true only after a "success"
		// reply.
		boolean bResult = false;
	    
		// connect to server
	    String strRequest = ServerConfiguration.TEST_SERVER_URL;
        URL serverUrl;
        try {
            serverUrl = new URL(strRequest);
            HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
            
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(connectTimeout);
            
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            
            String dataToSend = KakaoDataModelNetSerialization.stringFromKakaoIdAndFriendIdAndTestId(
            		mKakaoUserId, mFriendUserId, mTestId);
            if(DEBUG) Log.d(TAG, "dataToSend:" + dataToSend);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // The serialized ids are appended after "JSON=" without URL encoding.
            sendData.append(paramName).append("=").append(dataToSend);
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(osw);
            pw.write(sendData.toString());
            // The flush must come before getInputStream(), which sends the request and blocks
            // until the reply arrives.
            pw.flush();
            
            // read the answer of the server
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder readData = new StringBuilder();
            char[] readBuffer = new char[readBufferSize];
            // Each pass appends only the chars actually read, and it stops at -1 (end of stream).
            for (int read = reader.read(readBuffer); read != -1; read = reader.read(readBuffer)) {
                readData.append(readBuffer, 0, read);
            }
            
            pw.close();
            reader.close();
            
            // return the result of the request to the listener
            if(DEBUG) Log.d(TAG, "readData.toString():" + readData.toString());
            // Putting the literal first means a null from the parser counts as failure instead of
            // throwing. For example, a result of "fail" or null gives false.
            if("success".equals(KakaoDataModelNetSerialization.getResultStringOfSendToKakaoFriendMessage(readData.toString()))) {
            	bResult = true;
            } else{
            	bResult = false;
            }
        } catch (MalformedURLException e) {
            bResult = false;
        } catch (IOException e) {
            bResult = false;
        }
        
		if (mCallback != null) {
            // The callback receives the stored friend id as given, null included.
            mCallback.sendToKakaoFriendMessageCreated(bResult, mFriendUserId);
        }
	}
}
