/*
 * Uploads a newly built test, with an optional bitmap, to the server and on success records it
 * locally. run() serializes the test via TestModelNetSerialization, URL-encodes it into a JSON
 * form field, posts it and parses the reply into a MakeTestResult. Only when generalLink, error
 * and useCoin are all present and error is "success" does it build a TestHeader and add it to
 * mTestSet. It then saves the headers through the shared TestModel and writes the test and the
 * shortened link through TestModelIo. The callback gets the flag, the short link, the header and
 * the coin value.
 */
package com.quaratra.survey.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.quaratra.survey.utils.UrlShortener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class ServerCreateTestAction implements Runnable {
	private final static String TAG = "ServerCreateTestAction";
	private static final boolean DEBUG = true;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	private Test mTest;
	private Bitmap mBitmap;
	private TestSet mTestSet;
	private TestModel.NewTestCallback mCallback;
	private String mSrl;
	
	/**
	 * Only test and testSet are required. The bitmap, srl and callback may be null, and with a
	 * null callback the result is dropped.
	 */
	public ServerCreateTestAction(final String srl, final Test test, final Bitmap bitmap, final TestSet testSet, TestModel.NewTestCallback callback) {
		Log.e(TAG, "ServerCreateTestAction-ServerCreateTestAction");
		if (test == null || testSet == null) {
            throw new IllegalArgumentException();
        }
		
		mTest = test;
		mBitmap = bitmap;
		mTestSet = testSet;
		mCallback = callback;
		mSrl = srl;
	}

	@Override
	public void run() {
		Log.e(TAG, "ServerCreateTestAction-run");
		boolean bResult = false;
		// These three stay null unless the success path below reaches them, and they go to the
		// callback as null otherwise.
		String hyperLink = null;
		String coin = null;
	    TestHeader newHeader = null;
	    
		// connect to server
	    String strRequest = ServerConfiguration.TEST_SERVER_URL;
        URL serverUrl;
        try {
            serverUrl = new URL(strRequest);
            HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
            
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(connectTimeout);
            // The wait for the reply is also bounded, using the same value as the connect timeout.
            connection.setReadTimeout(connectTimeout);
            
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            String dataToSend = TestModelNetSerialization.makeTestStringFromTest(mSrl, mTest, mBitmap);
            if(DEBUG) Log.d(TAG, "dataToSend:" + dataToSend);
            
            // send data
            StringBuffer sendData = new StringBuffer();
            String paramName = "JSON";
            // The payload is URL-encoded so that characters such as &, = and + inside the JSON
            // survive form decoding on the server. For example, "+" is sent as "%2B".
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
            if(DEBUG) Log.d(TAG, "readData:" + readData.toString());
            MakeTestResult outData = TestModelNetSerialization.getMakeTestResultFromServerResponse(readData.toString());
            if(outData != null) {
            	// All three fields must be present. If any is missing, the request counts as
            	// failed and coin stays null.
            	if(outData.generalLink != null && outData.error != null && outData.useCoin != null) {
            		// Coin is taken before error is checked, so a reply with error other than
            		// "success" still reports its coin value.
            		coin = outData.useCoin;
	            	if(outData.error.equals("success")) {
	            		bResult = true;
	            		// The header combines the server's testId with the local test's subject,
	            		// start time and hour length, and passes false as its last argument.
	            		newHeader = new TestHeader(outData.testId, mTest.getQuestionSubject(), mTest.getStartTime(),
	        					mTest.getHourLength(), false);
	        			// The header is added in memory before saveTestHeaders() runs, so the
	        			// saved list includes it.
	        			mTestSet.addTestHeader(newHeader);
	                    // persist the updated header list
	                    TestModel model =TestModel.getSharedInstance(TestModel.pApp);
	                    model.saveTestHeaders();

	                    TestModelIo.writeTestWithTestHeader(newHeader, mTest);
	                    // The link that is stored and returned is the shortened form of
	                    // generalLink. bResult is already true here. An IOException thrown by any
	                    // later step in this block lands in the catch below, which sets it back to
	                    // false while the header stays in mTestSet.
	                    hyperLink = UrlShortener.shortenUrl(outData.generalLink);
	                    TestModelIo.writeGeneralLinkWithTestHeader(newHeader, hyperLink);
	            	} else {
	            		bResult = false;
	            	}
            	} else {
            		bResult = false;
            	}
            } else {
            	bResult = false;
            }
        } catch (MalformedURLException e) {
            bResult = false;
        } catch (IOException e) {
            bResult = false;
        }
        
		if (mCallback != null) {
            // The constructor does not check the callback, so this null check is what decides
            // whether anyone is notified.
            mCallback.testCreated(bResult, hyperLink, newHeader, coin);
        }
	}
	    
}
