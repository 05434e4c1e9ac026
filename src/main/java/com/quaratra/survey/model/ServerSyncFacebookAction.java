/*
 * Brings a user's purchases for id mId from the server into mTestSet. run first links the id by
 * calling ServerLinkFacebookAction.linkNewId directly, then posts a sync request. A second request
 * fetches the question ids that the reply names. The reply and the id-keyed question maps then go
 * to the parser, which also collects the ids paid for. Any IOException or IllegalArgumentException
 * along the way aborts the sync with completed false. The callback always receives the outcome and
 * the paid-for list.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerSyncFacebookAction implements Runnable {

	private static final boolean DEBUG = true;
	private static final String TAG = "ServerSyncFacebookAction";

	private String mId;
	private TestSet mTestSet;
	private TestModel.SyncFacebookCallback mCallback;

	private static final int readBufferSize = 2048;
	private static final int connectTimeout = 7500;

	public ServerSyncFacebookAction(String id, TestSet testSet, TestModel.SyncFacebookCallback callback) {
		if (DEBUG) Log.e(TAG, "ServerSyncFacebookAction-ServerSyncFacebookAction");

		mId = id;
		mTestSet = testSet;
		mCallback = callback;
	}

	@Override
	public void run() {

		if (DEBUG) Log.e(TAG, "ServerSyncFacebookAction-run");
		
		// Created before the try so the callback receives a list even when the sync fails early.
		// It stays empty unless the parser fills it.
		ArrayList<Long> idsPaidFor = new ArrayList<Long>();
		boolean completed = false;

		try {

			String serverUrlString = "https://api.quizhub.example/api/index.asp";

			// A null id counts as a completed sync, with nothing to load and no request sent.
			if (mId != null) {

				// first link the id
				ServerLinkFacebookAction linkFacebookAction = new ServerLinkFacebookAction(null, mId, null);
				// Only linkNewId is called, not run, so no unlink is sent, no callback fires and
				// the id stored in TestModel is left unchanged. A link failure throws out of the
				// try before the sync request is made.
				linkFacebookAction.linkNewId(serverUrlString);

				// then sync (receive a list of purchases)
				URL serverUrl = new URL(serverUrlString);
				HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
				serverConnection.addRequestProperty("Content-type", "application/json");
				serverConnection.setRequestMethod("POST");
				serverConnection.setConnectTimeout(connectTimeout);
				serverConnection.setDoOutput(true);
				serverConnection.setDoInput(true);

				String dataToWrite = TestModelNetSerialization.syncFacebookStringFromId(mId);

				BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream()));
				httpOut.write(dataToWrite);
				httpOut.close();

				// The sync request goes out once the body is written and getInputStream is called.
				// An error status throws here and ends the sync.
				BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream()));

				StringBuilder readData = new StringBuilder();
				char[] readBuffer = new char[readBufferSize];
				// Collects the whole reply before parsing, reading up to 2048 characters at a
				// time.
				for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
					readData.append(readBuffer, 0, charsRead);
				}
				httpIn.close();

				String serverResponse = readData.toString();
				ArrayList<Long> questionIdsToFetch 
				= TestModelNetSerialization.questionsToFetchFromSyncFacebookServerResponse(serverResponse);
				HashMap<Long, SingleQuestionAnswerSet> idQuestions = new HashMap<Long, SingleQuestionAnswerSet>();
				HashMap<Long, UserQuestionAnswerSet> idUserQuestions = new HashMap<Long, UserQuestionAnswerSet>();
				// Unlike the import action's version, this one lets IOException escape. A failed
				// question fetch therefore fails the whole sync instead of building tests from
				// empty maps.
				fillMapsForQuestionsWithIds(questionIdsToFetch, serverUrlString, idQuestions, idUserQuestions);

				// The parser's boolean becomes the result, and idsPaidFor is passed in for the
				// parser to fill.
				completed = TestModelNetSerialization.fillTestsFromSyncFacebookServerResponse(serverResponse, mTestSet,
						idQuestions, idUserQuestions, idsPaidFor);

			} else {
				completed = true;
			}

		} catch (MalformedURLException e) {
		} catch (IOException|IllegalArgumentException e) {
		}

		if (mCallback != null) {
			// Reached on every path. idsPaidFor holds whatever the parser left in it, or stays
			// empty if the parser was never reached.
			mCallback.synced(completed, idsPaidFor);
		}
	}
	
	/**
	 * An empty id list returns without a request. Null arguments throw IllegalArgumentException,
	 * which run catches as a failed sync. The questions and userQuestions lists go to the parser
	 * and are then discarded, so only the two maps carry results back.
	 */
	private static void fillMapsForQuestionsWithIds(ArrayList<Long> ids, String serverUrlString,
			HashMap<Long, SingleQuestionAnswerSet> idQuestions, HashMap<Long, UserQuestionAnswerSet> idUserQuestions) throws IOException
	{
		if (DEBUG) Log.e(TAG, "ServerSyncFacebookAction-fillMapsForQuestionsWithIds");
		
		if (ids == null || serverUrlString == null || idQuestions == null || idUserQuestions == null) {
			throw new IllegalArgumentException();
		}
		
		int size = ids.size();
		
		try {
			
			if (size != 0) {
				
				URL serverUrl = new URL(serverUrlString);
				
				HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
				serverConnection.addRequestProperty("Content-type", "application/json");
				serverConnection.setRequestMethod("POST");
				serverConnection.setConnectTimeout(connectTimeout);
				serverConnection.setDoOutput(true);
				serverConnection.setDoInput(true);
				
				String dataToWrite = TestModelNetSerialization.getQuestionDataStringFromIds(ids, ServerConfiguration.getLanguageCode());
				
				BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream()));
				httpOut.write(dataToWrite);
				httpOut.close();
				
				BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream()));
				StringBuilder readData = new StringBuilder();
				char[] readBuffer = new char[readBufferSize];
				for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
					readData.append(readBuffer, 0, charsRead);
				}
				httpIn.close();
				
				ArrayList<SingleQuestionAnswerSet> questions = new ArrayList<SingleQuestionAnswerSet>();
				ArrayList<UserQuestionAnswerSet> userQuestions = new ArrayList<UserQuestionAnswerSet>();
				
				TestModelNetSerialization.fillQuestionsFromQuestionDataServerResponse(readData.toString(), questions,
						idQuestions, userQuestions, idUserQuestions);
			}
			
		} catch (IOException e) {
			// Rethrown unchanged, so network failures reach the catch in run.
			throw e;
		}
	}
}
