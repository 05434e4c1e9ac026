/*
 * Sends the user's initial identity data to the server and returns the parsed user fields through
 * initialDwitteDataCallback. The data is an account id, a uuid, values taken from the context and
 * the saved guest-login flag. run posts the serialized payload as the JSON form field, reads the
 * full reply and splits it into a string array with the parser. It then derives the success flag
 * from that array. The callback receives both the flag and the array, and the array is null when
 * the request fails or the parser returns null.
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

class ServerCreateInitialDwitteDataAction implements Runnable {
	
	
	private static final String TAG = "ServerCreateInitialDwitteDataAction"; 
	private static final boolean DEBUG = true; 
	
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;	
	    
    private KakaoModel.initialDwitteDataCallback mCallback = null;
	private String mKakaoId = null;
	private String mUUID = null;
	private Context mContext = null;
	private SharedPreferences sprefs = null;
	
    public ServerCreateInitialDwitteDataAction(KakaoModel.initialDwitteDataCallback callback, Context ctx, String uuId, String kakaoId){
    	if (DEBUG) Log.i(TAG, "-ServerCreateUserTestAction");    		
    	// Only the callback has to be non-null; the context and ids are stored as given.
    	if(callback == null ){
    		throw new IllegalArgumentException(); 
    	}
    	mCallback = callback; 
    	mUUID = uuId;
    	mKakaoId = kakaoId;
    	mContext = ctx;
    }
	
	@Override
    public void run() {
		if (DEBUG) Log.i(TAG, "-run");    
		
		boolean result = false; 
		
       String urlString = ServerConfiguration.TEST_SERVER_URL;
       String userData[] = null;
       
       try {
    	   URL url = new URL(urlString);
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    	   connection.setRequestMethod("POST");
           connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
           connection.setConnectTimeout(connectTimeout);
           connection.setDoInput(true);
           connection.setDoOutput(true); 
           
           // Read on the worker thread from saved preferences, so the flag in force at send time
           // is the one sent.
           boolean guestLoginType = getGuestLoginType();
           String dataToSend = InitialDataModelNetSerialization.stringFromFacebookIdAndUuidAndValueAndType(mKakaoId, mUUID,mContext,guestLoginType);		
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
           char[] sbuffer = new char[ServerConfiguration.DEFAULT_READ_BUFFER_SIZE]; 
           count = br.read(sbuffer); 
           while(count != -1){ 
        	   readData.append(sbuffer,0,count); 
        	   count = br.read(sbuffer); 
           }       	        
           writer.close();
           br.close();
           if(DEBUG)Log.d(TAG, "readData.toString():"+readData.toString());			
           
           // Entry index 5 carries the status: exactly "false" means failure and any other value
           // means success; a null array leaves result false.
           userData = InitialDataModelNetSerialization.getStringArraytoServerResponse(readData.toString());
           if(userData != null){
        	   if(userData[5].equals("false"))
        		   result = false;
        	   else result = true;
        	   
           }
       

       } catch (MalformedURLException e) {
    	   // The array is assigned only after the reply is fully read, so on any network failure
    	   // the callback gets false and null.
    	   result = false; 
       } catch (IOException e) {
    	   result = false; 
       }
        if(mCallback != null)
            mCallback.initialDwitteDataCreated(result ,userData);
        
	}
	
	/**
	 * Returns guest_login_type from the private "key_env" preferences, false if it was never
	 * saved, and opens the preferences on the first call.
	 */
	private boolean getGuestLoginType(){
		if(sprefs==null)
			sprefs = mContext.getSharedPreferences("key_env", Context.MODE_PRIVATE);
		return sprefs.getBoolean("guest_login_type", false);
	}
}
