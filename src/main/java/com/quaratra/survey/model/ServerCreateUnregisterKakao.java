/*
 * Asks the server to unregister a Kakao user identified by a serial, and reports success as a
 * boolean. run() serializes the serial with KakaoDataModelNetSerialization.stringFromUserSrl and
 * posts it unencoded as a JSON form field to TEST_SERVER_URL. It then checks whether
 * getUnregisterKakao extracts "success" from the reply. A URL or I/O failure leaves the flag
 * false, and the callback is called at the end either way.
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

public class ServerCreateUnregisterKakao implements Runnable {
	private final static String TAG = "ServerCreateUnregisterKakao";
	private static final boolean DEBUG = true;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private KakaoModel.kakaoUnregisterUserDataCallback mCallback;
	private String mUserSrl = null;
	
	/**
	 * The callback and the serial are both required, and a null for either throws
	 * IllegalArgumentException.
	 */
	public ServerCreateUnregisterKakao( final KakaoModel.kakaoUnregisterUserDataCallback callback, final String userSrl) {
		if(DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");
		
		if (callback == null || userSrl == null) {
            throw new IllegalArgumentException();
        }
        mCallback = callback;
        mUserSrl = userSrl;
	}

	@Override
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		// The flag stays false unless the parsed reply is exactly "success".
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
            
            String dataToSend = KakaoDataModelNetSerialization.stringFromUserSrl(mUserSrl);
            if(DEBUG) Log.d(TAG, "dataToSend:" + dataToSend);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // The serialized serial is appended after "JSON=" without URL encoding.
            sendData.append(paramName).append("=").append(dataToSend);
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(osw);
            pw.write(sendData.toString());
            pw.flush();
            
            // read the answer of the server
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder readData = new StringBuilder();
            char[] readBuffer = new char[readBufferSize];
            // The loop appends only the chars actually read on each pass, until read() returns -1.
            for (int read = reader.read(readBuffer); read != -1; read = reader.read(readBuffer)) {
                readData.append(readBuffer, 0, read);
            }
            
            pw.close();
            reader.close();
            
            // return the result of the request to the listener
            if(DEBUG) Log.d(TAG, "readData.toString():" + readData.toString());
            // With the literal first, a null from the parser counts as failure rather than
            // throwing.
            if("success".equals(KakaoDataModelNetSerialization.getUnregisterKakao(readData.toString()))) {
            	bResult = true;
            } else{
            	bResult = false;
            }
        } catch (MalformedURLException e) {
            bResult = false;
        } catch (IOException e) {
            bResult = false;
        }
        
		// The callback is never null here, because of the constructor check.
		if (mCallback != null) {
            mCallback.kakaoUnregisterUserDataCreated(bResult);
        }
	}

}
