/*
 * Sends a request to the test server to remove one test, identified by an id and an srl, and tells
 * the callback whether the server confirmed it. run posts a single form field named JSON with the
 * serialized request as UTF-8, reads the whole reply and extracts the removal status from it. A
 * malformed URL or any I/O failure leaves the result false. When a callback is set, it is told the
 * outcome and the id on the thread that ran run.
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

public class ServerGetNewTestRemoveAction implements Runnable {
	private TestModel.NewTestRemoveCallback mCallback;
	private String mId;
	private String mSrl;
	
	/**
	 * Only connecting is bounded by this value; reading the reply uses the connection's own read
	 * timeout.
	 */
	private final static int connectTimeout=ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private final static int readBufferSize=ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	  
	private final static String TAG="ServerGetNewTestRemoveAction";
	private final static boolean DEBUG=true;
	  
	public ServerGetNewTestRemoveAction(TestModel.NewTestRemoveCallback callback, String id, String srl) {
		if(DEBUG) Log.i(TAG, "-ServerGetTestResultAction");
		mCallback = callback;
		mId = id;
		mSrl = srl;
	}
	  
	public void run() {
		if(DEBUG) Log.i(TAG, "-run");
		boolean completed = false;//true if the server confirmed the removal.
		
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL; 
		try {
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoInput(true);
			serverConnection.setDoOutput(true);
			
			// The request payload is built from the id and srl alone; the callback plays no part
			// in it.
			String dataToSend=AnswerModelNetSerialization.testRemoveStringFromIdAndSrl(mId, mSrl);
			if(DEBUG) Log.d(TAG, "dataToSend:"+dataToSend);
			StringBuffer stringBufferRequestedByID = new StringBuffer();
			// The payload is appended as-is, without URL encoding, as the value of the single form
			// field named JSON.
			stringBufferRequestedByID.append("JSON").append("=").append(dataToSend);
			
			OutputStreamWriter outStream = new OutputStreamWriter(serverConnection.getOutputStream(),"UTF8");
			PrintWriter writer = new PrintWriter(outStream);
			writer.write(stringBufferRequestedByID.toString());
			// Flushing before getInputStream matters, because that call completes the request and
			// waits for the reply.
			writer.flush();
			
			//get answer from server
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(),"UTF8"));
			StringBuilder readData = new StringBuilder();
			char cbuf[] = new char[readBufferSize];
			// Each read fills at most readBufferSize chars, and i is the count actually read, with
			// -1 marking the end. For example, a 5000-char reply with a 2048 buffer reads 2048,
			// 2048 and 904, then -1.
			int i = httpIn.read(cbuf);
			while(i != -1) {
				readData.append(cbuf,0,i);
				i = httpIn.read(cbuf);
			}
			writer.close();
			httpIn.close();
			String serverResponse=readData.toString();
			if(DEBUG) Log.d(TAG, "serverResponse:"+serverResponse);
			String testRemove=AnswerModelNetSerialization.getTestRemoveFromServerResponse(serverResponse);
			// Only the exact, case-sensitive value "success" counts as confirmation; any other
			// value reports failure.
			if(testRemove.equals("success")){
				completed = true;
			}else{
				completed = false;
			}
		} catch (MalformedURLException e) {
			//completed false already
		} catch (IOException e) {
			//completed false already
		}
		if(mCallback != null) mCallback.newTestRemoveResultsCreated(completed, mId);
	}
}
