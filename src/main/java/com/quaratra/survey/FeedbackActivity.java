/*
 * Collects a feedback form (a category from the spinner, an email address, free text and an
 * optional picture from the gallery) and submits it through KakaoModel.makeFeedback, which answers
 * through feedbackDataCallback. A picked picture is turned into a rotated thumbnail in
 * onActivityResult, written to a cache file with a flag in the "feedback" preferences by
 * savePreviewImage, then read back by loadPreviewImage when sending and sent as Base64 PNG text. A
 * progress dialog is shown before the request and dismissed in feedbackDataCreated; cancelling it
 * finishes the activity. Text sizes and the user id come from the "key_env" preferences, loaded
 * once into sprefs.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratra.survey.model.KakaoModel;
import com.quaratra.survey.model.KakaoModel.feedbackDataCallback;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as the spinner's selection listener to track the chosen category, and as the KakaoModel
 * callback that receives the outcome of the send.
 */
public class FeedbackActivity extends Activity implements OnItemSelectedListener, feedbackDataCallback {
	// Log parameter
	private static final String TAG = "FeedbackActivity";
	/**
	 * When true, the send logs the whole Base64 picture string and the screen size along with the
	 * lifecycle messages.
	 */
	private static final boolean DEBUG = true;
	
	//Request code
	private static final int IMAGE_FOUND_RESPONSE_CODE = 900;
	
	/**
	 * Category text sent with the feedback: set to the first label in onCreate, then replaced by
	 * onItemSelected with the chosen row's text.
	 */
	private String mSelectSpinner = null;
	/**
	 * The two localized category labels, also used as the spinner's data.
	 */
	private String[] mSpinnerKind;
	
	/**
	 * Set only briefly in onActivityResult before being saved, then refilled from the cache file
	 * by loadPreviewImage when sending.
	 */
	private Bitmap mPreviewImageBitmap;
	
	/**
	 * Loaded on first use by getDPI or getUserSrl and shared by both.
	 */
	private SharedPreferences sprefs = null;
	private KakaoModel mKakaoModel = null;
	/**
	 * Built once by startProgressDialog and reused for later sends.
	 */
	private CustomProgressDialog mProgressDialog;
	
	//const
	private static final String FEEDBACK_IMAGE_FILENAME = "feedbackImage.png";
	/**
	 * Ads are requested in onResume, stopped in onStop and released in onDestroy.
	 */
	private AdView adView;

	private Spinner mSpinnerFeedback;
	private EditText mEditTextEmail;
	private EditText mEditTextFeedbackContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG , "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		mKakaoModel = KakaoModel.getSharedInstance();
		// A new form starts without the picture of an earlier one (mPreviewImageBitmap is null here)
		if (savedInstanceState == null) savePreviewImage(getApplicationContext());
		// The returned flag is ignored; when offline, the dialog it shows closes the screen once
		// its button is pressed.
		isOnline();
		
		mSpinnerKind = new String[2];
		mSpinnerKind[0] = getString(R.string.spinner_kind_1);
		mSpinnerKind[1] = getString(R.string.spinner_kind_2);
		
