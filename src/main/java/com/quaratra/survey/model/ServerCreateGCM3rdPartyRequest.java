/*
 * Sends the device's push registration id and the stored user serial to the server on a background
 * thread. The constructor keeps the context and id. run reads the serial from preferences, posts
 * both as the JSON form field to the test server URL, reads the reply and parses it. There is no
 * callback, and a successful reply, a "false" reply and a caught I/O failure all end run the same
 * way, so no caller sees the outcome.
 */
package com.quaratra.survey.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerCreateGCM3rdPartyRequest  extends Thread {
   
    private static final String TAG = "ServerCreateGCM3rdPartyRequest"; 
    private static final boolean DEBUG = true;  
    
    private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
    private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;    
    
    private Context mContext;
    private String mReg_id;
    /**
     * Opened on first use and then shared by both getters, so each instance looks up the
     * preferences file once.
     */
    private SharedPreferences sprefs = null;
    

	public ServerCreateGCM3rdPartyRequest(Context ctx, String reg_id) {
		if (DEBUG) Log.i(TAG, "-ServerCreateGCM3rdPartyRequest");   			
		mContext = ctx;
		mReg_id = reg_id;
	}

    @Override
    public void run() {
    	
    	// The thread was built without a Runnable, so this call does nothing.
    	super.run();
    	
        if (DEBUG) Log.i(TAG, "-run");    
        
        String urlString = ServerConfiguration.TEST_SERVER_URL;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(connectTimeout);
            connection.setDoInput(true);
            connection.setDoOutput(true); 
           
            // getUserSrl runs here on the background thread, so the serial is read at send time
            // rather than at construction, and a missing serial is sent as "".
            String dataToSend = GCMDataModelNetSerialization.stringFromGCMIdAndSrl(mReg_id, getUserSrl());               
            if(DEBUG)Log.d(TAG, "dataToSend:"+dataToSend);               
            
            StringBuffer sendDataBuffer;
            sendDataBuffer = new StringBuffer();
            sendDataBuffer.append("JSON").append("=").append(dataToSend);   
            
            
            OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream(),"UTF8");
            PrintWriter writer = new PrintWriter(os);
            writer.write(sendDataBuffer.toString());
            writer.flush();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            int count; 
            StringBuilder readData = new StringBuilder(); 
            // The reply is read in chunks of up to 2048 chars, and only the chars each read
            // returned are appended.
            char[] sbuffer = new char[ServerConfiguration.DEFAULT_READ_BUFFER_SIZE]; 
            count = br.read(sbuffer); 
            while(count != -1){ 
                readData.append(sbuffer,0,count); 
                count = br.read(sbuffer); 
            }                
            writer.close();
            br.close();
            if(DEBUG)Log.d(TAG, "readData.toString():"+readData.toString());            
            
            String returned = GCMDataModelNetSerialization.getStringtoServerResponse(readData.toString());
            if(returned != null && !returned.equals("false")){
            	return;
            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
    }
    
    private String getUUID(){
		if(sprefs==null)
			sprefs = mContext.getSharedPreferences("key_env", Context.MODE_PRIVATE); 
		return sprefs.getString("uuid", "");
	}
    
    /**
     * Returns user_srl from the private "key_env" preferences, or "" if it was never saved.
     */
    private String getUserSrl(){
		if(sprefs==null)
			sprefs = mContext.getSharedPreferences("key_env", Context.MODE_PRIVATE); 
		return sprefs.getString("user_srl", "");
	}


	
}
