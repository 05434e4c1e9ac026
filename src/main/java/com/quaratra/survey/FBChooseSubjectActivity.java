/*
 * Drives the first step of building a test: the user types a subject, may attach a gallery image
 * as a preview, and taps Next to move on to question categories. onCreate starts with a fresh
 * TestCreationSingleton test and asks QuestionModel to refresh its questions. QuestionModel
 * reports back through updateCompleted, which records the result in mState. showPopularQuestions
 * reads mState: it shows a progress dialog while the result is pending, opens FBCategoriesActivity
 * on success, and shows an error dialog on failure. If the progress dialog is still up when the
 * result arrives, updateCompleted calls showPopularQuestions again, so the user moves on without a
 * second tap.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Registers itself as QuestionModel's update callback, so updateCompleted can be called on a
 * thread other than the UI thread.
 */
public class FBChooseSubjectActivity extends Activity implements QuestionModel.UpdateQuestionCallback {

	private static final String TAG = "FBChooseSubjectActivity";

	private static final boolean DEBUG = true;
	/**
	 * Request code used for the gallery pick; onActivityResult ignores results that carry any
	 * other code.
	 */
	private static final int IMAGE_FOUND_RESPONSE_CODE = 0x320;

	/**
	 * These three values are the only ones mState takes; showPopularQuestions treats any value
	 * other than the first two as a failure.
	 */
	private static final int STATE_WAITING_FOR_SERVER = 0x00;
	private static final int STATE_QUESTIONS_FAILED = 0x01;
	private static final int STATE_QUESTIONS_SUCCESSFUL = 0x02;

	private QuestionModel mQuestionModel;
	private CustomProgressDialog mProgressDialog;
	private EditText subjectNameEditText;
	private ImageView mPreviewImageView;
	private View mRemoveImageButton;
	/**
	 * Stays at waiting until the first updateCompleted call and is never reset, so later taps on
	 * Next act at once on the stored result.
	 */
	private int mState = STATE_WAITING_FOR_SERVER;
	/**
	 * Test being built; every subject and preview change goes through it and is saved at once
	 * through the application context.
	 */
	private TestCreationSingleton mWorkingTest;
	
	/**
	 * Cached lazily by getGuestLoginType, getDPI and getUserCoin, so whichever of them runs first
	 * opens the "key_env" file.
	 */
	private SharedPreferences sprefs = null;
	private AdView adView;
	
