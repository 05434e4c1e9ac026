/*
 * Asks the server on a background thread to delete a message a friend sent, and reports the
 * outcome through a callback. The constructor only stores the three ids and the callback. run
 * posts them as a single form field named JSON to the test server URL, reads the whole reply, and
 * passes a flag derived from the parsed value to deleteMessageFromKakaoFriendCreated.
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

public class ServerCreateDeleteMessageFromKakaoFriend  extends Thread{
	private static final String TAG = "ServerCreateDeleteMessageFromKakaoFriend"; 
	private static final boolean DEBUG = true;  
	
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;	
	
	private KakaoModel.deleteMessageFromKakaoFriendCallback mCallback = null;
	private String mUserKakaoId = null;
	private String mTestId = null;
	private String mSendKakaoId = null;

	//카카오 친구가 보낸 메시지의 삭제를 서버에 요청한다.
	public ServerCreateDeleteMessageFromKakaoFriend(KakaoModel.deleteMessageFromKakaoFriendCallback callback, String userKakaoId, String testId, String sendKakaoId) {
		if (DEBUG) Log.i(TAG, "-ServerCreateDeleteMessageFromKakaoFriend");    			
		mCallback = callback; 
		mUserKakaoId = userKakaoId;
		mTestId = testId;
		mSendKakaoId = sendKakaoId;
	}

	@Override
	public void run() {
		// The thread was created without a Runnable, so Thread.run does nothing here, and the
		// request below is all of the work.
		super.run();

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
			String dataToSend = KakaoDataModelNetSerialization.stringFromUserKakaoIdAndTestIdAndSendKakaoId(mUserKakaoId, mTestId, mSendKakaoId);				
			if(DEBUG)Log.d(TAG, "dataToSend:"+dataToSend);				

			StringBuffer sendDataBuffer;
			sendDataBuffer = new StringBuffer();
			// The form body is the single field JSON=<payload>.
			sendDataBuffer.append("JSON").append("=").append(dataToSend);	


			OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
			PrintWriter writer = new PrintWriter(os);
			writer.write(sendDataBuffer.toString());
			writer.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
			int count; 
			char[] sbuffer = new char[ServerConfiguration.DEFAULT_READ_BUFFER_SIZE]; 
			// Reads at most 2048 chars per call until read returns -1 and appends only count
			// chars, because the last read is usually partial; e.g. a 5000-char reply arrives as
			// 2048, 2048 and 904.
			count = br.read(sbuffer); 
			while(count != -1){ 
				resultBuffer.append(sbuffer,0,count); 
				count = br.read(sbuffer); 
			}       	        
			writer.close();
			br.close();
			if(DEBUG)Log.d(TAG, "readData.toString():"+resultBuffer.toString());			

			String returnValue = KakaoDataModelNetSerialization.getDeleteMessageToKakaoFriendMessage(resultBuffer.toString());
			// "cancel" gives false and any other non-null value gives true; a null parse result
			// keeps the initial false.
			if(returnValue != null){
    			if(returnValue.equals("cancel")){
    				result = false;
    			} else {
    				result = true;
    			}					
			}

		} catch (MalformedURLException e) {
			// A bad URL or any I/O failure, including a connect timeout after 7.5 s, still reaches
			// the callback with false.
			result = false; 
		} catch (IOException e) {
			result = false; 
		}
		if(mCallback != null)
			mCallback.deleteMessageFromKakaoFriendCreated(result);
	}
}
