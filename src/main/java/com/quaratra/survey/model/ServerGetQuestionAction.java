/*
 * Brings a shared QuestionAnswerSet up to date with the server in a fixed order. First it fetches
 * the popular and new question ids together with the server's question revision. Only when that
 * revision is newer than the local one does it download the full question set into the same
 * object. It then replaces the popular and new lists, stamps the update time and saves through the
 * shared QuestionModel. Every request uses the same POST shape: a form field named JSON sent as
 * UTF-8, with the whole reply read into a string. A malformed URL or I/O failure stops the
 * sequence before the save, and the callback, if any, receives the completion flag.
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

class ServerGetQuestionAction implements Runnable {
	private QuestionModel.UpdateQuestionCallback mCallback;
	private QuestionAnswerSet mQuestionAnswerSet;
	  
	private final static int connectTimeout=ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private final static int readBufferSize=ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	  
	private final static String TAG="ServerGetQuestionAction";
	private final static boolean DEBUG=true;
	  
	public ServerGetQuestionAction(QuestionAnswerSet questions, QuestionModel.UpdateQuestionCallback callback) {
		if(DEBUG) Log.i(TAG, "-"+"ServerGetQuestionAction");	
		// A null set is rejected at construction because every step of run mutates it. The
		// callback may be null.
		if(questions == null) throw new IllegalArgumentException();
		mCallback=callback;
		mQuestionAnswerSet=questions;
	}
	  
	public void run() {
		if(DEBUG) Log.i(TAG, "-"+"run");
		boolean completed = false;//true if questions obtained.
		
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL; 
		try {
			// Both lists start empty and are filled in place by getPopularQuestions, so they are
			// ready for the updates further down.
			ArrayList<Long> popularIds = new ArrayList<Long>();//Holds list of pop qid from server.
			ArrayList<Long> newIds = new ArrayList<Long>();
			long questionRevision = getPopularQuestions(serverUrlString, popularIds, newIds);//update revision of server
			if(DEBUG) Log.d(TAG, "questionRevision:"+questionRevision);
			if(DEBUG) Log.d(TAG, "mQuestionAnswerSet.getQuestionRevision():"+mQuestionAnswerSet.getQuestionRevision());
			// For example, a server revision of 12 against a local 10 triggers the full download.
			// A local 12 skips it, and only the popular and new lists below are refreshed.
			if(questionRevision > mQuestionAnswerSet.getQuestionRevision()){//if there are update, refresh normal questions
				Log.e(TAG, "test========================");
				getAllQuestionsAndFillQuestions(serverUrlString);
				long newQuestionRevision = mQuestionAnswerSet.getQuestionRevision();
				if(newQuestionRevision > questionRevision) {
					//If after fill questions the revision number is "inconsistent" with server's
					//question revision number this function restores the consistency by filling
					//up the popular questions 
					getPopularQuestions(serverUrlString, popularIds, newIds);
				}
			}
			// These lists are replaced on every successful run, whether or not the full question
			// set was downloaded.
			updatePopularQuestions(popularIds);
			updateNewQuestions(newIds);
			mQuestionAnswerSet.setLastUpdateTimeToNow();
			
			// Reached only if every request above succeeded, so a network failure never writes the
			// set to disk. completed becomes true only after this call returns.
			QuestionModel.getSharedInstance(QuestionModel.pApp).saveQuestionsToDisk();
			completed = true;
		} catch (MalformedURLException e) {
			//completed false already
		} catch (IOException e) {
			//completed false already
		}
		if(mCallback != null) mCallback.updateCompleted(completed);
	}
	/**
	 * Fills the popular questions and new questions from JSON response
	 * @return the question revision reported by the server
	 */
	private static long getPopularQuestions(String serverUrlString, ArrayList<Long> idsToFill,
												ArrayList<Long> newIdsToFill) throws MalformedURLException, IOException {
		// This method is static and uses no instance state. The caller's lists receive the ids,
		// and the revision comes back as the return value.
		if(DEBUG) Log.i(TAG, "-"+"getPopularQuestions");
		if((serverUrlString==null)||(idsToFill==null)||(newIdsToFill==null)) {
			throw new IllegalArgumentException();
		}
		String dataToSend=QuestionModelNetSerialization.getPopularQuestionsString();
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
		long latestRevision=QuestionModelNetSerialization.getPopularQuestionsAndRevisionFromServerResponse(serverResponse, idsToFill, newIdsToFill);
		return latestRevision;
	}
	
	/**
	 * The request carries the language code from ServerConfiguration, so the downloaded questions
	 * are for that language.
	 */
	private void getAllQuestionsAndFillQuestions(String serverUrlString) throws MalformedURLException, IOException {
		if(DEBUG) Log.i(TAG, "-"+"getAllQuestionsAndFillQuestions");
		if(serverUrlString==null) {
			throw new IllegalArgumentException();
		}
		String dataToSend=QuestionModelNetSerialization.getAllQuestionsStringWithLanguage(ServerConfiguration.getLanguageCode());
		if(DEBUG) Log.d(TAG, "-dataToSend:"+dataToSend);
		
		URL serverUrl = new URL(serverUrlString);
		HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
		serverConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
		serverConnection.setRequestMethod("POST");
		serverConnection.setConnectTimeout(connectTimeout);
		serverConnection.setDoInput(true);
		serverConnection.setDoOutput(true);
	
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
		// The parser writes straight into mQuestionAnswerSet. run reads the revision again
		// afterwards to see what this fill stored.
		QuestionModelNetSerialization.fillNormalQuestionsFromServerResponse(serverResponse, mQuestionAnswerSet);
	}
	private void updatePopularQuestions(ArrayList<Long> popularIds) {
		if(DEBUG) Log.i(TAG, "-"+"updatePopularQuestions");
		if(popularIds == null) {
			throw new IllegalArgumentException();
		}
		// Clearing before re-adding makes the set mirror the server's list in the server's order.
		// An empty list leaves no popular questions.
		mQuestionAnswerSet.removeAllPopularQuestions();
		for(int i=0;i<popularIds.size();i++) {
			mQuestionAnswerSet.addPopularQuestionWithId(popularIds.get(i));
		}
	}
	private void updateNewQuestions(ArrayList<Long> newIds) {
		if(DEBUG) Log.i(TAG, "-"+"updatePopularQuestions");
		if(newIds == null) {
			throw new IllegalArgumentException();
		}
		// Same clear-then-add pattern as the popular list. An empty id list leaves no new
		// questions.
		mQuestionAnswerSet.removeAllNewQuestions();
		for(int i=0;i<newIds.size();i++) {
			mQuestionAnswerSet.addNewQuestionWithId(newIds.get(i));
		}
	}
}