	/**
	 * Sends a Back key press and release as if from the keyboard; Instrumentation.sendKeySync may
	 * not run on the main thread, which is why the work is done on a new thread.
	 */
	public void closeMenu(){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				KeyEvent mKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,	KeyEvent.KEYCODE_BACK); 
				Instrumentation keyDownInstrumentation = new Instrumentation(); 
				keyDownInstrumentation.sendKeySync(mKeyDownEvent);
				KeyEvent mKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_BACK);
				Instrumentation keyUpInstrumentation = new Instrumentation(); 
				keyUpInstrumentation.sendKeySync(mKeyUpEvent);
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG)
			Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_choose_subject);
		isOnline();

		// Discarding before fetching makes getCurrentTest hand back a new test, so leftovers from
		// an earlier run do not reach this screen.
		TestCreationSingleton.discardCurrentTest();
		mWorkingTest = TestCreationSingleton.getCurrentTest();
		mWorkingTest.savePreviewImage(getApplicationContext());

		mQuestionModel = QuestionModel.getSharedInstance(this);
		// Starts the question request early, so the answer may already be in mState by the time
		// the user taps Next.
		mQuestionModel.updateQuestions(true, FBChooseSubjectActivity.this);
		
		// With no "dpi" preference, getDPI returns DENSITY_XHIGH (320), so the largest sizes are
		// used; a stored 240 (DENSITY_HIGH) gives 18, 22 and 14 sp, and any value below 240 gives
		// the smallest set.
		if ( getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
			((TextView) findViewById(R.id.topHeaderText)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			((TextView) findViewById(R.id.choose_subject_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			((Button) findViewById(R.id.homeButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
		} else if ( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH) {
			((TextView) findViewById(R.id.topHeaderText)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			((TextView) findViewById(R.id.choose_subject_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			((Button) findViewById(R.id.homeButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if ( DisplayMetrics.DENSITY_HIGH > getDPI()) {
			((TextView) findViewById(R.id.topHeaderText)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			((TextView) findViewById(R.id.choose_subject_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			((Button) findViewById(R.id.homeButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		subjectNameEditText = (EditText) findViewById(R.id.subjectNameEditText);
		View nextButton = findViewById(R.id.nextButton);
		View selectImageButton = findViewById(R.id.selectImageButton);
		mPreviewImageView = (ImageView) findViewById(R.id.previewImageView);
		mRemoveImageButton = findViewById(R.id.removeImageButton);
		

		((Button) findViewById(R.id.homeButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(getGuestLoginType()){
					Intent mainMenuIntent = new Intent(FBChooseSubjectActivity.this, FBMainMenuActivity.class);
					mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					FBChooseSubjectActivity.this.startActivity(mainMenuIntent);
					FBChooseSubjectActivity.this.overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);

				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String subjectName = subjectNameEditText.getText().toString();
				subjectName = subjectName.trim();
				// After trimming, a subject made only of spaces becomes empty and is rejected with
				// the invalid-subject dialog.
				boolean isSubjectValid = subjectName != null && subjectName.length() != 0 && subjectName.getBytes().length > 0;

				if (isSubjectValid) {
					mWorkingTest.setQuestionSubject(subjectName);
					mWorkingTest.saveQuestionSubject(getApplicationContext());
					// Clears the questions of any earlier pass before showPopularQuestions leads
					// on to category selection for the new subject.
					mWorkingTest.removeAllQuestions();
					showPopularQuestions();
				} else {
					showInvalidQuestionSubjectDialog();
				}
			}
		});

		selectImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen image comes back to onActivityResult under IMAGE_FOUND_RESPONSE_CODE;
				// when no app can handle the pick, the catch shows a message instead.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
				try {
					startActivityForResult(intent, IMAGE_FOUND_RESPONSE_CODE);
				} catch (ActivityNotFoundException ex) {
					CustomDialog dialog = new CustomDialog(FBChooseSubjectActivity.this);
					dialog.setMessage(getString(R.string.app_not_installed));
					dialog.setPositiveButton(getString(R.string.ok), null);
					dialog.createDialog().show();
					return;
				}
			}
		});

		// Restores any preview already held by the test, and shows the remove button only when
		// there is one.
		Bitmap bitmap = mWorkingTest.getPreviewImageBitmap();

		mPreviewImageView.setImageBitmap(bitmap);
		mRemoveImageButton.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);

		// Removing the image clears the view, the test's bitmap and the saved copy together, so
		// all three stay in step.
		mRemoveImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreviewImageView.setImageBitmap(null);
				mRemoveImageButton.setVisibility(View.GONE);
				mWorkingTest.setPreviewImageBitmap(null);
				mWorkingTest.savePreviewImage(getApplicationContext());
			}
		});
		
		adView = (AdView) findViewById(R.id.ADMobAD);
	}
	
	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();
		// Start Flurry
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.logEvent("1단계");
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
		
		// A new ad is requested each time the screen resumes; onStop stops any load still running.
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so only a null data intent, as on a cancelled pick, skips the
		// handling.
		if (requestCode == IMAGE_FOUND_RESPONSE_CODE && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
			String filePath = null;
			int rotation = 0;
			try {
				// Column 0 is the file path and column 1 the orientation in degrees; any failure
				// here, such as a null or empty cursor, is swallowed and leaves filePath null, so
				// nothing changes.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				filePath = cursor.getString(0);
				rotation = cursor.getInt(1);

				cursor.close();
			} catch (Exception e) {
			}

			if (filePath != null) {
				Bitmap rotatedPreviewImage = null;
				try {
					// The media id is the last URI segment, so ".../images/media/42" asks for the
					// small thumbnail of image 42; a segment that is not a number throws and ends
					// the method.
					Bitmap previewBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(selectedImage.getLastPathSegment()),
							MediaStore.Images.Thumbnails.MINI_KIND, null);
					Matrix rotationMatrix = new Matrix();
					// Turns the thumbnail by the stored orientation; with 90, a 512x384 thumbnail
					// comes out 384x512, and true turns on filtering while it is transformed.
					rotationMatrix.postRotate(rotation);
					rotatedPreviewImage = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), rotationMatrix, true);
				} catch (Exception e) {
					// If building the thumbnail failed, the current preview stays unchanged.
					return;
				}

				// View, remove button, test bitmap and saved file are updated together, in the
				// same order as the remove handler.
				mPreviewImageView.setImageBitmap(rotatedPreviewImage);
				mRemoveImageButton.setVisibility(rotatedPreviewImage != null ? View.VISIBLE : View.GONE);
				mWorkingTest.setPreviewImageBitmap(rotatedPreviewImage);
				mWorkingTest.savePreviewImage(getApplicationContext());
			}
		}
	}
	
	private void showPopularQuestions() {

		if (DEBUG)
			Log.i(TAG, "showPopularQuestions");

		// Dismissing first keeps at most one progress dialog on screen when Next is tapped again
		// or updateCompleted re-enters.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		switch (mState) {
		case STATE_WAITING_FOR_SERVER:
			if (DEBUG)
				Log.i(TAG, "-STATE_WAITING_FOR_SERVER");
			mProgressDialog = new CustomProgressDialog(this);
			mProgressDialog.setOwnerActivity(this);
			mProgressDialog.setBackgroundResource(R.drawable.dataload);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling the wait with Back closes this screen rather than returning to the form.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					FBChooseSubjectActivity.this.finish();
				}
			});

			mProgressDialog.show();
			break;
		case STATE_QUESTIONS_SUCCESSFUL:
			if (DEBUG)
				Log.i(TAG, "-STATE_QUESTIONS_SUCCESSFUL");
			Intent intent = new Intent(FBChooseSubjectActivity.this, FBCategoriesActivity.class);
			// Tells FBCategoriesActivity which screen opened it.
			intent.putExtra("pre_activity", "choose_subject");
			FBChooseSubjectActivity.this.startActivity(intent);
			FBChooseSubjectActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		default:
			if (DEBUG)
				Log.i(TAG, "-STATE_QUESTIONS_FAILED");
			
			CustomDialog errorDialog = new CustomDialog(this);
			errorDialog.setOwnerActivity(this);
			errorDialog.setMessage(R.string.server_error);
			errorDialog.setCancelable(true);
			errorDialog.setPositiveButton(R.string.accept, null);

			errorDialog.createDialog().show();
			break;
		}

	}

	private void showInvalidQuestionSubjectDialog() {

		if (DEBUG)
			Log.i(TAG, "showInvalidQuestionSubjectDialog");

		CustomDialog dia = new CustomDialog(this);
		dia.setOwnerActivity(this);
		dia.setMessage(getString(R.string.question_subject_invalid_message));
		dia.setCancelable(true);
		dia.setPositiveButton(R.string.close, null);

		dia.createDialog().show();
	}
	
	@Override
	public void updateCompleted(boolean successful) {
		if (DEBUG)
			Log.i(TAG, "updateCompleted");
		// The state is stored before the UI check, so a tap on Next after this point uses the
		// result at once.
		mState = successful ? STATE_QUESTIONS_SUCCESSFUL : STATE_QUESTIONS_FAILED;

		// The screen only moves on automatically when the user is already waiting in the progress
		// dialog. The callback thread may not be the UI thread, so the check and the work are posted
		// to it, after a tap on Next that is still opening the dialog.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					showPopularQuestions();
			}
		});
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
		// Pairs with the ad load in onResume and the Flurry session started in onStart.
		adView.stopLoading();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		// The ad view is released before super.onDestroy, while the activity still exists.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (DEBUG)
			Log.i(TAG, "onBackPressed");
		
		if(getGuestLoginType()){
			Intent mainMenuIntent = new Intent(this, FBMainMenuActivity.class);
			mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainMenuIntent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	/**
	 * Shows a titled dialog whose Yes button only closes it, and which ignores touches outside.
	 */
	private void customDialog(String title, String message) {

		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(title);
		updateDialog.setMessage(message);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}

		});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}
	
	/**
	 * Missing preference reads as false, so the home button and Back only move to the main menu
	 * once the flag has been stored as true.
	 */
	private boolean getGuestLoginType(){
		if( sprefs == null ){
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getBoolean("guest_login_type", false); // default False
	}
	
	/**
	 * Value is compared against DisplayMetrics density constants in onCreate to choose text sizes.
	 */
	private int getDPI(){
		if( sprefs == null ){
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
	
	private String getUserCoin(){
		if( sprefs == null ){
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getString("user_coin", ""); 
	}
	
	/**
	 * Counts a network that is still connecting as online; otherwise it shows an error dialog
	 * whose Yes button finishes this activity, and returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }  else {
	    	// The dialog is only shown here; onCreate ignores the return value and goes on setting
	    	// up the screen behind it.
	    	CustomDialog updateDialog = new CustomDialog(this);
			updateDialog.setOwnerActivity(this);
			updateDialog.setTitle(getString(R.string.app_name));
			updateDialog.setMessage(getString(R.string.server_error));
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FBChooseSubjectActivity.this.finish();
				}

			});
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();
	    }
	    return false;
	}
}
