/*
 * Sends a request to delete one user question to the test server and reports the outcome through a
 * callback. The constructor stores the callback and the question id. run does blocking network I/O
 * on whatever thread executes this Runnable: it builds a small JSON object, posts it as a form
 * field named JSON, reads the whole reply, and passes it to stringFromServerResponse, which
 * extracts the msg field. Only a msg equal to success makes the result true, and every failure
 * path reaches the same callback call with false.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDeleteUserQuestionAction implements Runnable {
	
	private static final String TAG = "ServerDeleteUserQuestionAction";
	private static final boolean DEBUG = true;
	private String mId;
	private QuestionModel.DeleteUserQuestionCallback mCallback;
	/**
	 * Connect timeout in milliseconds, as setConnectTimeout expects; it limits only connection
	 * setup, not the read loop.
	 */
	private static final int connectTimeout = 7500;
	/**
	 * Size of each chunk read from the reply; it does not cap the reply length, because the loop
	 * keeps appending chunks.
	 */
	private static final int readBufferSize = 2048;

	public ServerDeleteUserQuestionAction(QuestionModel.DeleteUserQuestionCallback c, String id) {
		Log.i(TAG,"-ServerDeleteUserQuestionAction");
		// A null id is rejected here, so run always sends a non-null question_id; the callback may
		// be null and is checked before use.
		if (id == null)
			throw new IllegalArgumentException();
		
		mCallback = c;
		mId = id;
	}
	
	public void run() {
		
		boolean result = false;
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL;
		
		try {
			String dataToSend = null;
       		// create root json object
            JSONObject topLevelObject = new JSONObject();

			// The type field selects the server operation; the object holds exactly two keys, type
			// and question_id.
			topLevelObject.put("type", "DeleteUserQuestion");
            topLevelObject.put("question_id", mId);
            
            dataToSend = topLevelObject.toString();

        	Log.d(TAG,"dataToSend:"+dataToSend);
            // POST the data to the server
        	URL url = new URL(serverUrlString);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	connection.addRequestProperty("Content-type","application/x-www-form-urlencoded");
        	connection.setRequestMethod("POST");
        	connection.setConnectTimeout(connectTimeout); 
        	connection.setDoOutput(true); // use the connection for output data (data written to server)
            connection.setDoInput(true); // use the connection for input also (data read from server)
            
            StringBuffer data = new StringBuffer();
  		    // The body is the single form pair JSON=<json text>, matching the urlencoded content
  		    // type set above.
  		    data.append("JSON").append("=").append(dataToSend);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(out);
            pw.write(data.toString());
            // The body must be flushed before getInputStream, because that call completes the
            // request and waits for the reply.
            pw.flush();

            // Read back the response from the server
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[readBufferSize];
            // read returns -1 only at end of stream, so the loop gathers the whole reply,
            // appending only the count actually read each time.
            int readCount = in.read(buf);
            while (readCount != -1) {
            	sb.append(buf, 0, readCount);
            	readCount = in.read(buf);
            }
            pw.close();
            in.close();
            
            String serverResponse = sb.toString();
            
            Log.d(TAG,"serverResponse:"+serverResponse);
        	
            // Putting the literal first means a null from stringFromServerResponse (unparsable
            // reply or no msg) does not throw and just leaves result false.
            if("success".equals(stringFromServerResponse(serverResponse)))
            	result = true;
  
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after success and after any caught exception, on the thread that ran this
		// Runnable.
		if(mCallback!=null)
			mCallback.deleteUserQuestionCompleted(result);
	}
	
	/**
	 * Parses the reply as a JSON object and returns its msg string; a reply that is not a JSON
	 * object, or has no msg key, prints a trace and yields null.
	 */
	private String stringFromServerResponse(String serverResponse){
		String result = null;
		try {
			JSONObject topLevelObjectResponse = new JSONObject(serverResponse);
			Log.d(TAG,"-topLevelObject:"+topLevelObjectResponse.toString());

			    result = topLevelObjectResponse.getString("msg");
   	
		} catch (JSONException e) {e.printStackTrace();}		
		return result;
	}

	
}
