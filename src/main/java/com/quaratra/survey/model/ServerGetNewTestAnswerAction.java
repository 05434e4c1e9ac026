/*
 * Fetches the answers for an srl from the test server and passes them to a callback. run posts the
 * request text built by AnswerModelNetSerialization as a JSON form field, reads the full reply,
 * and has the same serializer turn it into a list of Answer objects. A non-null list marks the run
 * as completed. A null list, or any URL or I/O failure, gives completed false with a null list.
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

public class ServerGetNewTestAnswerAction implements Runnable {
	
	private static final String TAG = "ServerGetNewTestAnswerAction";
	private static final boolean DEBUG = true;
	private String mSrl;
	private TestModel.NewTestAnswerCallback mCallback;
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;


	/**
	 * Neither argument is checked; a null callback only skips the report at the end of run.
	 */
	public ServerGetNewTestAnswerAction(TestModel.NewTestAnswerCallback c, String srl) {
		Log.i(TAG,"-ServerGetTestResultAction");
		mCallback = c;
		mSrl = srl;
	}
	
	public void run() {
		Log.i(TAG,"-run");
		// Remains null unless parsing returns a list, which is what the callback gets on failure.
		ArrayList<Answer> result = null;
		boolean completed = false;
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL; 

		try {
			// POST the data to the server
        	URL url = new URL(serverUrlString);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	connection.addRequestProperty("Content-type","application/x-www-form-urlencoded");
        	connection.setRequestMethod("POST");
        	connection.setConnectTimeout(connectTimeout);
        	connection.setDoInput(true); // use the connection for input also (data read from server)
        	connection.setDoOutput(true); // use the connection for output data (data written to server)
        	

			String dataToSend = AnswerModelNetSerialization.testAnswersStringFromUserSrl(mSrl);
        	Log.d(TAG,"dataToSend:"+dataToSend);        	           
        
            StringBuffer data = new StringBuffer();
		    // The body is JSON=<request text>, the form-field wrapping the server expects for
		    // urlencoded posts.
		    data.append("JSON").append("=").append(dataToSend);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(out);
            pw.write(data.toString());
            pw.flush();
            
            // Read back the response from the server
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[readBufferSize];
            // Reads until read returns -1, appending only the characters filled in each pass.
            int readCount = in.read(buf);
            while (readCount != -1) {
            	sb.append(buf, 0, readCount);
            	readCount = in.read(buf);
            }
            pw.close();
            in.close();
            
            String serverResponse = sb.toString();
            
            Log.d(TAG,"serverResponse:"+serverResponse);
            result = AnswerModelNetSerialization.getTestAnswersFromServerResponse(serverResponse);
        	// An empty list is still non-null, so a reply with no answers counts as completed.
        	if(result!=null)
        	{
        		completed = true;
        	}
        	else{
        		completed = false;
        	}
        	
		}  catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		// Called on both success and failure, after the whole exchange has finished.
		if(mCallback!=null)
			mCallback.newTestAnswerResultsCreated(completed, result);
		
		
	}

}
