/*
 * Asks the server to lengthen a test by a number of hours and, if the answer is positive, stores
 * the new length in both the saved test and its header. run posts a body built by
 * TestModelNetSerialization from the header and the hour count, reads the full reply, and extracts
 * the new hour length from it. Only a value above zero counts as success. The stored test is then
 * read, updated and written back, the in-memory header is updated, and all headers are saved
 * through the shared TestModel. The callback then receives the success flag and the returned
 * length.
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

public class ServerExtendTestAction implements Runnable {
	
	private static final String TAG = "ServerExtendTestAction";
	private static final boolean DEBUG = true;
	private TestHeader mTestHeader;
	private int mHoursToAdd;
	private TestModel.TestExtensionCallback mCallback;
	/**
	 * Timeout and buffer size come from the shared ServerConfiguration defaults.
	 */
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;

	public ServerExtendTestAction(TestHeader testHeader, int hoursToAdd, TestModel.TestExtensionCallback c) {
		Log.e(TAG,"ServerExtendTestAction-ServerExtendTestAction");
		mTestHeader = testHeader;
		mHoursToAdd = hoursToAdd;
		mCallback = c;
	}
	
	public void run() {
		Log.e(TAG,"ServerExtendTestAction-run");
		boolean success = false;
		int newHourLength = 0;
		try {
			// POST
			String serverUrlString = "https://server.example/api/index.asp";
	
        	URL url = new URL(serverUrlString);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	// Unlike the form-encoded actions, this body is written as-is with a JSON content type
        	// and is not wrapped in a JSON= field.
        	connection.addRequestProperty("Content-type","application/json");
        	connection.setRequestMethod("POST");
        	connection.setConnectTimeout(connectTimeout); 
            connection.setDoInput(true); // use the connection for input also (data read from server)
        	connection.setDoOutput(true); // use the connection for output data (data written to server)
        	
        	
        	String dataToSend = TestModelNetSerialization.extendTestStringFromExtendTime(mTestHeader, mHoursToAdd);
        	
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),"UTF8"));
            out.write(dataToSend);
            // Closing the writer flushes and closes the output stream, which must happen before
            // the reply is read.
            out.close();
            
            // Read back the response from the server
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[readBufferSize];
            int readCount = in.read(buf);
            while (readCount != -1) {
            	sb.append(buf, 0, readCount);
            	readCount = in.read(buf);
            }
        	
            in.close();
         
            
            String serverResponse = sb.toString(); 
			// The parsed value is kept even when it is zero or negative, so the callback receives
			// it in the failure case too.
			newHourLength = TestModelNetSerialization.getHoursFromServerResponse(serverResponse);
			if(newHourLength>0){ // >0 , success
				// Both the stored test and its header carry the hour length, so both are updated
				// before the headers are saved to disk.
				Test test = TestModelIo.readTestWithTestHeader(mTestHeader);
				test.setHourLength(newHourLength);
				TestModelIo.writeTestWithTestHeader(mTestHeader, test);
				
				mTestHeader.setHoursLength(newHourLength);
				TestModel.getSharedInstance(TestModel.pApp).saveTestHeaders();
				success = true;
			}
				
        	
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// Called on every path that is caught; newHourLength is still 0 if the request failed
		// before a reply was parsed.
		if(mCallback!=null)
			mCallback.testExtended(success, newHourLength);
	}
	
	
}
