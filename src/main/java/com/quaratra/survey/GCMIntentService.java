package com.quaratra.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.quaratra.survey.model.ServerCreateGCM3rdPartyRequest;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * [개요] 
 * GCM(Google Cloud Message)을 사용하는 GCM Intent Service
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Handles GCM registration and incoming push messages, turning each message into a
	 * notification.
	 */
	private static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		// The sender id passed to the base service must match the project that pushes messages.
		super("YOUR_GCM_SENDER_ID");
	}

    public void onReceive(Context context, Intent intent) {
	}
	
	//buffer for get c2dm server message
	private String c2dm_msg = null; 
	 
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		
		// server call reg_id input
		new ServerCreateGCM3rdPartyRequest(context , registrationId).start();
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "unregistered = "+registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {	

		Log.d(TAG, "CONTEXT : = "+context);
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			//진동 
			Vibrator myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			myVibrator.vibrate(1000);
			Log.d(TAG, "new message= " + intent.getExtras().getString("message"));
			// Holds the message until GET_GCM hands it to the handler in its own Message, so a
			// second message arriving before the handler runs does not overwrite it.
			c2dm_msg = intent.getExtras().getString("message");
			this.GET_GCM();
		}
	}
	
	//handler call
	private Handler handler = new Handler() {
	      @Override
	       public void handleMessage(Message msg) {
	    	  // Delay of 0, so the alarm fires about 5 ms from now.
	    	  LocalNotificationManager.createGCMNotification(getApplicationContext(), (String) msg.obj, 0);
	       }
	};
	
	public void GET_GCM() {
	   final Message message = handler.obtainMessage(0, c2dm_msg);
	   Thread thread = new Thread(new Runnable() {
	   		@Override
	        public void run() {
	         handler.sendMessage(message);
	       }
	   });
	   thread.start();
	}  
	
	public void showMsg(String msg,int option){
		Toast.makeText(this, msg, option).show();
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
}
