/*
 * Lets the user build a survey test by picking question categories, reviewing the chosen questions
 * and sending the test to be created. onCreate gets the shared working test, question model and
 * test model. It fills a list whose first row is a new-question label followed by the category
 * names, and blocks the screen with a progress dialog until the user-question sync reports back
 * through updateUserQuestionCompleted. Category rows and the custom and popular buttons open
 * FBSelectQuestionsActivity with a categoryIndex extra, and a footer of ten images marks how many
 * questions the test holds. Next opens a preview where unchecked questions are pruned; confirming
 * calls TestModel.makeNewTest, whose testCreated callback stores the returned coin and opens a
 * friend-selection screen chosen by the stored language.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.SingleQuestionAnswerSet;
import com.quaratra.survey.model.Test;
import com.quaratra.survey.model.TestHeader;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.utils.StringFormatter;
import com.quaratra.survey.views.CustomAnimationProgressDialog;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomListDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener and callback. Item clicks on the category list go to onItemClick, test
 * creation results arrive in testCreated, and the question sync result arrives in
 * updateUserQuestionCompleted.
 */
public class FBCategoriesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, TestModel.NewTestCallback, QuestionModel.UpdateUserQuestionCallback {
	// Int to store maximum number of questions to survey.
	public static final int   MAXIMUM_QUESTIONS_PER_TEST = 10;
	// Int to store minimum number of questions to survey.
	public static final int   MINIMUM_QUESTIONS_PER_TEST = 1;
	// Tag String to identify this class for logging.
	private final String TAG = "FBCategoriesActivity";
	// Boolean value for enabling and disables debug statements
	private final boolean DEBUG = true;
	

	/**
	 * One image per possible question. The image at index i is selected when the working test has
	 * more than i questions.
	 */
	private List<ImageView> mFooterButtonList;
	/**
	 * Shared by the over-limit and under-limit alerts. It is created lazily the first time either
	 * needs it, and later calls only change its message before showing it again.
	 */
	private CustomDialog mAlertDialog;

	/**
	 * Working test shared through TestCreationSingleton. This screen reads its count, prunes it,
	 * saves it and turns it into a Test.
	 */
	private TestCreationSingleton mWorkingTest;
	private QuestionModel mQuestionModel;
	private TestModel mTestModel;

	/**
	 * The same list object is handed to the adapter, so rows appended by initializeMenu appear
	 * once notifyDataSetChanged is called.
	 */
	private ArrayList<String> menuList;
	private CategoriesMenuGridAdapter adapter;

	/**
	 * Created anew on each confirmed preview and dismissed in testCreated.
	 */
	private CustomAnimationProgressDialog mProgressAnimationDialog;
	/**
	 * Shown at the end of setup in onCreate and dismissed only in updateUserQuestionCompleted.
	 */
	private CustomProgressDialog mProgressDialog;
	
    /**
     * Cached "key_env" preferences. Each getter and setter below loads them first if this is still
     * null.
     */
    private SharedPreferences sprefs = null;


	/**
	 * Compared against the stored language_type; either code picks the _CN friend-selection
	 * screen.
	 */
	private static final String locale_code_zh = "zh";
	private static final String locale_code_zh_CN = "zh_CN";
	/**
	 * Value of the "pre_activity" extra. It is null when the launching intent did not set it,
	 * which onBackPressed checks for.
	 */
	private String mPreActivity;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Log.i(TAG,"onCreate");

		super.onCreate(savedInstanceState);
		
		

		// Set the content for this Activity screen to the layout file.
		setContentView(R.layout.activity_categories);
		
		/*
		 * Get the bundle values stored in the parent Activity's
		 */
		Intent previousIntent = getIntent();
		mPreActivity = previousIntent.getStringExtra("pre_activity");
		
		// Only the dialog matters here. When offline it shows an alert whose button closes this
		// screen, and the rest of setup still runs.
		isOnline();

		mWorkingTest =TestCreationSingleton.getCurrentTest();
		mQuestionModel = QuestionModel.getSharedInstance(this);
		mTestModel = TestModel.getSharedInstance(this);

