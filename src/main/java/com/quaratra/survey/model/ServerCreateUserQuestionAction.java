/*
 * Sends a user-written question with its answer choices to the server, and reports success plus
 * two values from the reply. run() puts the question, the srl and a JSON array of the answers into
 * one JSON object. It URL-encodes that object into a JSON form field, posts it and passes the
 * reply to UserDataModelNetSerialization.getUserDataString, which returns a string array. Element
 * 2 decides success by equalling "success", and element 1 is logged as the user's coin. Elements 0
 * and 1 go to the callback together with the original answer array.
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
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerCreateUserQuestionAction implements Runnable {
	private final static String TAG = "ServerCreateUserQuestionAction";
	private static final boolean DEBUG = true;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private TestModel.NewUserQuestionCallback mCallback;
	private String mUserQuestion = null;
	private String[] mAnswerArray;
	private String mSrl = null;
	
	/**
	 * These are the JSON key names under which the question, srl and answers are sent.
	 */
	private static final String makeTestUserQuestionsKey = "user_custom_questions";
	private static final String makeTestUserSrlKey = "make_question_srl";
	private static final String makeTestUserKakaoKey = "kakoId";
    private static final String makeTestAnswerKey = "answer";
	
	/**
	 * All four arguments are required, and a null for any of them throws IllegalArgumentException.
	 */
	public ServerCreateUserQuestionAction(final String userQuestion, final String[] answerArray, final TestModel.NewUserQuestionCallback callback, final String srl) {
		if(DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");
		
		if (userQuestion == null || callback == null || answerArray == null || srl == null) {
            throw new IllegalArgumentException();
        }
        mUserQuestion = userQuestion;
        mCallback = callback;
        mAnswerArray = answerArray;
        mSrl = srl;
	}

	@Override
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		boolean bSuccess = false;
	    // This stays null if anything fails before the reply is parsed, and the callback call
	    // guards against that.
	    String[] serverResponseUserData = null;
	    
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
            
            
            JSONObject mainObject = new JSONObject();
            
            mainObject.put(makeTestUserQuestionsKey, mUserQuestion);
            
            mainObject.put(makeTestUserSrlKey, mSrl);
            
            
            // The answers keep their array order. For example, {"Yes","No"} becomes
            // "answer":["Yes","No"].
            JSONArray answerList = new JSONArray();
            for(int i = 0; i < mAnswerArray.length; i++) {
            	answerList.put(mAnswerArray[i]);
            }
            
            mainObject.put(makeTestAnswerKey, answerList);
            
            String dataToSend = mainObject.toString();
            if(DEBUG) Log.d(TAG, "dataToSend:" + dataToSend);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // Unlike the Kakao requests, the JSON is URL-encoded before it is appended after
            // "JSON=".
            sendData.append(paramName).append("=").append(URLEncoder.encode(dataToSend, "UTF8"));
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
            serverResponseUserData = UserDataModelNetSerialization.getUserDataString(readData.toString());
            if(DEBUG) Log.d(TAG, "userCoin:" + serverResponseUserData[1]);
            
            if(serverResponseUserData[2].equals("success")) {
            	bSuccess = true;
            } else {
            	bSuccess = false;
            }
        } catch (MalformedURLException e) {
            bSuccess = false;
        } catch (IOException e) {
            bSuccess = false;
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
		if (mCallback != null) {
            // When the reply array was never assigned, both strings are passed as null. The answer
            // array always goes back as it was given.
            mCallback.userQuestionCreated(bSuccess,
            		serverResponseUserData != null ? serverResponseUserData[0] : null,
            		serverResponseUserData != null ? serverResponseUserData[1] : null, mAnswerArray);
        }
	}

}