		final TextView topHeaderText = (TextView) findViewById(R.id.headerTextView);
		final TextView feedbackText = (TextView) findViewById(R.id.feedbackText);
		final TextView textEmail = (TextView) findViewById(R.id.textEmail);
		final TextView textScreenShot = (TextView) findViewById(R.id.textScreenShot);
		final TextView textFeedbackContent = (TextView) findViewById(R.id.textFeedbackContent);
		final Button homeButton = (Button) findViewById(R.id.homeButton);
		// Three size tiers follow the stored density: 320 and up gives 22/18 sp, 240 up to 320
		// gives 18/14 sp, and below 240 gives 14/10 sp. For example, a stored 240 picks the middle
		// tier.
		if( getDPI() >= DisplayMetrics.DENSITY_XHIGH ) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textScreenShot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textFeedbackContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textScreenShot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textFeedbackContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if( DisplayMetrics.DENSITY_HIGH > getDPI() ) {
			topHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			textEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			textScreenShot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			textFeedbackContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		//Homebutton
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainMenuIntent = new Intent(FeedbackActivity.this, FBSettingActivity.class);
				// If FBSettingActivity is already in the task, these flags bring that instance
				// back and close the activities above it, this one included.
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainMenuIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		mSpinnerFeedback = (Spinner) findViewById(R.id.spinnerFeedback);
		// Each row is inflated from layout_spinner; onItemSelected casts that row to a TextView.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner, mSpinnerKind);
		mSpinnerFeedback.setAdapter(adapter);
		mSpinnerFeedback.setOnItemSelectedListener(this);

		//email
		mEditTextEmail = (EditText)findViewById(R.id.editTextEmail);
		
		//screenshot
		final Button btnScreenShot = (Button)findViewById(R.id.btnScreenShot);
		btnScreenShot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image's content URI comes back in onActivityResult under
				// IMAGE_FOUND_RESPONSE_CODE.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
						.setType("image/*");
				try{
					// With no app to handle the pick, an informational dialog is shown instead.
					startActivityForResult(intent,IMAGE_FOUND_RESPONSE_CODE);
				}catch(ActivityNotFoundException e) {
					CustomDialog dialog = new CustomDialog(FeedbackActivity.this);
					dialog.setMessage( getString(R.string.app_not_installed) );
					dialog.setPositiveButton(getString(R.string.ok), null);
					dialog.createDialog().show();
				}
			}
		});
		
		mEditTextFeedbackContent = (EditText)findViewById(R.id.editTextFeedbackContent);
		
		//default set spinner
		mSelectSpinner = mSpinnerKind[0];
		
		//btnSendFeedback
		final Button btnSendFeedback = (Button)findViewById(R.id.btnSendFeedback);
		btnSendFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Email
				String email = mEditTextEmail.getText().toString();
				// Whitespace-only input counts as empty: "  " trims to "" and shows the email
				// dialog. The address format itself is not checked.
				email = email.trim();
				if( email == null || email.length() == 0 || email.getBytes().length <= 0 )
				{
					showInvalidEmailDialog();
					return;
				}
				
				//Contents
				String feedbackContent = mEditTextFeedbackContent.getText().toString();
				feedbackContent = feedbackContent.trim();
				if( feedbackContent == null || feedbackContent.length() == 0 || feedbackContent.getBytes().length <= 0 )
				{
					showInvalidContentDialog();
					return;
				}
				
				//Image
				loadPreviewImage(getApplicationContext());
				// The call above loads the picture from the cache file only when the field is
				// empty. After one send the bitmap stays in the field until a newly picked picture
				// clears it. With no picture, an empty string is sent.
				String encodedPreviewImage = "";
				if (getPreviewImageBitmap() != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so Bitmap.compress ignores the quality value 30.
					getPreviewImageBitmap().compress(Bitmap.CompressFormat.PNG, 30, baos);
					// NO_WRAP keeps the Base64 text on one line.
					encodedPreviewImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
					try {
						baos.close();
					} catch (IOException e) {

					}
				}
				if (DEBUG) {Log.d(TAG, "encodedPreviewImage:" + encodedPreviewImage);}
				
				// The screen size is sent as width*height in pixels, for example "1080*1920".
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				if (DEBUG) {Log.d(TAG, "metrics.densityDpi:" + String.valueOf(metrics.densityDpi));}
				if (DEBUG) {Log.d(TAG, "metrics.xdpi:" + String.valueOf(metrics.widthPixels));}
				if (DEBUG) {Log.d(TAG, "metrics.ydpi:" + String.valueOf(metrics.heightPixels));}
				
				// Must come before the request, because feedbackDataCreated is what dismisses this
				// dialog.
				startProgressDialog();
				// The fields are read again untrimmed, so surrounding spaces that passed
				// validation are sent as typed. getUserSrl gives "" when no user id is stored.
				KakaoModel.makeFeedback(FeedbackActivity.this, getUserSrl(), encodedPreviewImage, mSelectSpinner, 
						mEditTextEmail.getText().toString(), mEditTextFeedbackContent.getText().toString(), getApplicationContext() , String.valueOf(metrics.widthPixels)+ "*" +String.valueOf(metrics.heightPixels));
			}
		});
		
		// code for ADMOB initialize
		adView = (AdView)findViewById(R.id.ADMobAD);
	}

	@Override
	protected void onResume() {
		if (DEBUG) Log.e(TAG, "onResume");
		
		super.onResume();
		// A fresh request is made on every resume.
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	/**
	 * Returns false and shows a dialog when there is no active network or it is neither connected
	 * nor connecting. Back dismisses that dialog without finishing, and touches outside it are
	 * ignored.
	 */
	public boolean isOnline() {
		boolean online = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnectedOrConnecting()) {
			CustomDialog updateDialog = new CustomDialog(this);
			updateDialog.setOwnerActivity(this);
			updateDialog.setTitle(getString(R.string.app_name));
			updateDialog.setMessage(getString(R.string.server_error));
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}					
			});
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();
			online = false;
		}
		return online;
	}
	
	private int getDPI() {
		if( sprefs == null ) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);	// load SharedPreferences 
		}
		// When "dpi" is missing it defaults to DENSITY_XHIGH, so the largest text tier is used.
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
	
	private String getUserSrl() {
		if( sprefs == null ) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);	// load SharedPreferences 
		}
		return sprefs.getString("user_srl", "");
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The row's displayed text becomes the category, so it matches the localized label.
		TextView tv = (TextView)view;
		mSelectSpinner = tv.getText().toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the presence of data gates this block; a cancelled pick normally returns no data
		// and is skipped.
		if( requestCode == IMAGE_FOUND_RESPONSE_CODE && data != null ){
			Uri selectedImage = data.getData();
			
			// Column order matters: index 0 is the file path and index 1 the orientation in
			// degrees.
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			
			String filePath = null;
			int rotationAngle = 0;
			// Any failure here, such as a null cursor or an empty result, leaves filePath null and
			// skips the picture.
			try {
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				filePath = cursor.getString(0);
				rotationAngle = cursor.getInt(1);
				cursor.close();
				
			} catch (Exception e) {

			}

			if (filePath != null) {
				Bitmap previewImageBitmap = null;
				try {
					// The thumbnail id is the URI's last segment, for example 42 from
					// ".../media/42". The thumbnail is rotated by the stored orientation; at 90
					// degrees its width and height swap.
					Bitmap imageBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(selectedImage.getLastPathSegment()),
							MediaStore.Images.Thumbnails.MINI_KIND, null);
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					previewImageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
				} catch (Exception e) {

				}

				// If building the thumbnail failed, null is saved, which sets the flag to false so
				// no earlier picture is sent.
				setPreviewImageBitmap(previewImageBitmap);
				savePreviewImage(getApplicationContext());
				// Clears the field so the send path reloads the picture from the file.
				setPreviewImageBitmap(null);
			}
		}
	}
	
	/**
	* save preview image in cache directory
	*/
	public void savePreviewImage(final Context context) {
		final String IMAGE_KEY = "feedback_image";
		final SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
		final Editor editor = preferences.edit();
		// The flag is written before the file. When the bitmap is null, only the flag changes and
		// any old file stays, but loadPreviewImage ignores it.
		editor.putBoolean(IMAGE_KEY, this.mPreviewImageBitmap != null);
		editor.commit();

		final File imageFile = new File(context.getCacheDir(), FEEDBACK_IMAGE_FILENAME);
		BufferedOutputStream imgOut = null;
		if (this.mPreviewImageBitmap != null) {
			try {
				imgOut = new BufferedOutputStream(new FileOutputStream(imageFile));
				// The quality value 0 is ignored for PNG.
				this.mPreviewImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, imgOut);
				imgOut.flush();
				imgOut.close();
			} catch (final IOException e) {

			}
		}
	}
	
	/**
	 * load preview image
	 */
	public void loadPreviewImage(final Context context) {
		final String IMAGE_KEY = "feedback_image";
		// Does nothing while a bitmap is already in memory.
		if (this.mPreviewImageBitmap == null) {
			final SharedPreferences preferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
			if (!preferences.getBoolean(IMAGE_KEY, false)) {
				this.mPreviewImageBitmap = null;
			} else {
				final File imageFile = new File(context.getCacheDir(), FEEDBACK_IMAGE_FILENAME);
				// decodeFile returns null if the file is missing or cannot be decoded, and the
				// form is then sent without a picture.
				this.mPreviewImageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
		}
	}
	
	public Bitmap getPreviewImageBitmap() {
		return mPreviewImageBitmap;
	}
	
	public void setPreviewImageBitmap(Bitmap previewImageBitmap) {
		this.mPreviewImageBitmap = previewImageBitmap;
	}
	
	@Override
	protected void onStop(){
		if (DEBUG) Log.e(TAG, "onStop");
		// Stops any ad load in progress while the screen is hidden.
		adView.stopLoading();
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		System.gc();
		adView.destroy();
		super.onDestroy();		
	}
	
	/**
	 * Does not call super, so back returns to FBSettingActivity the same way the home button does,
	 * rather than only finishing.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		Intent mainMenuIntent = new Intent(FeedbackActivity.this, FBSettingActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainMenuIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * May be called off the main thread, so the dialogs are built on the UI thread. On success the
	 * dialog's button finishes the screen; on failure it only closes the dialog and keeps the form
	 * so the user can send again.
	 */
	@Override
	public void feedbackDataCreated(final boolean successful) {
		if (DEBUG) Log.e(TAG, "feedbackDataCreated");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user left the form by cancelling the progress dialog: nothing more to show
				if (isFinishing()) return;
				if( successful ) {
					endProgressDialog();
					CustomDialog updateDialog = new CustomDialog(FeedbackActivity.this);
					updateDialog.setOwnerActivity(FeedbackActivity.this);
					updateDialog.setMessage(getString(R.string.ok_feedback));
					updateDialog.setCancelable(true);
					updateDialog.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}					
					});
					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				}
				else
				{
					endProgressDialog();
					CustomDialog updateDialog = new CustomDialog(FeedbackActivity.this);
					updateDialog.setOwnerActivity(FeedbackActivity.this);
					updateDialog.setMessage(getString(R.string.error_feedback));
					updateDialog.setCancelable(true);
					updateDialog.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}					
					});
					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				}
			}
		});
	}
	
	private void startProgressDialog() {
		Log.i(TAG, "startProgressDialog");
		
		// Dismisses any dialog still showing before showing it again.
		endProgressDialog();
		
		if (mProgressDialog == null) {
			mProgressDialog = new CustomProgressDialog(FeedbackActivity.this);
			mProgressDialog.setOwnerActivity(FeedbackActivity.this);
			mProgressDialog.setMessage(getString(R.string.loading_results));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling with back finishes the activity; feedbackDataCreated then sees
			// isFinishing and shows nothing.
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			});
		}
		mProgressDialog.show();
	}
	
	private void endProgressDialog() {
		Log.i(TAG, "endProgressDialog");
		// Does nothing before the dialog is first created.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * The email dialog has only a close button and leaves the form as it is.
	 */
	private void showInvalidEmailDialog() {
		Log.i(TAG , "showInvalidEmailDialog");
		
		CustomDialog dialog = new CustomDialog(FeedbackActivity.this);
		dialog.setOwnerActivity(FeedbackActivity.this);
		dialog.setMessage(getString(R.string.invalid_email_message));
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.close, null);
		dialog.createDialog().show();
	}

	/**
	 * The content dialog has only a close button and leaves the form as it is.
	 */
	private void showInvalidContentDialog() {
		Log.i(TAG , "showInvalidContentDialog");
		
		CustomDialog dialog = new CustomDialog(FeedbackActivity.this);
		dialog.setOwnerActivity(FeedbackActivity.this);
		dialog.setMessage(getString(R.string.invalid_content_message));
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.close, null);
		dialog.createDialog().show();
	}
	
}
