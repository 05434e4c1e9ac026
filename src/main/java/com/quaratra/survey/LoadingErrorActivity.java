/*
 * Shows a login-error dialog over the splash layout and closes the screen when the user presses
 * its button or backs out of it.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.quaratra.survey.views.CustomDialog;

public class LoadingErrorActivity extends Activity {
	
	private final String TAG = "LoadingErrorActivity";
	private final boolean DEBUG = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.login_error_title));
		updateDialog.setMessage(getString(R.string.login_error_content));
		// Cancelling with back closes the screen as the button does.
		updateDialog.setCancelable(true);
		updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){					
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				finish();
			}					
		});
		// Touches outside are ignored, so only the button or back ends the screen.
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}
}
