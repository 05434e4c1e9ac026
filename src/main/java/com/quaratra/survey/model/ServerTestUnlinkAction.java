/*
 * Asks the server, in a single POST, to unlink one test from a user id; the test is identified by
 * the header's id. The reply is read to the end and dropped, network failures are swallowed, and
 * no result reaches the caller.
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

class ServerTestUnlinkAction implements Runnable {

	private static final boolean DEBUG = true;
	private static final String TAG = "ServerTestUnlinkAction";

	private String mId;
	private TestHeader mTestHeader;

	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE_SMALL;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;

	public ServerTestUnlinkAction(String facebookId, TestHeader testHeader) {
		if (DEBUG) Log.e(TAG, "ServerTestUnlinkAction-ServerTestUnlinkAction");

		// Both values are checked here so that run can call mTestHeader.getId() without a null
		// check.
		if (facebookId == null || testHeader == null) {
			throw new IllegalArgumentException();
		}

		mId = facebookId;
		mTestHeader = testHeader;
	}

	@Override
	public void run() {

		if (DEBUG) Log.e(TAG, "ServerTestUnlinkAction-run");

		try {

			String serverUrlString = "https://api.quizhub.example/api/index.asp";
			URL serverUrl = new URL(serverUrlString);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
			serverConnection.addRequestProperty("Content-type", "application/json");
			serverConnection.setRequestMethod("POST");
			serverConnection.setConnectTimeout(connectTimeout);
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);

			// The header's id is read when run executes, not at construction.
			String dataToSend = TestModelNetSerialization.unlinkTestStringFromIdAndHeader(mId, mTestHeader.getId());

			BufferedWriter httpOut 
			= new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream(), "UTF8"));
			httpOut.write(dataToSend);
			httpOut.close();

			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));

			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[readBufferSize];
			// Draining the reply makes the request complete, but its content is never used.
			for (int charsRead = httpIn.read(readBuffer); charsRead != -1; charsRead = httpIn.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			
			httpIn.close();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
	}
}
