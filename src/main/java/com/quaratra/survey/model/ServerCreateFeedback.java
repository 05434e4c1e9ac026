/*
 * Posts feedback to the server on whatever thread runs it and passes a success flag to
 * feedbackDataCallback. The user serial, image, selected option, email, text, context and density
 * are serialized into one payload. The payload is URL-encoded into the form field JSON and sent to
 * the test server URL. The reply is read in full and reduced to one string by the parser, and only
 * the exact value "success" counts as success.
 */
package com.quaratra.survey.model;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

//전화기 정보를 보내고 성공여부를 받아옴.
public class ServerCreateFeedback implements Runnable {
   
	private static final String TAG = "ServerCreateFeedback"; 
    private static final boolean DEBUG = true; 
    
    private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
    private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
    
    private KakaoModel.feedbackDataCallback mCallback = null;
    private String mUserSrl = null;
    private String mImage = null;
    private String mSpinner = null;
    private String mEmail = null;
    private String mContent = null;
    private Context mContext = null;
    private String mDpi = null;
        
   public ServerCreateFeedback(KakaoModel.feedbackDataCallback callback, String userSrl, String image, String spinner, String email, String content, Context ctx, String dpi){
        if (DEBUG) Log.i(TAG, "-ServerCreateFeedback");    
        
        // Only the callback and the user serial must be non-null; the other values, null included,
        // go to the serializer as given.
        if(callback == null || userSrl==null){
            throw new IllegalArgumentException(); 
        }
        mCallback = callback; 
        mUserSrl = userSrl;
        mImage = image;
        mSpinner = spinner;
        mEmail = email;
        mContent = content;
        mContext = ctx;
        mDpi = dpi;
    }
    
   @Override
    public void run() {
        if (DEBUG) Log.i(TAG, "-run");    
        
        boolean result = false; 
        
       String urlString = ServerConfiguration.TEST_SERVER_URL;
       StringBuilder resultBuffer = new StringBuilder(); 
       try {
           URL url = new URL(urlString);
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           connection.setRequestMethod("POST");
           connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
           connection.setConnectTimeout(connectTimeout);
           connection.setDoInput(true);
           connection.setDoOutput(true); 
           
           String dataToSend = KakaoDataModelNetSerialization.stringFromPhoneInfo(mUserSrl, mImage, mSpinner, mEmail, mContent, mContext, mDpi);
           if(DEBUG)Log.d(TAG, "dataToSend:"+dataToSend);               
           
           StringBuffer sendDataBuffer;
           sendDataBuffer = new StringBuffer();
           // Encoding keeps characters such as & or = in the email or text from splitting the form
           // body, e.g. "a&b" is sent as a%26b.
           sendDataBuffer.append("JSON").append("=").append(URLEncoder.encode(dataToSend, "UTF8"));   
           
           
           OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream(),"UTF8");
           PrintWriter writer = new PrintWriter(os);
           writer.write(sendDataBuffer.toString());
           writer.flush();
           BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
           int count; 
           // Chunked read: each read returns at most 2048 chars and is appended by its actual
           // count until the stream ends.
           char[] sbuffer = new char[ServerConfiguration.DEFAULT_READ_BUFFER_SIZE]; 
           count = br.read(sbuffer); 
           while(count != -1){ 
               resultBuffer.append(sbuffer,0,count); 
               count = br.read(sbuffer); 
           }                
           writer.close();
           br.close();
           if(DEBUG)Log.d(TAG, "readData.toString():"+resultBuffer.toString());            
           
           String feedback = KakaoDataModelNetSerialization.getUnregisterKakao(resultBuffer.toString());
           // Comparing from the literal side also covers a null parse result, which leaves result
           // false.
           if("success".equals(feedback))
           	result = true;

       } catch (MalformedURLException e) {
           // Connect, write or read failures end here with false, and the callback is still called
           // afterwards.
           result = false; 
       } catch (IOException e) {
           result = false; 
       }
       if(mCallback != null)
           mCallback.feedbackDataCreated(result);
   }
   
   


}
