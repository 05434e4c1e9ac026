/*
 * Fetches the questions belonging to one user, identified by srl, and stores them as the
 * user-question list of a QuestionAnswerSet. run builds a small JSON request, posts it as the JSON
 * form field and hands the reply text to fillUserQuestion. fillUserQuestion replaces the list with
 * one entry per valid element of the reply's send_question array. Network failures and
 * request-building JSON errors leave the result false. The callback, if set, gets the result.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerGetUserQuestionAction implements Runnable {
	private QuestionModel.UpdateUserQuestionCallback mCallback;
	private QuestionAnswerSet mQuestionAnswerSet;
	private String mSrl;
	  
	private final static int connectTimeout=ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private final static int readBufferSize=ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	  
	private final static String TAG="ServerGetUserQuestionAction";
	private final static boolean DEBUG=true;
	  
	public ServerGetUserQuestionAction(QuestionAnswerSet questionAnswerSet, QuestionModel.UpdateUserQuestionCallback callback, String srl) {
		if(DEBUG) Log.i(TAG, "-"+"ServerGetUserQuestionAction");	
		if(questionAnswerSet == null) throw new IllegalArgumentException();
		mCallback = callback;
		mQuestionAnswerSet = questionAnswerSet;
		mSrl = srl;
	}
	  
	public void run() {
		boolean completed = false;//true if questions obtained.
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL;
		try {
			// The request is built directly here, with type UserQuestion and the srl under
			// user_srl, rather than through a serialization helper.
			JSONObject topLevelObjectJson = new JSONObject();
			topLevelObjectJson.put("type", "UserQuestion");
			topLevelObjectJson.put("user_srl", mSrl);
			
			String dataToSend= topLevelObjectJson.toString();
			if(DEBUG) Log.d(TAG, "dataToSend:"+dataToSend);
			
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);
				
			StringBuffer stringBufferRequestedByID = new StringBuffer();
			stringBufferRequestedByID.append("JSON").append("=").append(dataToSend);
			OutputStreamWriter outStream = new OutputStreamWriter(serverConnection.getOutputStream(),"UTF8");
			PrintWriter writer = new PrintWriter(outStream);
			writer.write(stringBufferRequestedByID.toString());
			writer.flush();
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(),"UTF8"));
			StringBuilder readData = new StringBuilder();
			char cbuf[] = new char[readBufferSize];
			int i = httpIn.read(cbuf);
			while(i != -1) {
				readData.append(cbuf,0,i);
				i = httpIn.read(cbuf);
			}
			writer.close();
			httpIn.close();
			String serverResponse=readData.toString();
			if(DEBUG) Log.d(TAG, "serverResponse:"+serverResponse);
			
			// This is false only when the reply is not a JSON object or lacks a usable
			// send_question. Skipped entries still give true.
			completed = fillUserQuestion(serverResponse);
			
		} catch (MalformedURLException e) {
			//completed false already
		} catch (IOException e) {
			//completed false already
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mCallback != null) mCallback.updateUserQuestionCompleted(completed);
	}


	private boolean fillUserQuestion(String serverResponseString) {
		try {
			JSONObject topLevelObjectResponse=new JSONObject(serverResponseString);
			// The list is cleared as soon as the top-level object parses, before send_question is
			// checked. A reply without that key therefore leaves the list empty and returns false.
			mQuestionAnswerSet.removeAllUserQuestions();
			// getString returns an array's JSON text, so this test separates an empty string,
			// meaning no questions, from an array. For example, send_question set to "" keeps the
			// list empty and returns true. A non-empty non-array string makes getJSONArray throw,
			// which returns false.
			if(!topLevelObjectResponse.getString("send_question").equals("")) {
				JSONArray responseJson=topLevelObjectResponse.getJSONArray("send_question");
				
				if(DEBUG) Log.d(TAG, "-responseJson:"+responseJson.toString());
				
				
	            // Each element has its own try, so one bad element is skipped without losing the
	            // rest. For example, with three elements where the second is not an object, two
	            // questions are added.
	            for (int i=0; i <responseJson.length(); i++) {
	            	try {
	            		JSONObject objectJson = responseJson.getJSONObject(i);
	            		fillObject(mQuestionAnswerSet,objectJson);
	            	}
	            	catch (JSONException e) {
	            		//Skip question
	            	}
	            }
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	
	private void fillObject(QuestionAnswerSet questionAnswerSet,	JSONObject objectJson) {
		if(DEBUG) Log.i(TAG, "-fillObject");
		// Both arguments must be non-null. fillUserQuestion always passes the field and a parsed
		// element.
		if(objectJson == null || questionAnswerSet == null) throw new IllegalArgumentException();
		try {
			
			// An element must carry both question_name and question_id. If either is missing, the
			// JSONException is swallowed below and nothing is added for that element.
			UserQuestionAnswerSet userQuestion = new UserQuestionAnswerSet(objectJson.getString("question_name"), objectJson.getString("question_id"));
			// The question is appended to whatever collection getUserQuestions returns. Order
			// follows the server's array.
			questionAnswerSet.getUserQuestions().add(userQuestion);
			
		} catch (JSONException e) {
			//objectJson must not have been valid
		}
	}
}
