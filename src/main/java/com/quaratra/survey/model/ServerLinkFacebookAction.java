/*
 * Moves the server-side link for a user id from mOldId to mNewId with two POSTs to the same
 * endpoint: unlinkOldId first, then linkNewId, each skipped when its id is null. run counts the
 * change as done only if both requests return without an IOException. Only then does it store
 * mNewId through the shared TestModel, so the local id is updated only after both requests
 * returned without error. The two request methods are public and throw their failures, so other
 * actions can call them directly without going through run.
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

public class ServerLinkFacebookAction implements Runnable {

	private static final boolean DEBUG = true;
	private static final String TAG = "ServerLinkFacebookAction";
	
	private String mOldId;
	private String mNewId;
	private TestModel.LinkFacebookCallback mCallback;
	
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE_SMALL;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	
	public ServerLinkFacebookAction(String oldId, String newId, TestModel.LinkFacebookCallback callback) {
		if (DEBUG) Log.e(TAG, "ServerLinkFacebookAction-ServerLinkFacebookAction");
		
		mOldId = oldId;
		mNewId = newId;
		mCallback = callback;
	}
		
	@Override
	public void run() {

		if (DEBUG) Log.e(TAG, "ServerLinkFacebookAction-run");
		
		// no need to send if they are the same
		boolean completed = (mOldId == null) ? (mNewId == null) : mOldId.equals(mNewId);
		
		// When the ids are equal, including both null, nothing is sent and the callback reports
		// success without the stored id being changed.
		if (!completed) {
			
			String serverUrlString = "https://api.quizhub.example/api/index.asp";
			
			completed = false;
			
			try {
				// Order matters: an IOException from the unlink skips the link, so a failed unlink
				// never leads to the new id being linked as well.
				unlinkOldId(serverUrlString);
				linkNewId(serverUrlString);
				completed = true;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			
			if (completed) {
				// Reaches the shared model through the stored TestModel.pApp. This runs only after
				// both server calls succeeded.
				TestModel.getSharedInstance(TestModel.pApp).internalSetFacebookId(mNewId);
			}
		}

		if (mCallback != null) {
			// Called on every path, with true for equal ids or for two successful requests.
			mCallback.linked(completed);
		}
	}
	
	/**
	 * A null mOldId returns at once without a request. The reply is read to the end and dropped.
	 * Reading it is what makes an error status throw, since getInputStream raises an IOException
	 * for HTTP failures.
	 */
	public void unlinkOldId(String serverUrlString) throws MalformedURLException, IOException {
		if (DEBUG) Log.e(TAG, "ServerLinkFacebookAction-unlinkOldId");
		
		if (serverUrlString == null) {
			throw new IllegalArgumentException();
		}
		
		if (mOldId != null) {
			
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/json");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);
			
			String dataToSend = TestModelNetSerialization.unlinkFacebookStringFromId(mOldId);
			
			// The body and the reply are explicitly UTF-8 here, independent of the device's
			// default charset.
			BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream(), "UTF8"));
			httpOut.write(dataToSend);
			httpOut.close();
			
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));
			
			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[readBufferSize];
			for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			httpIn.close();
		}
	}
	
	/**
	 * Mirrors unlinkOldId for mNewId: a null id sends nothing, and failures surface as IOException
	 * for the caller to handle.
	 */
	public void linkNewId(String serverUrlString) throws MalformedURLException, IOException {
		if (DEBUG) Log.e(TAG, "ServerLinkFacebookAction-linkNewId");
		
		if (serverUrlString == null) {
			throw new IllegalArgumentException();
		}
		
		if (mNewId != null) {
			
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/json");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);
			
			String dataToSend = TestModelNetSerialization.linkFacebookStringFromId(mNewId);
			
			BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream(), "UTF8"));
			httpOut.write(dataToSend);
			httpOut.close();
			
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));
			
			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[readBufferSize];
			for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			httpIn.close();
		}
	}
}
