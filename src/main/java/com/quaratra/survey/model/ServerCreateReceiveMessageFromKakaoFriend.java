/*
 * Asks the server for the messages that friends have sent to one user, then hands the outcome to a
 * callback. run() posts the user's id, serialized by KakaoDataModelNetSerialization, as a form
 * field named JSON and reads the whole reply. It parses the reply twice: once into a status string
 * and once into a list of ReceiveModel entries. The callback is called at the end of run() even
 * after a URL or I/O failure, and then both of its arguments are null.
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
import java.util.ArrayList;

public class ServerCreateReceiveMessageFromKakaoFriend implements Runnable {
	private final static String TAG = "ServerCreateSendToKakaoFriendMessage";
	private static final boolean DEBUG = true;
	
	/**
	 * Size of the char chunk used by the read loop below. It affects only how many read() calls
	 * are made, not what is read.
	 */
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private KakaoModel.receiveMessageFromKakaoFriendCallback mCallback;
	private String mKakaoUserId;
	
	/**
	 * Rejects a null callback. The user id is not checked, and a null one is passed as is to the
	 * serializer.
	 */
	public ServerCreateReceiveMessageFromKakaoFriend(
			final KakaoModel.receiveMessageFromKakaoFriendCallback callback, final String kakaoUserId) {
		if(DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");
		
		if (callback == null) {
            throw new IllegalArgumentException();
        }
        mCallback = callback;
        mKakaoUserId = kakaoUserId;
	}

	@Override
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		// Both start as null, so a failure before parsing reaches the callback as two nulls.
		ArrayList<ReceiveModel> resultList = null;
		String resultValue = null;
	    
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
            // setDoOutput(true) is what allows getOutputStream() below to be used for the POST
            // body.
            connection.setDoOutput(true);
            
            
            String dataToSend = KakaoDataModelNetSerialization.stringFromKakaoId(mKakaoUserId);
            if(DEBUG) Log.d(TAG, "dataToSend:" + dataToSend);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // The body is "JSON=" followed by the serialized payload, which is appended without
            // URL encoding.
            sendData.append(paramName).append("=").append(dataToSend);
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(osw);
            pw.write(sendData.toString());
            // The body is flushed before getInputStream(), which completes the request and waits
            // for the reply.
            pw.flush();
            
            // read the answer of the server
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder readData = new StringBuilder();
            char[] readBuffer = new char[readBufferSize];
            // read() returns how many chars it filled, or -1 at end of stream. Only that many are
            // appended, so a final 10-char chunk adds 10 chars, not a whole buffer.
            for (int read = reader.read(readBuffer); read != -1; read = reader.read(readBuffer)) {
                readData.append(readBuffer, 0, read);
            }
            
            // These closes are reached only when sending and reading succeeded, because an
            // exception skips them.
            pw.close();
            reader.close();
            
            // return the result of the request to the listener
            if(DEBUG) Log.d(TAG, "readData.toString():" + readData.toString());
            resultValue = KakaoDataModelNetSerialization.getCheckAlertOfReceiveToKakaoFriendMessage(readData.toString());
            // The list is parsed independently of the status, so it can be non-null even when the
            // status below becomes "empty".
            resultList = KakaoDataModelNetSerialization.getArrayListOfReceiveToKakaoFriendMessage(readData.toString());
            // The reply is reduced to one of three values: "alert", "no", or "empty" for anything
            // else, a null from the parser included.
            if("alert".equals(resultValue)) {
            	resultValue = "alert";
            } else {
            	if("no".equals(resultValue)) {
            		resultValue = "no";
            	} else {
            		resultValue = "empty";
            	}
            }
        } catch (MalformedURLException e) {
            // the result stays unset
        } catch (IOException e) {
            // the result stays unset
        }
		// This is always true, since the constructor rejects a null callback.
		if (mCallback != null) {
            mCallback.receiveMessageFromKakaoFriendCreated(resultValue, resultList);
        }
	}
}
