/*
 * Fetches the results for one test from the server and keeps a local copy up to date. run posts
 * the request built from the test header, parses results from the reply and, when results are
 * present, writes them and their update time through TestModelIo. If the reply marks the test as
 * expired, it flags the header and saves the headers. The callback then receives either the fresh
 * results or the cached ones passed to the constructor, with the success flag.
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

public class ServerGetTestResultAction implements Runnable {
	private TestModel.TestResultCallback mCallback;
	private TestHeader mTestHeader;
	/**
	 * Handed to the callback in place of fresh results whenever the fetch or parse fails. The
	 * constructor accepts null here.
	 */
	private TestResults mCachedResults;
	
	/**
	 * These values are fixed in this class rather than taken from ServerConfiguration: 7500 ms to
	 * connect and 2048-char read chunks.
	 */
	private final static int connectTimeout=7500;
	private final static int readBufferSize=2048;
	  
	private final static String TAG="ServerGetTestResultAction";
	private final static boolean DEBUG=true;
	  
	public ServerGetTestResultAction(TestHeader testHeader, TestResults cachedResults, TestModel.TestResultCallback callback) {
		if(DEBUG) Log.i(TAG, "-ServerGetTestResultAction");
		mTestHeader = testHeader;
		mCachedResults = cachedResults;
		mCallback = callback;
	}
	  
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		boolean completed = false;//true if results obtained.
		TestResults testResults = null;
		
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL; 
		try {
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoInput(true);
			serverConnection.setDoOutput(true);
			
			String dataToSend=TestModelNetSerialization.testResultsStringFromTestHeader(mTestHeader);
			if(DEBUG) Log.d(TAG, "dataToSend:"+dataToSend);
			StringBuffer stringBufferRequestedByID = new StringBuffer();
			stringBufferRequestedByID.append("JSON").append("=").append(dataToSend);
			
			OutputStreamWriter outStream = new OutputStreamWriter(serverConnection.getOutputStream(),"UTF8");
			PrintWriter writer = new PrintWriter(outStream);
			writer.write(stringBufferRequestedByID.toString());
			writer.flush();
			//get answer from server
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
			testResults=TestModelNetSerialization.getTestResultsFromServerResponse(serverResponse);
			TestModelNetSerialization.areTestResultsPaidFor(serverResponse);
			// Success is decided solely by the parser returning a non-null TestResults. Nothing is
			// written to disk otherwise.
			if(testResults != null){
				completed = true;
				// The update time and the results are both keyed by the same header. The time is
				// written first.
				TestModelIo.writeTestResultsUpdateTimeAsNow(mTestHeader);
				TestModelIo.writeTestResults(mTestHeader, testResults);
				
				boolean expirationStatus = TestModelNetSerialization.isTestExpiredFromServerResponse(serverResponse);
				// Expiry is checked only when results were parsed. The flag is persisted by saving
				// every header through the shared TestModel.
				if(expirationStatus) {
					mTestHeader.setExpired();
					TestModel.getSharedInstance(TestModel.pApp).saveTestHeaders();
				}
			}else{
				completed = false;
			}
		} catch (MalformedURLException e) {
			//completed false already
		} catch (IOException e) {
			//completed false already
		}
		// The paid argument passed to the callback is the constant true on every path.
		boolean paid = true;
		// For example, after an IOException completed stays false, so the callback receives
		// mCachedResults, which may be null, together with false.
		if(mCallback != null) mCallback.testResults(completed ? testResults : mCachedResults, completed, paid);
	}
}