		// Must exist before the adapter is built, because the adapter keeps this reference.
		menuList = new ArrayList<String>();
		
		// Store the list of categories
		ListView categoriesListView = (ListView) findViewById(R.id.categoriesListView);
		
		adapter = new CategoriesMenuGridAdapter(getApplicationContext(), menuList);
		categoriesListView.setAdapter(adapter);
		categoriesListView.setOnItemClickListener(this);
		
		// Runs after the adapter is attached, since it ends by notifying that adapter.
		initializeMenu(); 

		// Get Button On Activity for quick access to next step
		Button homeButton = (Button) findViewById(R.id.homeButton);
		Button nextButton = (Button) findViewById(R.id.nextButton);
		
		TextView headerTextview = (TextView) findViewById(R.id.headerTextView);
		headerTextview.setText(getString(R.string.questions_and_categories_message));

		// getDPI falls back to DENSITY_XHIGH when nothing is stored, so an unknown density gets
		// the larger header. Example: a stored 240 (DENSITY_HIGH) lands in the middle branch,
		// giving a 14sp header and an 18sp home button. The three branches together cover every
		// value.
		if(getDPI() >= DisplayMetrics.DENSITY_XHIGH ){
			headerTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ){
			headerTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}else if(DisplayMetrics.DENSITY_HIGH > getDPI() ){
			headerTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		Button makeCustomQuestionButton = (Button) findViewById(R.id.makeCustomQuestionButton);
		
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Both branches open the subject screen in the same way. CLEAR_TOP together with
				// SINGLE_TOP brings back an instance already in the task and removes the screens
				// above it.
				if("new_choose_subject".equals(mPreActivity)){
					
					Intent mainMenuIntent = new Intent(FBCategoriesActivity.this, FBChooseSubjectActivity.class);
					mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainMenuIntent);
					overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
					
				}else{
					Intent mainMenuIntent = new Intent(FBCategoriesActivity.this, FBChooseSubjectActivity.class);
					mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainMenuIntent);
					overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
				}
				
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With fewer than the minimum, which is zero questions here, the user gets an
				// alert instead of a preview that would be empty.
				if (mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST) {
					showZeroQuestionDialog();
				} else {
					showPreviewDialog();
				}
			}
		});

		makeCustomQuestionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent newQuestionIntent = new Intent(FBCategoriesActivity.this, FBSelectQuestionsActivity.class);
				// The custom page, past the last row's page. Example: with 5 categories the rows
				// give 1 to 6 and this gives 7.
				newQuestionIntent.putExtra("categoryIndex", mQuestionModel.getCategories().size() + 2);
				
				startActivity(newQuestionIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		LinearLayout footerSubLayout = (LinearLayout) findViewById(R.id.footerSubLayout);
		
		// Tapping the footer indicator row behaves exactly like Next.
		footerSubLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST) {
					showZeroQuestionDialog();
				} else {
					showPreviewDialog();
				}
			}
		});
 	      
		// Create the list of buttons to indicate questions
		mFooterButtonList = new ArrayList<ImageView>(MAXIMUM_QUESTIONS_PER_TEST);

		// Set weight sum of 10 on the parent layout
		footerSubLayout.setWeightSum(MAXIMUM_QUESTIONS_PER_TEST);
		
		// Each image gets width 0 and weight 1 out of the weight sum of 10, so all ten share the
		// row equally.
		for (int buttonIndex = 0; buttonIndex < MAXIMUM_QUESTIONS_PER_TEST; buttonIndex++)
		{        	
			ImageView button = new ImageView(this);                
			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f); 
			
			buttonParams.gravity=Gravity.CENTER_VERTICAL;
			
			button.setScaleType(ImageView.ScaleType.FIT_CENTER); //비율을 적용되도록 적용 
			button.setLayoutParams(buttonParams);
			
			// The image at position i shows the count_(i+1) drawable. Its selected state is set
			// later by updateQuestionStatusMessage.
			switch(buttonIndex){
			case 0:
				button.setImageResource(R.drawable.count_1_bg);
				break;
			case 1:
				button.setImageResource(R.drawable.count_2_bg);
				break;
			case 2:
				button.setImageResource(R.drawable.count_3_bg);
				break;
			case 3:
				button.setImageResource(R.drawable.count_4_bg);
				break;
			case 4:
				button.setImageResource(R.drawable.count_5_bg);
				break;
			case 5:
				button.setImageResource(R.drawable.count_6_bg);
				break;
			case 6:
				button.setImageResource(R.drawable.count_7_bg);
				break;
			case 7:
				button.setImageResource(R.drawable.count_8_bg);
				break;
			case 8:
				button.setImageResource(R.drawable.count_9_bg);
				break;
			case 9:
				button.setImageResource(R.drawable.count_10_bg);
				break;
			}
			
			footerSubLayout.addView(button);
			
			mFooterButtonList.add(button);
		}

		// Not cancelable, by back or by outside touch, so the screen waits for the sync callback
		// to dismiss it.
		mProgressDialog = new CustomProgressDialog(this);
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.setBackgroundResource(R.drawable.dataload);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		// Synch new questions information
		mQuestionModel.updateUserQuestions(this, getUserSrl());
		
		// Needs mFooterButtonList, built above, so the footer reflects questions already in the
		// working test.
		updateQuestionStatusMessage(); 
		
		ImageView customQuestionButton = (ImageView) findViewById(R.id.customQuestionButton);
		
		customQuestionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newQuestionIntent = new Intent(FBCategoriesActivity.this, FBSelectQuestionsActivity.class);
				// Same index as the custom question button above: the page past the last category
				// row.
				newQuestionIntent.putExtra("categoryIndex", mQuestionModel.getCategories().size() + 2);
				
				startActivity(newQuestionIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		ImageView popularQuestionButton = (ImageView) findViewById(R.id.popularQuestionButton);
		
		popularQuestionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newQuestionIntent = new Intent(FBCategoriesActivity.this, FBSelectQuestionsActivity.class);
				
				// Index 0 is reserved for this popular page; category rows start at 1.
				newQuestionIntent.putExtra("categoryIndex", 0);
				
				startActivity(newQuestionIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	} 

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
	    super.onStart();
	        
	        
         // Opens the analytics session that onStop closes with onEndSession.
         FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	     // Logged once each time the screen starts.
	     FlurryAgent.logEvent("2\ufffd\u0730\ufffd");        
	        
	}
	 
	@Override
	protected void onResume() { 
		if (DEBUG) Log.i(TAG,"onResume");
		super.onResume();
		
		// Connectivity is checked again each time the user returns to this screen.
		isOnline();
		
		// Questions may have been added in FBSelectQuestionsActivity, so the footer is refreshed
		// on return.
		updateQuestionStatusMessage(); 
	}

	
	 /**
	  * Initialize Menu
	  */
	private void initializeMenu() {
		if (DEBUG) Log.i(TAG,"initializeMenu");
		
		QuestionModel sharedInstance = QuestionModel.getSharedInstance(getApplicationContext());

		// Copying the list lets the label be inserted at index 0 without changing the model's
		// category list. Row p then stands for categoryIndex p + 1 in onItemClick.
		List<CharSequence> categoriesTempList = new ArrayList<CharSequence>(sharedInstance.getCategories());
		
		//Setting spannable String for adding color and formatting to text.
		categoriesTempList.add(0, Html.fromHtml( getApplicationContext().getString(R.string.new_question)));

		
		for (int i = 0; i < categoriesTempList.size(); i ++) {
			  
			 
			// toString drops the spans built by Html.fromHtml; getView parses each stored string
			// as HTML again.
			menuList.add(categoriesTempList.get(i).toString());
		} 
		 
		adapter.notifyDataSetChanged();
	
	}//initializeMenu() 
	
	
	/**
	 * Shows Dialog for Test Preview
	 */
	public void showPreviewDialog() {
		if (DEBUG) Log.i(TAG,"showPreviewDialog");

		// Final so the dialog's button listeners can read its check marks when pruning.
		final ListView questionsListView = new ListView(this);
		// Set the ListView to Allow for the User to Select Multiple Questions
		questionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The adapter is filled with the formatted questions when it is constructed, so getCount
		// below is already the question count.
		PreviewQuestionsAdapter previewQuestionsAdapter = new PreviewQuestionsAdapter(this, R.layout.list_item_multiple_choice, android.R.id.text1);
		 
		questionsListView.setAdapter(previewQuestionsAdapter);

		// Every question starts checked, so questions the user leaves alone are kept; unchecking
		// one marks it for removal.
		for(int index = 0; index < questionsListView.getCount(); index++) {
			questionsListView.setItemChecked(index, true);
		}

		CustomListDialog PreviewQuestionDialog = new CustomListDialog(this);// Create a Custom Dialog

		// Create the AlertDialog and set Properties
		PreviewQuestionDialog.setOwnerActivity(this);
		PreviewQuestionDialog.setCancelable(true);
		PreviewQuestionDialog.setView(questionsListView);       
		PreviewQuestionDialog.setBackgroundResource(R.drawable.preview_dialog_bg);
		PreviewQuestionDialog.setTitle(R.string.preview_questions_title);
		
		// Close also prunes unchecked questions, so removals stick even when the user does not
		// continue.
		PreviewQuestionDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				deletePreviewQuestions(questionsListView);
			}
		});

		// Order matters: prune first, stop with an alert if nothing is left, then save, set the
		// length, show progress, load, build the Test and send it. The outcome arrives in
		// testCreated.
		PreviewQuestionDialog.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {

				deletePreviewQuestions(questionsListView);
				
				// User has Removed All Questions
				if (!showUnderQuestionLimitDialog()) {
					// User Confirmed Questions
					mWorkingTest.saveQuestions(getApplicationContext());

					// The test length is fixed at 72 hours for every test created here.
					mWorkingTest.setTestLengthHours(72);

					mProgressAnimationDialog = new CustomAnimationProgressDialog(FBCategoriesActivity.this);
					mProgressAnimationDialog.setOwnerActivity(FBCategoriesActivity.this);
					mProgressAnimationDialog.setCanceledOnTouchOutside(false);
					mProgressAnimationDialog.setCancelable(false);
					mProgressAnimationDialog.show();  

					mWorkingTest.loadTest(getApplicationContext());

					Test currentTest = mWorkingTest.createTest();
					mTestModel.makeNewTest(getUserSrl(), currentTest, mWorkingTest.getPreviewImageBitmap(), FBCategoriesActivity.this);
					  
					
				}
			}
		});
		
		// The count is read when the dialog opens, before any unchecking. Example: 0 or 11
		// questions leave the positive button disabled, while 1 to 10 enable it.
		PreviewQuestionDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				int questionCount = mWorkingTest.getQuestionCount();
				boolean buttonEnabled = !(questionCount < MINIMUM_QUESTIONS_PER_TEST || questionCount > MAXIMUM_QUESTIONS_PER_TEST); 
				((CustomListDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(buttonEnabled);
			}  
		});

		PreviewQuestionDialog.createDialog().show();
	}

	/**
	 * Builds a title and message alert whose Yes button only closes it.
	 */
	private void customDialog(String title, String msg) {
		 
		CustomDialog mCustomAlert = new CustomDialog(this);
		
		mCustomAlert.setOwnerActivity(this);
		mCustomAlert.setTitle(title);
		mCustomAlert.setMessage(msg);
		mCustomAlert.setCancelable(true);
		mCustomAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
			}
		});

		mCustomAlert.setCanceledOnTouchOutside(false);
		mCustomAlert.show();
		 
	} 
	 
	/**
	 * Update Question Display to indicate the number of questions selected by the user 
	 */
	private void updateQuestionStatusMessage() {
		if (DEBUG) Log.i(TAG, "updateQuestionStatusMessage");
		
		// Clears every image before marking the first ones, so a count that went down leaves no
		// stale selection. Example: with 3 questions, images 0 to 2 are selected.
		for (int buttonIndex = 0; buttonIndex < mFooterButtonList.size(); buttonIndex++) {
			mFooterButtonList.get(buttonIndex).setSelected(false);

		}

		// The count must not exceed MAXIMUM_QUESTIONS_PER_TEST, because each question index
		// selects the footer image at that same index.
		for (int questionIndex = 0; questionIndex < mWorkingTest.getQuestionCount(); questionIndex++) {
			mFooterButtonList.get(questionIndex).setSelected(true);
		}
	}
	
	
	/**
	 * Return the dpi
	 * 
	 * @return dpi
	 */
	private int getDPI() {
		int dpi = 0;
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// Returns the stored "dpi" value, or DENSITY_XHIGH when none has been saved.
		dpi = sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
		return dpi;
	}

	private String getUserCoin() {
		String user_coin = "";
		if (sprefs == null) {
			sprefs = this.getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// Returns an empty string when no coin value has been stored.
		user_coin = sprefs.getString("user_coin", "");
		return user_coin;
	}

	private String getUserSrl() {
		String _srl = "";
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		// Returns an empty string when missing. This value is sent with both the question sync and
		// test creation.
		_srl = sprefs.getString("user_srl", "");
		return _srl;
	}

	private void SetUserCoin(String coin) {
		if (DEBUG) Log.i(TAG, "SetUserCoin");
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor edit = sprefs.edit();
		edit.putString("user_coin", coin);
		// commit writes the value before returning. Both outcomes of testCreated call this with
		// the coin they received.
		edit.commit();
	}
	
	private String getLanguageType() {
		String language_type = "";
		if (sprefs == null) {
			sprefs = this.getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		// Empty when unset, and an empty value matches neither Chinese code in testCreated.
		language_type = sprefs.getString("language_type", "");
		return language_type;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 
		Intent newQuestionIntent = new Intent(FBCategoriesActivity.this, FBSelectQuestionsActivity.class);
		 
		// Row 0 is the new-question label, so row p opens category p + 1. Example: the second
		// category name sits at position 2 and opens categoryIndex 3.
		newQuestionIntent.putExtra("categoryIndex", position + 1 );
		
		startActivity(newQuestionIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}

	public void onClick(View v) {
		if (DEBUG) Log.i(TAG,"onClick");

		mFooterButtonList.indexOf(v);
	}

	//Implementation of CustomAdapter Class
	public class CategoriesMenuGridAdapter extends BaseAdapter
	{ 
		
		
		/**
		 * Caches a row's text and icon views on the row view, which avoids findViewById calls when
		 * the row is reused.
		 */
		private class Holder 
		{
			public TextView tvName ;
			public ImageView image_icon ;
			
		}
 
		private ArrayList<String> mMenuList ; 
 
		public CategoriesMenuGridAdapter(Context cntext, ArrayList<String> menuList)
		{
			mMenuList = menuList ; 
			
 
		}
 
		public int getCount() 
		{  
			return mMenuList.size();
			
		}
 
		public Object getItem(int index)
		{
			// Returns the position, not the row's text.
			return index ;
		}
 
		public long getItemId(int index)
		{
			return index ;
		}
 
		//This is the function in which the main work happens
		public View getView(int index, View convertView, ViewGroup viewgroup)
		{
		 
			Holder holder ;
 
			// Reuse the row view and its Holder when one is passed in
			if(convertView == null)
			{
				convertView = View.inflate(getApplicationContext(), R.layout.layout_categories_menu, null);
				
				holder = new Holder() ;
				holder.tvName = (TextView)convertView.findViewById(R.id.main_menu_tv_name) ;
				holder.image_icon = (ImageView)convertView.findViewById(R.id.image_icon) ;
				convertView.setTag(holder);
				}
			else
			{
				holder = (Holder)convertView.getTag() ;
			}
 
			// The stored text is parsed as HTML again here, restoring the formatting that toString
			// removed.
			holder.tvName.setText(Html.fromHtml(""+ mMenuList.get(index).toString()));
			
			// Rows 0 to 35 cycle through the four icons in order; every row past 35 gets icon01.
			// Example: row 6 gets icon03, and row 40 gets icon01.
			if(index==0){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==1){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==2){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==3){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==4){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==5){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==6){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==7){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==8){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==9){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==10){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==11){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==12){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==13){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==14){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==15){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==16){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==17){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==18){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==19){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==20){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==21){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==22){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==23){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==24){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==25){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==26){
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==27){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else if(index==28){
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==29){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==30){
				holder.image_icon.setImageResource(R.drawable.category_icon03); 
			}else if(index==31){
				holder.image_icon.setImageResource(R.drawable.category_icon04); 
			}else if(index==32){ 
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}else if(index==33){
				holder.image_icon.setImageResource(R.drawable.category_icon02);
			}else if(index==34){ 
				holder.image_icon.setImageResource(R.drawable.category_icon03);
			}else if(index==35){
				holder.image_icon.setImageResource(R.drawable.category_icon04);
			}else{
				holder.image_icon.setImageResource(R.drawable.category_icon01);
			}
			
			return convertView;
		}
	}

	
	
	
	/**
	 * Dialog Adapter Class for Question Preview
	 */
	private class PreviewQuestionsAdapter extends ArrayAdapter<CharSequence> {

		/**
		 * Adds one line per question of the working test, formatted with the test's subject. Row
		 * positions therefore match question indices, which deletePreviewQuestions relies on.
		 */
		public PreviewQuestionsAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			if (DEBUG) Log.i("PreviewQuestionsAdapter", "PreviewQuestionsAdapter");
			String subject = mWorkingTest.getQuestionSubject();

			for (int questionCount = 0; questionCount < mWorkingTest.getQuestionCount(); questionCount++) {
				add(StringFormatter.getQuestion(context, subject, mWorkingTest.getQuestionFormat(questionCount)));
			}     

		}
	}

	/**
	 * Prune Questions for the current test that were NOT checked in the Preview Dialog
	 * 
	 * @param inQuestionsListView
	 *            List of Questions with CheckMarks indicating which questions the User would like to keep
	 */
	private void deletePreviewQuestions(ListView inQuestionsListView) {
		if (DEBUG) Log.i(TAG,"deletePreviewQuestions");
		// SparseBooleanArray.get returns false for a position never recorded, so such a position
		// counts as unchecked and is removed.
		SparseBooleanArray checkedQuestions = inQuestionsListView.getCheckedItemPositions();

		// Walks from the last position to the first, so a removal never shifts the index of a
		// question not yet visited. Example: with 5 questions and positions 1 and 3 unchecked, 3
		// is removed and then 1. Going forward would turn old 3 into 2 after 1 was removed.
		for(int questionIndex = inQuestionsListView.getCount() - 1; questionIndex >= 0; questionIndex--) {
			if(!checkedQuestions.get(questionIndex)) {
				mWorkingTest.removeQuestionAtIndex(questionIndex);
			}
		}

		// Refreshes the footer after pruning so it matches the new count.
		updateQuestionStatusMessage();
		updateQuestionsChecked();
	}

	/**
	 * Show Dialog that Alerts the user that they have too many questions
	 */
	public void showOverQuestionLimitDialog() {
		if (DEBUG) Log.i(TAG,"showOverQuestionLimitDialog");
		if (mAlertDialog == null) {
			mAlertDialog = new CustomDialog(this);
			mAlertDialog.setOwnerActivity(this);
		}
		// The limit is passed as a format argument of the message string.
		mAlertDialog.setMessage(getString(R.string.questions_over_limit_message, MAXIMUM_QUESTIONS_PER_TEST));
		mAlertDialog.show();
	}

	/**
	 * Show Dialog that Alerts the user that they have too few questions
	 * 
	 * @return true if there are too few questions
	 */
	public boolean showUnderQuestionLimitDialog() {
		if (DEBUG) Log.i(TAG,"showUnderQuestionLimitDialog");
		boolean isUnderLimit = false;
		
		// Shows the shared alert and returns true when the count is below the minimum. It returns
		// false otherwise, which lets the preview's confirm step go on.
		if( mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST ) {
			if (mAlertDialog == null) {
				mAlertDialog = new CustomDialog(this);
				mAlertDialog.setOwnerActivity(this);
			}
			mAlertDialog.setMessage(getString(R.string.questions_under_limit_message, MINIMUM_QUESTIONS_PER_TEST));
			mAlertDialog.show();
			isUnderLimit = true;
		}

		return isUnderLimit;
	}

	/**
	 * Shows an alert indicating that zero questions are selected
	 */
	public void showZeroQuestionDialog() {
		if (DEBUG) Log.i(TAG,"showZeroQuestionDialog");

		// A new dialog is built on each call, unlike the shared mAlertDialog.
		CustomDialog zeroQuestionDialog = new CustomDialog(this);
		zeroQuestionDialog.setOwnerActivity(this);
		
		zeroQuestionDialog.setMessage(R.string.zero_question_message);
		zeroQuestionDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
			}
		});

		zeroQuestionDialog.createDialog().show();
	}

	/**
	 * Updates the display to indicate which questions were selected for the current test
	 */
	public void updateQuestionsChecked() {
		if (DEBUG) Log.i(TAG,"updateQuestionsChecked");
		// Visits indexes 0 through getCategories().size(), one more than the number of categories.
		for( int categoryIndex = 0; categoryIndex < mQuestionModel.getCategories().size() + 1; categoryIndex++) {
			updateQuestionsChecked(categoryIndex);
		}     
	}

	/**
	 * Updates the display to indicate which questions were selected from category with index for current test
	 * 
	 * @param categoryIndex
	 *            Category to update
	 */
	public void updateQuestionsChecked(int categoryIndex) {
		if (DEBUG) Log.i(TAG,"updateQuestionsChecked(int categoryIndex)");
		if (DEBUG) Log.d(TAG, "categoryIndex:" + categoryIndex);
		
		ArrayList<SingleQuestionAnswerSet> questionsInCategory = mQuestionModel.getQuestionsForCategory(categoryIndex);
		for(int index = 0; index < questionsInCategory.size(); index++) {
			SingleQuestionAnswerSet question  = questionsInCategory.get(index);
		}
	}

	@Override
	public void testCreated(boolean isSuccessful, String testURL, TestHeader testHeader, String coin) {
		
		// Null when no preview was ever confirmed, since the dialog is only created there.
		if(mProgressAnimationDialog != null) {
			mProgressAnimationDialog.dismiss();
		}

		if (isSuccessful) {
			// Stores the coin value returned by the server for this test.
			SetUserCoin(coin);
			int testsCaptured = mTestModel.getStoredTests().size();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// True when more than one test is stored or the preference was already set. The
			// preference is then set to true for later calls. Example: a first test with one
			// stored test and no preference gives false.
			boolean freeTestRedeemed = testsCaptured > 1 || settings.getBoolean("testsCreated", false);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("testsCreated", true);
			editor.commit();

			String subjectName = mWorkingTest.getQuestionSubject();
			// The subject name takes the place of the first question's %s, as on the result cards. At
			// least one question exists here, because Next needs one before a test is created.
			String firstQuestion = mWorkingTest.getQuestionFormat(0).replace("%s", subjectName);
			
			
			
			String whatlanguage = getLanguageType();
			// Only the exact values "zh" and "zh_CN" pick the _CN screen; any other value,
			// including empty, picks the default screen. Both screens receive the same four
			// extras.
			if (locale_code_zh.equals(whatlanguage) || locale_code_zh_CN.equals(whatlanguage)) {
				Intent SelectfriendsIntent = new Intent(this, FBSelectFriendsActivity_CN.class);
				
				SelectfriendsIntent.putExtra("subjectName", subjectName);
				SelectfriendsIntent.putExtra("testUrl", testURL);
				SelectfriendsIntent.putExtra("firstQuestion", firstQuestion);
				SelectfriendsIntent.putExtra("test_id", testHeader.getId() );
				
				startActivity(SelectfriendsIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				
				Intent SelectfriendsIntent = new Intent(this, FBSelectFriendsActivity.class);
				
				SelectfriendsIntent.putExtra("subjectName", subjectName);
				SelectfriendsIntent.putExtra("testUrl", testURL);
				
				SelectfriendsIntent.putExtra("firstQuestion", firstQuestion);
				
				SelectfriendsIntent.putExtra("test_id", testHeader.getId() );
				
				startActivity(SelectfriendsIntent);
				
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
		} else {
			// On failure the coin is still stored, and a server-error alert is shown on the UI
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() { 
					
					SetUserCoin(coin);
					
					CustomDialog mCustomAlert = new CustomDialog(FBCategoriesActivity.this);
					mCustomAlert.setOwnerActivity(FBCategoriesActivity.this);
					
					mCustomAlert.setMessage(R.string.server_error); 
					mCustomAlert.setCancelable(true);
					mCustomAlert.setPositiveButton(R.string.accept, null);
					mCustomAlert.createDialog().show();
				}
			});
		}
	}

	
	@Override
	public void onBackPressed() {
		if (DEBUG) Log.i(TAG,"onBackPressed");

		// The null check comes first because the branch below calls equals on mPreActivity. All
		// three branches return to the subject screen in the same way.
		if ( mPreActivity == null ) {
			
			Intent mainMenuIntent = new Intent(FBCategoriesActivity.this, FBChooseSubjectActivity.class);
			mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainMenuIntent);
			overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
			
		}else{
			if(mPreActivity.equals("new_choose_subject")){
				
				Intent mainMenuIntent = new Intent(FBCategoriesActivity.this, FBChooseSubjectActivity.class);
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainMenuIntent);
				overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
				
			}else{
				Intent mainMenuIntent = new Intent(FBCategoriesActivity.this, FBChooseSubjectActivity.class);
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainMenuIntent);
				overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
		
	}

	
	@Override
	protected void onStop() {
		Log.e(TAG,"onStop");
		super.onStop();
		
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onDestroy() {
		// System.gc only asks the runtime to collect; it gives no guarantee that collection runs.
		System.gc();
		super.onDestroy();
	}

	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		
		} else {
				CustomDialog mCustomAlert = new CustomDialog(this);
				mCustomAlert.setOwnerActivity(this);
			 	
				mCustomAlert.setTitle(getString(R.string.app_name));
				mCustomAlert.setMessage( getString(R.string.server_error) );
				mCustomAlert.setCancelable(true);
				mCustomAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface paramDialogInterface, int paramInt)
	    		{
	    			// Accepting the offline alert closes this screen.
	    			finish();
	    			
	            }  
	    		});
				
				mCustomAlert.setCanceledOnTouchOutside(false);
				mCustomAlert.show();

			return false;
		}
	}
	 
	@Override 
	public void updateUserQuestionCompleted(boolean isSuccessful)
	{
		// Dismisses the blocking dialog shown in onCreate, whether the sync succeeded or failed.
		mProgressDialog.dismiss(); 
		if (isSuccessful) {
	    	runOnUiThread(new Runnable() 
	        {
	            public void run()
	            {
	            } 
	        });
	    } 
	    else
	    {
	    	// On failure the user sees an error alert, and its Accept button closes this screen.
	    	runOnUiThread(new Runnable() 
	        {
	            public void run()
	            {

					CustomDialog mAlertDialog = new CustomDialog(FBCategoriesActivity.this);
					mAlertDialog.setOwnerActivity(FBCategoriesActivity.this);
					mAlertDialog.setMessage(R.string.loading_user_question_error);
					mAlertDialog.setCancelable(true);
					mAlertDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface paramDialogInterface, int paramInt) 
						{
							finish();
						}
					});
					mAlertDialog.createDialog().show();
					
	            }
	        });
	    }
	}
	
}
