/*
 * Imports a shared test from a link using two POST exchanges with the same server endpoint. run
 * resolves a possibly shortened link, extracts and decodes the test id, posts it and reads the
 * reply. The reply names question ids, and fillMapsForQuestionsWithIds fetches those in a second
 * request into maps keyed by id. The reply and the maps then go to TestModelNetSerialization,
 * which fills mTestSet. The callback gets two results once, at the end of run: whether a test
 * header was produced and whether the link was accepted.
 */
package com.quaratra.survey.model;

import android.util.Log;

import com.quaratra.survey.utils.UrlShortener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerImportUrlAction implements Runnable {
	
	private static final boolean DEBUG = true;
	private static final String TAG = "ServerImportUrlAction";
	
	/**
	 * Matched with find, so the pattern may sit anywhere in the link. The group takes everything
	 * after "id=" to the end of the line, including any later query parameters.
	 */
	private static final String answerUrlRegex = "answer.asp\\?id=(.*)";
	
	private String mUrl;
	private TestSet mTestSet;
	private TestModel.ImportUrlCallback mCallback;
	
	private static final int readBufferSize = 2048;
	private static final int connectTimeout = 7500;
	
	public ServerImportUrlAction(String url, TestSet testSet, TestModel.ImportUrlCallback callback) {
		if (DEBUG) Log.i(TAG, "ServerImportUrlAction");
		
		mUrl = url;
		mTestSet = testSet;
		mCallback = callback;
	}
	
	@Override
	public void run() {
		
		if (DEBUG) Log.i(TAG, "run");
		
		// Both flags start false, so an exception thrown before they are assigned reports a failed
		// import and an invalid link.
		boolean completed = false;
		boolean urlValid = false;
		
		try {
			
			String serverUrlString = "https://api.quizhub.example/api/index.asp";
			URL serverUrl = new URL(serverUrlString);
			
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			// Headers, method and timeout must be set before getOutputStream connects.
			// setDoOutput(true) is what lets the request carry a body.
			serverConnection.addRequestProperty("Content-type", "application/json");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);
			
			
			// A null lookup keeps the link as given, so a plain, unshortened link passes straight
			// through.
			String lookedUpUrl = UrlShortener.lookupUrl(mUrl);
			if (lookedUpUrl != null) mUrl = lookedUpUrl;
			// This is null when the link has no id part. A malformed percent escape instead makes
			// the decoder throw IllegalArgumentException, which the catch below reports as an
			// invalid link.
			String testId = getIdFromUrl(mUrl);
			String dataToWrite = TestModelNetSerialization.importTestFromUrl(testId);
			
			if (DEBUG) Log.d(TAG, "dataToWrite:" + dataToWrite);
			
			BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream()));
			httpOut.write(dataToWrite);
			httpOut.close();
			
			// getInputStream sends the request and waits for the reply. An HTTP error status
			// surfaces here as an IOException.
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream()));
			
			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[readBufferSize];
			// Appends only the charsRead characters actually filled, because a read can return
			// fewer than 2048. A return of -1 marks the end of the reply.
			for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			httpIn.close();
			String serverResponse = readData.toString();
			
			if (DEBUG) Log.d(TAG, "serverResponse:" + serverResponse);
			
			// Set before the questions are fetched. A reply that passes validation still reports a
			// valid link if later steps return null, but any exception after this point clears the
			// flag again.
			urlValid = TestModelNetSerialization.validateImportUrlServerResponse(serverResponse);

			ArrayList<Long> questionIdsToFetch 
					= TestModelNetSerialization.questionsToFetchFromImportUrlServerResponse(serverResponse);
			HashMap<Long, SingleQuestionAnswerSet> idQuestions = new HashMap<Long, SingleQuestionAnswerSet>();
			HashMap<Long, UserQuestionAnswerSet> idUserQuestions = new HashMap<Long, UserQuestionAnswerSet>();
			// Throws IllegalArgumentException if the reply yields no id list, which ends the
			// import as invalid. A network failure inside it is swallowed, so the test is built
			// from whatever the maps hold.
			fillMapsForQuestionsWithIds(questionIdsToFetch, serverUrlString, idQuestions, idUserQuestions);

			TestHeader testHeader = TestModelNetSerialization.fillTestsFromImportUrlServerResponse(serverResponse, mTestSet,
					idQuestions, idUserQuestions);
			
			// Completion depends only on a header being produced and is independent of urlValid.
			completed = (testHeader != null);
			
		} catch (MalformedURLException e) {
			urlValid = false;
		} catch (IOException|IllegalArgumentException e) {
			urlValid = false;
		}

		// Runs on the thread that executes run, after all network work, on every path including
		// failures.
		if (mCallback != null) {
			mCallback.imported(completed, urlValid);
		}
	}
	
	/**
	 * Example: a link ending "answer.asp?id=a%2Fb+c" yields "a/b c", because URLDecoder turns %2F
	 * into a slash and the plus into a space. Returns null for a null link or one that lacks the
	 * pattern.
	 */
	private static String getIdFromUrl(String url) {
		
		String s = null;
		
		if (url != null) {
			Pattern p = Pattern.compile(answerUrlRegex);
			Matcher m = p.matcher(url);
			if (m.find()) {
				String sWithPlus = m.group(1);
				try {
					s = URLDecoder.decode(sWithPlus, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Fills idQuestions and idUserQuestions from one POST that carries the ids and the current
	 * language code. An empty id list sends nothing and leaves the maps untouched. The questions
	 * and userQuestions lists are passed to the parser and then discarded, so only the maps reach
	 * the caller.
	 */
	private static void fillMapsForQuestionsWithIds(ArrayList<Long> ids, String serverUrlString,
			HashMap<Long, SingleQuestionAnswerSet> idQuestions, HashMap<Long, UserQuestionAnswerSet> idUserQuestions)
	{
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
			
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
	}
}
