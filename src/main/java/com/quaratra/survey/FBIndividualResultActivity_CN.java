/*
 * Shows one person's per-question survey results as swipeable pages and lets the user share them
 * as text or as a rendered image. onCreate reads the AnswerDetail list and share strings from the
 * launching Intent and builds the share texts. newFinishCreation then creates one footer indicator
 * per question and a ViewPager whose adapter inflates each page lazily and caches it in
 * mPagerViews and mStatsViews. Each time a page is inflated, newUpdatePaymentStatus refills every
 * cached page with answer texts, per-answer counts and a weighted score with a randomly chosen
 * band image. The share dialogs send plain text through ACTION_SEND, SMS or the WeChat SDK, or
 * draw the current page into a bitmap, save it as a PNG in the external cache directory and hand
 * its URI to another app. The TestModel callbacks testResults and testExtended refill mScores and
 * refresh the remaining time, touching views only inside runOnUiThread.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.survey.model.AnswerDetail;
import com.quaratra.survey.model.Test;
import com.quaratra.survey.model.TestHeader;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.model.TestModel.TestExtensionCallback;
import com.quaratra.survey.model.TestModel.TestResultCallback;
import com.quaratra.survey.model.TestResults;
import com.quaratra.survey.utils.MathUtility;
import com.quaratra.survey.utils.StringFormatter;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the click listener for the footer indicators and the page-change listener for the pager;
 * testResults and testExtended implement the two TestModel callback interfaces.
 */
public class FBIndividualResultActivity_CN extends Activity implements OnClickListener, OnPageChangeListener, TestResultCallback, TestExtensionCallback{
	public static final String TEST_INDEX_KEY = "testIndex";
	public static final String TEST_RESULT_LIST_KEY = "result_list";
	/**
	 * Every image share writes to this one file name in the external cache directory, so each
	 * share overwrites the image written by the previous one.
	 */
	public static final String SHARE_IMAGE_NAME = "RESULTS_IMG.png";
	public static final String GENERATE_SHARE_IMAGE_NAME = "RESULTS_IMG";
	public static final String GENERATE_SHARE_IMAGE_TYPE = ".png";
	public static final String shareImageMimeType = "image/png";
	// Package names of the apps used for sharing
	public static final String sinaWeiboPackage = "com.sina.weibo";
	public static final String tencentWeiboPackage = "com.tencent.WBlog";
	public static final String weChatPackage = "com.tencent.mm";
	public static final String weChatMomentPackage ="com.tencent.moments";
	private static final String TAG = "FBIndividualResultActivity_CN";					// Used for logging
	/**
	 * Gates the Log.d calls in this class; the Log.i and Log.e calls run regardless.
	 */
	private static final boolean DEBUG = true;
	private static final int indicatorPadding = 4;		// Padding between ViewPager indicators
	private static final int minNumberOfResponsesForSharing = 0;
	private static final int minNumberOfResponses = 5;					// Needed in order for a score to be calculated
	private static final float upperPercentileLimit = 0.5f;
	private static final float minimumResponsePercentage = 10f;
	private static final int maxNameLength = 3;							// Maximum length of subject's name

	public static final String purchaseTestItemId = "com.quaratra.survey.app_results2";
																	
	private static final int THUMB_SIZE = 150;					// WeChat thumbnail size
	
	/**
	 * Created lazily by reqToWx the first time a WeChat share needs it, and stays null until then.
	 */
	private IWXAPI api;

	private Test mTest;
	private  TestHeader mTestHeader;
	private TestResults mResults;
	/**
	 * Each entry's response is parsed as a bracketed, comma-separated list of integer counts, and
	 * its answer as a JSON array of strings with one string per choice.
	 */
	private ArrayList<AnswerDetail> mAnswerDetailList;		// The structure of all local data for the given test
	/**
	 * Filled only by testResults, where each question's entry starts at -1 so that any count of
	 * zero or more replaces it.
	 */
	private int mMaxResponseValues[];				// The largest response count for each question
	/**
	 * Page shown first, read from the test_set_view intent extra with 0 as default.
	 */
	private int mPageIndex;
	private boolean mExpired;						// Updated when time remaining for test is updated
	private boolean mTestPaidFor = false;			// True after test has been successfully paid for
	private boolean mOriginalOwner;
	/**
	 * Index into TestModel's stored tests that updateTestTime uses to reload mTest and
	 * mTestHeader.
	 */
	private int mTestIndex = -1;
	private TextView mHoursTextView;				// Displays time remaining for this test
	private Button mExtendButton;					// Prompts user to extend this test
	private Button mShareButton;					// Used when test is completed to share the results
	private Button mResultPageNextButton;
	private Button mResultPagePreButton;
	private int mResponsesCount;					// This variable represents the # of completions in a test
	private ViewPager mQuestionViewPager;			// Paged view showing the question results
	/**
	 * One slot per question, null until the adapter inflates that page; filled slots are returned
	 * as-is on later instantiateItem calls.
	 */
	private ArrayList<View> mPagerViews;
	private List<ImageView> mFooterButtons;			// Buttons shown at the bottom of the pager view showing current page
	private CustomProgressDialog mProgressDialog;
	private TestModel mTestModel;
	private long mRandomSeed;
	private String mTestId;
	private String mTestName;
	private String mTestAnswerCount;
	private String mAnswerShareShortText;
	private String mAnswerShareLongText;
	private String mShareShortText;
	private String mShareShortNameText;
	private String mShareLongText;
	private String mTestUrl;
	/**
	 * Random value in [0,1) whose quarter picks one of four summary images inside a score band;
	 * drawn again for each filled page and on every pager scroll-state change.
	 */
	double mRandomOfsummaryTextView;
	private OnClickListener mResultPreOnClickListener;
	private OnClickListener mResultNextOnClickListener;
	
	// A local cache of user scores
	private ArrayList<Float> mScores = new ArrayList<Float>();
	
	// A local list of indices used to access questions
	private ArrayList<Integer> mRandomIndices = new ArrayList<Integer>();
	
	// A local cache of all stats views related to the individual test
	private ArrayList<ViewGroup> mStatsViews = new  ArrayList<ViewGroup>();

	/**
	 * Loaded on first use by getLanguageType, getDPI or getUserCoin from the key_env preferences
	 * file, then shared by all three.
	 */
	private SharedPreferences sprefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_result);

        mRandomOfsummaryTextView = Math.random();
		
        // If connection is off, warn user and offer to exit
		isOnline();
        
        // Obtain the AnswerDetail list from the intent
        mAnswerDetailList = this.getIntent().getParcelableArrayListExtra(TEST_RESULT_LIST_KEY);
        // These extras are used as given: mTestName and mTestUrl feed the share strings below, and
        // mTestAnswerCount is only parsed when the answer-share button is tapped.
        mTestId = getIntent().getStringExtra("testId");
        mTestName = getIntent().getStringExtra("test_name");
        mTestAnswerCount = this.getIntent().getStringExtra("test_answer_count");
        mPageIndex = this.getIntent().getIntExtra("test_set_view", 0);
        
        mAnswerShareLongText = this.getIntent().getStringExtra("test_share_long_text");
        mAnswerShareShortText = this.getIntent().getStringExtra("test_share_short_text");
        mTestUrl = this.getIntent().getStringExtra("test_url");
        
        //Set share: short name text
        String shortSubjectName = mTestName;
        // Names longer than three characters are cut to their first three and passed through
        // name_short_format; for example abcdef becomes the format applied to abc, while a name of
        // three or fewer characters is used unchanged.
        if (shortSubjectName.length() > maxNameLength) {
        	shortSubjectName = getString(R.string.name_short_format, shortSubjectName.substring(0, maxNameLength));
        }
		mShareShortNameText = getString(R.string.share_string_short_name_format, shortSubjectName);
		//Set share: short text
		mShareShortText = getString(R.string.share_string_short_format, shortSubjectName, mTestUrl);
		//Set share: long text
		mShareLongText = getString(R.string.share_string_long_format_update, mTestName, mTestUrl);
		
		//score list업데이트
		mScores.clear();
		// Seeds mScores with the sum of each question's response counts, so until testResults
		// replaces them an entry holds a total count rather than a 0..1 score. For example a
		// response of [3,1,0,0,1] stores 5.0. The list keeps one entry per AnswerDetail, in the
		// same order as the pages.
		for(int i=0 ; i<mAnswerDetailList.size() ; i++){
			float tempScore = 0;
			AnswerDetail tempAnswer =mAnswerDetailList.get(i);
			String tempRes[] = tempAnswer.response.replace("[", "").replace("]", "").split(",");
			for(int j=0 ; j<tempRes.length ; j++){
				tempScore += Float.valueOf(tempRes[j]); 
			}
			mScores.add(Float.valueOf(tempScore));
		}
        
        // Get the global TestModel object
		mTestModel = TestModel.getSharedInstance(this);

        // Generate a random seed
        mRandomSeed = new Random().nextLong();
        
        // Start show "dataload" so user knows something's happening
		mProgressDialog = new CustomProgressDialog(this);
		// Not cancelable by touch or back, so it stays up until newFinishCreation dismisses it at
		// the end of setup.
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.setBackgroundResource(R.drawable.dataload);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		// Shared by the header arrows and by each page's own arrows. ViewPager clamps an
		// out-of-range item, so stepping past either end stays on the first or last page.
		mResultPreOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuestionViewPager.setCurrentItem(mQuestionViewPager.getCurrentItem() - 1);
			}
			
		};
		
		mResultNextOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuestionViewPager.setCurrentItem(mQuestionViewPager.getCurrentItem() + 1);
			}
			
		};

		// Setup for the header and its buttons
        TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
        Button shareButton = (Button)findViewById(R.id.newShareButton);
        Button homeButton = (Button)findViewById(R.id.homeButton);
        mResultPagePreButton = (Button)findViewById(R.id.resultPagePreButton);
        mResultPageNextButton = (Button)findViewById(R.id.resultPageNextButton);
        mResultPagePreButton.setOnClickListener(mResultPreOnClickListener);
        mResultPageNextButton.setOnClickListener(mResultNextOnClickListener);
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				shareDialog();
			}
		});	
		
		// Three bands from the stored dpi: at least XHIGH, from HIGH up to XHIGH, and below HIGH.
		// Together they cover every value, so exactly one branch sets the text sizes.
		if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				
		}else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				
		}else if(DisplayMetrics.DENSITY_HIGH > getDPI() ){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}

		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// CLEAR_TOP together with SINGLE_TOP returns to an existing results activity in
				// the task and finishes this one and anything above it, instead of stacking a new
				// copy.
				Intent mainMenuIntent= new Intent(FBIndividualResultActivity_CN.this, FBResultsActivity.class);
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				FBIndividualResultActivity_CN.this.startActivity(mainMenuIntent);
				FBIndividualResultActivity_CN.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}

		});
		
		
        // Runs last because it reads mAnswerDetailList, the arrow listeners and, through
        // newUpdatePaymentStatus, the mScores list prepared above.
        newFinishCreation();
	}
	
	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
        super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one
		// analytics session with one logged event.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("결과보기(상세)");
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
	}
	
	private void newFinishCreation() {
		Log.i(TAG, "newFinishCreation");
		LinearLayout footerLayout = (LinearLayout)findViewById(R.id.footerLayout);
		
		// One page, one footer indicator and one cache slot per AnswerDetail; an empty list gives
		// a pager with no pages.
		final int numResults = mAnswerDetailList.size();
		if (DEBUG){Log.d(this.TAG, "getNumberOfQuestions:"+mAnswerDetailList.size());}
		mPagerViews = new ArrayList<View>(numResults);
		
		// Both caches are pre-filled with nulls so the adapter can call set(position, ...) for any
		// page; ArrayList.set throws for an index at or past the current size.
		for (int i = 0; i < numResults; i++) {
			mPagerViews.add(null);
		}
		
		// Initialize local cache of stats views
		for (int i = 0; i < numResults; i++) {
			mStatsViews.add(null);
		}
		
		TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
        headerTextView.setText(getString(R.string.results_title));
		
		// Set up footer buttons- one for each question
		mFooterButtons = new ArrayList<ImageView>(numResults);
		// Each indicator gets this activity as click listener, and onClick maps the tapped view
		// back to its page through its position in mFooterButtons.
		for (int i = 0; i < numResults; i++) {
			ImageView button = new ImageView(this);
			button.setImageResource(R.drawable.page_indicator);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.setMargins(indicatorPadding, 0, indicatorPadding, 0);
			button.setScaleType(ScaleType.FIT_CENTER);
			button.setLayoutParams(buttonParams);
			button.setOnClickListener(this);
			footerLayout.addView(button);
			mFooterButtons.add(button);
		}
		
		mQuestionViewPager = (ViewPager)findViewById(R.id.questionViewPager);
		// Keeping every page offscreen, together with the empty destroyItem, means an inflated
		// page stays attached and its entry in mStatsViews stays usable for drawing share images.
		mQuestionViewPager.setOffscreenPageLimit(numResults);
		
        // Negative margins make neighbouring pages overlap the edges of the current one; the
        // higher the stored dpi band, the larger the overlap in pixels.
        if(getDPI() >= DisplayMetrics.DENSITY_XXHIGH){
			mQuestionViewPager.setPageMargin(-50);
        }else if(DisplayMetrics.DENSITY_XXHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_XHIGH){
        	mQuestionViewPager.setPageMargin(-35);
        } else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
			mQuestionViewPager.setPageMargin(-25);
        }else if(DisplayMetrics.DENSITY_HIGH > getDPI()){
			mQuestionViewPager.setPageMargin(-15);
		}
        
        // Lets the overlapping neighbour pages draw outside the pager's child bounds instead of
        // being clipped.
        mQuestionViewPager.setClipChildren(false);
        
		mQuestionViewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough to match them.
				return view == object;
			}

			@Override
			public int getCount() {
				return numResults;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Log.i(TAG, "-instantiateItem");
				
				// A cached view is returned directly; a null slot means the page is built now,
				// cached and added to the container.
				View view = mPagerViews.get(position);

				if (view == null) {
				
					ViewGroup layout = (ViewGroup) getLayoutInflater()
							.inflate(R.layout.layout_question_results, container, false);
					
					 // Stored before newUpdatePaymentStatus runs, so the new page is included when
					 // that method walks mStatsViews.
					 mStatsViews.set(position, layout); // Add this stats view to local cache
				
					// Set question text
					TextView questionTextView = (TextView) layout.findViewById(R.id.questionTextView);
					
					ImageButton shareButton = (ImageButton) layout.findViewById(R.id.shareButton);
					shareButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							shareDialog();
						}
					});
					
					LinearLayout barGraphLayout = (LinearLayout) layout.findViewById(R.id.barGraphLayout);
					// The %s marker in the question text is replaced with the test name inside a
					// yellow font tag, and the result is parsed as HTML for display.
					questionTextView.setText(Html.fromHtml(mAnswerDetailList.get(position).text.replace("%s", "<FONT color=#FFFF00>"+mTestName+"</FONT>")));
					
					// Set up bar graphs for each answer
					for (int answerIndex = 0; answerIndex < minNumberOfResponses; answerIndex++) {
						// Builds five answer rows, reusing minNumberOfResponses as the row count.
						// Row i is tagged with Integer i so newUpdatePaymentStatus can find it
						// with findViewWithTag, which matches the boxed int by equals.
						LinearLayout answerLayout = (LinearLayout) getLayoutInflater()						
								.inflate(R.layout.layout_question_individual_result, barGraphLayout, false);
						answerLayout.setTag(Integer.valueOf(answerIndex));		// Set the tag that identifies this answer relative to other nearby answers
						
						// Each page has its own previous and next controls, wired to the same
						// listeners as the header arrows.
						View resultPreButton = layout.findViewById(R.id.resultPreButton);
						View resultNextButton = layout.findViewById(R.id.resultNextButton);
						resultPreButton.setOnClickListener(mResultPreOnClickListener);
						resultNextButton.setOnClickListener(mResultNextOnClickListener);
						barGraphLayout.addView(answerLayout);
					}
					
					// Set up summary for all answers
					ViewGroup summaryLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_question_score, barGraphLayout, false);
					// With the summary appended after the five rows the page is complete.
					// newUpdatePaymentStatus then refills every cached page, not only this one, so
					// earlier pages get a fresh random image whenever another page is inflated.
					barGraphLayout.addView(summaryLayout);
					
					// Fill in the stats views
					newUpdatePaymentStatus();
					
					mPagerViews.set(position, layout);
					// The adapter adds the view to the container itself, as PagerAdapter requires
					// of instantiateItem.
					container.addView(layout);
					
					view = layout;
				}
				
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages stay cached and are never destroyed
			}	
		});

		mQuestionViewPager.setOnPageChangeListener(this);

		// Called directly so the footer selection and arrow visibility match the start page even
		// when setCurrentItem reports no change, as when the start page is already the current
		// item.
		this.onPageSelected(mPageIndex);
        mQuestionViewPager.setCurrentItem(mPageIndex);
        
		mProgressDialog.dismiss();
	}
	
	@Override 
	protected void onStop(){
		Log.e(TAG, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Fills every cached stats view with the answer texts, the response
	 * counts and the overall score of its question.
	 */
	private void newUpdatePaymentStatus() {
		Log.i(TAG, "=========================newUpdatePaymentStatus==========================");
		// Update the layout for each question
		for (int i = 0; i < mStatsViews.size(); i++) {
			// Pages that have not been inflated yet are null and skipped; they are filled by a
			// later call once their view exists.
			ViewGroup questionView = mStatsViews.get(i);
			if (questionView != null) {				
				LinearLayout barGraphLayout = (LinearLayout) questionView.findViewById(R.id.barGraphLayout);

				float score = mScores.get(i);
				
				// Set up layout for each answer
				final int answersLength = 5;
				// Fixed at five choices: each response list and answer array must have at least
				// five items, or the indexed lookups below throw.
				String tempResponse[];
				// Starts as five nulls and is replaced by the parsed counts on each choice pass,
				// so after the loop it holds this question's counts for the summary.
				String inResponse[] = new String[answersLength];
				
				for (int choiceIndex = 0; choiceIndex < answersLength; choiceIndex++) {
					LinearLayout answerLayout = (LinearLayout) barGraphLayout.findViewWithTag(choiceIndex);
					
					TextView scoreTextView = (TextView) answerLayout.findViewById(R.id.scoreTextView);
					
					// Row 0 is labelled with the highest points and row 4 with the lowest, which
					// matches the weights getTotalScore gives to positions 0 through 4 of a
					// five-item response.
					if(choiceIndex ==0){
						scoreTextView.setText(getString(R.string.five_point));
					}else if(choiceIndex ==1){
						scoreTextView.setText(getString(R.string.four_point));
					}else if(choiceIndex ==2){
						scoreTextView.setText(getString(R.string.three_point));
					}else if(choiceIndex ==3){
						scoreTextView.setText(getString(R.string.two_point));
					}else{
						scoreTextView.setText(getString(R.string.one_point));
					}
				
					TextView answerTextView = (TextView) answerLayout.findViewById(R.id.answerTextView);
					TextView responsesTextView = (TextView) answerLayout.findViewById(R.id.responsesTextView);

					
					ArrayList<String> localAnswerList = new ArrayList<String>();
					
					try{
						// Parsed again for each choice. A JSONException is only printed, which
						// leaves the list empty so the get below throws IndexOutOfBoundsException;
						// a non-string item fails the String cast.
						JSONArray inAnswer = new JSONArray(mAnswerDetailList.get(i).answer);
						
						for(int rep =0 ; rep<inAnswer.length() ; rep++){
							localAnswerList.add((String) inAnswer.get(rep));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					
					
					answerTextView.setText(localAnswerList.get(choiceIndex));
				
					// Brackets are stripped and the rest is split on commas, so [3,1,0,0,1]
					// becomes the items 3, 1, 0, 0 and 1. Integer.parseInt then throws on any item
					// holding spaces or non-digits.
					String tResponse = mAnswerDetailList.get(i).response;
					tResponse = tResponse.replace("[", "");
					tResponse = tResponse.replace("]", "");
					
					tempResponse = tResponse.split(",");
					
					inResponse = tResponse.split(",");
					
					String displayText = getString(R.string.person_format, Integer.parseInt(tempResponse[choiceIndex]));
					
					// Counts stay hidden behind ?? until the question has at least three responses
					// in total; with [1,1,0,0,0] the total is 2, so every row shows ??.
					if (getResponseCount(inResponse) >= 3) {
						responsesTextView.setText(displayText);
					} else {
						responsesTextView.setText("??");
					}
				}
				
				// Computed even when the total is below three; with zero responses it is NaN, but
				// it is then not displayed because the same threshold guards the score.
				float totalScore = getTotalScore(inResponse);
				
				ViewGroup summaryLayout = (ViewGroup) barGraphLayout.findViewById(R.id.questionScoreLayout);
				TextView summaryTextView = (TextView) summaryLayout.findViewById(R.id.summaryTextView);
				TextView summaryScoreTextView = (TextView) summaryLayout.findViewById(R.id.summaryScoreTextView);				
				ImageView summaryImageView = (ImageView) summaryLayout.findViewById(R.id.summaryImageView);
				
				// Same three density bands as in onCreate, here sizing the score and the notice
				// text.
				if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					
				}else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					
				}else if(DisplayMetrics.DENSITY_HIGH > getDPI() ){
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}

				// Same three-response threshold as the per-answer counts; below it the image is
				// hidden, the score shows ?? and the notice asks for more answers.
				if (getResponseCount(inResponse) >= 3) {
					// totalScore is in 0..1, and the displayed points are totalScore * 100 truncated.
					// For example, 0.64 is shown as 64.
					summaryScoreTextView.setText(String.valueOf((int) (100.0f * totalScore)) + getString(R.string.point));
					// summaryTextView only carries the more-answers notice, so it is hidden
					// whenever a score is shown.
					summaryTextView.setVisibility(View.GONE);
					// Drawn per page, so pages in the same score band can show different images.
					mRandomOfsummaryTextView = Math.random();
					
					// The five bands each span 0.2, matching the thresholds in
					// getResultMessageForScore. A NaN totalScore fails every comparison and falls
					// into the last branch.
					if (0.00 <= totalScore && totalScore < 0.20) {
						// Each band splits the random value into quarters: below 0.25, 0.25 to
						// 0.5, 0.5 to 0.75 and the rest pick images 1 to 4. For example a
						// totalScore of 0.8 lands in the last band, and a random 0.6 then selects
						// result_e53.
						if (0.00 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.25) {
							summaryImageView.setImageResource(R.drawable.result_e11);
						} else if (0.25 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.50) {
							summaryImageView.setImageResource(R.drawable.result_e12);
						} else if (0.50 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.75) {
							summaryImageView.setImageResource(R.drawable.result_e13);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e14);
						}
					} else if (0.20 <= totalScore && totalScore < 0.40) {
						if (0.00 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.25) {
							summaryImageView.setImageResource(R.drawable.result_e21);
						} else if (0.25 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.50) {
							summaryImageView.setImageResource(R.drawable.result_e22);
						} else if (0.50 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.75) {
							summaryImageView.setImageResource(R.drawable.result_e23);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e24);
						}
					} else if (0.40 <= totalScore && totalScore < 0.60) {
						if (0.00 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.25) {
							summaryImageView.setImageResource(R.drawable.result_e31);
						} else if (0.25 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.50) {
							summaryImageView.setImageResource(R.drawable.result_e32);
						} else if (0.50 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.75) {
							summaryImageView.setImageResource(R.drawable.result_e33);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e34);
						}
					} else if (0.60 <= totalScore && totalScore < 0.80) {
						if (0.00 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.25) {
							summaryImageView.setImageResource(R.drawable.result_e41);
						} else if (0.25 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.50) {
							summaryImageView.setImageResource(R.drawable.result_e42);
						} else if (0.50 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.75) {
							summaryImageView.setImageResource(R.drawable.result_e43);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e44);
						}
					} else {
						if (0.00 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.25) {
							summaryImageView.setImageResource(R.drawable.result_e51);
						} else if (0.25 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.50) {
							summaryImageView.setImageResource(R.drawable.result_e52);
						} else if (0.50 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 0.75) {
							summaryImageView.setImageResource(R.drawable.result_e53);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e54);
						}
					}
				} else {
					summaryImageView.setVisibility(View.GONE);
					summaryScoreTextView.setText("??");
					summaryTextView.setText(getString(R.string.more_answer_notice));
				}
			}
		}
	}
	
	/**
	 * Sums the items as integers; for [3,1,0,0,1] it returns 5. Integer.parseInt throws
	 * NumberFormatException on an empty or non-integer item.
	 */
	private int getResponseCount(String[] inResponse) {
		int num_totalReponse = 0;
		
		for(int i=0 ; i<inResponse.length ; i++){
			num_totalReponse +=Integer.parseInt(inResponse[i]);
		}
		return num_totalReponse;
	}

	/**
	 * Weights item i by length minus i, so with five items position 0 counts 5 and position 4
	 * counts 1, then divides the weighted mean by 5. For [3,1,0,0,1]: weighted sum 15+4+1 = 20
	 * over 5 responses gives a mean of 4.0 and a result of 0.8. With no responses the division is
	 * 0/0 and yields NaN.
	 */
	private float getTotalScore(String[] inResponses) {
		float total_score = 0 , total_response = 0;
		for(int i=0 ; i<inResponses.length ; i++){
			total_response += Float.valueOf(inResponses[i]);
			total_score += Float.valueOf(inResponses[i]) * ((inResponses.length)-i);
		}
		
		return (total_score / total_response) / 5.0f; //score (0~1)
	}

	// Gets the number of questions for this test
	public int getNumberOfQuestions() {
		// Counts server and user questions together, which is also the range of the combined
		// indices used below; it needs mTest, which updateTestTime sets.
		Log.i(TAG, "getNumberOfQuestions");
		
		return mTest.getQuestions().size() + mTest.getUserQuestions().size();
	}
	
	// Returns whether the given question index is a custom question.
	// Note that the input ordinal index has to be mapped to the randomized ordering.
	public boolean isQuestionCustom(int ordinalIndex) {
		Log.i(TAG, "isQuestionCustom");
		// mRandomIndices maps a display position to a combined index in which server questions
		// come first; with 4 server questions, combined index 5 is user question 1 and therefore
		// counts as custom.
		int index = mRandomIndices.get(ordinalIndex);
		return index >= mTest.getQuestions().size();
	}
	
	// Gets the question text for the given zero based index.
	// Note that the input ordinal index has to be mapped to the randomized ordering.
	// 현재 사용하지않는다.
	public CharSequence getQuestionText(int ordinalIndex) {
		Log.i(TAG, "getQuestionText");
		
		CharSequence questionText;
		int index = mRandomIndices.get(ordinalIndex);
		final int numServerQuestions = mTest.getQuestions().size();
		final String questionSubject = mTest.getQuestionSubject();
		
		// Combined indices past the server questions are shifted down by their count to index the
		// user question list.
		if (index < numServerQuestions) {
			questionText = StringFormatter.getQuestion(this,
					questionSubject, mTest.getQuestions().get(index).getQuestion());
		} else {
			questionText = StringFormatter.getQuestion(this,
					questionSubject, mTest.getUserQuestions().get(index - numServerQuestions).getQuestion());
		}

		return questionText;
	}
	
	// Gets the number of answers for the given zero based index.
	// Note that the input ordinal index has to be mapped to the randomized ordering.
	public int getNumberOfAnswers(int ordinalIndex) {
		Log.i(TAG, "getNumberOfAnswers");
		
		int index = mRandomIndices.get(ordinalIndex);
		final int numServerQuestions = mTest.getQuestions().size();
		int numberOfAnswers;
		
		if (index < numServerQuestions) {
			numberOfAnswers = mTest.getQuestions().get(index).getAnswers().size();
		} else {
			numberOfAnswers = mTest.getUserQuestions().get(index - numServerQuestions).getAnswers().size();
		}
		
		return numberOfAnswers;
	}
	
	public String getResultMessageForScore(float score, int ordinalIndex) {
		Log.i(TAG, "getResultMessageForScore");
		
		
		// Choose a message based on the score
		String localAnswers[] = mAnswerDetailList.get(ordinalIndex).answer.replace("[", "").replace("]", "").replace("\"", "").split(",");
		String displayMessage;
		
		if(score >= 0.8f){ // <-가장 높은 점수
			displayMessage = localAnswers[0];
		}else if(score >=0.6f){
			displayMessage = localAnswers[1];
		}else if(score >=0.4f){
			displayMessage = localAnswers[2];
		}else if(score >=0.2f){
			displayMessage = localAnswers[3];
		}else{ // <- 가장 낮은 점수
			displayMessage = localAnswers[4];
		}
		
		return displayMessage;
	}
	
	/**
	 * Top-level share menu: one button opens shareQuestionDialog for the invitation text, the
	 * other shares the current result page, gated on the answer count.
	 */
	private void shareDialog() {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.share_data_title));
		View v = getLayoutInflater().inflate(R.layout.layout_share_view, null);
		Button shareMoreFriends = (Button) v.findViewById(R.id.shareMoreFriends);
		shareMoreFriends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareQuestionDialog();
			}
		});
		Button shareResultAnswer = (Button) v.findViewById(R.id.shareResultAnswer);
		shareResultAnswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mTestAnswerCount comes from the launching intent as a string; at least three
				// answers open the result-share dialog, so 3 opens it while 2 shows
				// limitAnswerCountDialog.
				if (Integer.parseInt(mTestAnswerCount) > 2) {
					shareAnswerDialog();					
				} else {
					limitAnswerCountDialog();
				}
			}
		});
		
		if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
		}else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				
		}else if(DisplayMetrics.DENSITY_HIGH > getDPI() ){
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		updateDialog.setView(v);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}
		);
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}
	
	/**
	 * Uses the same share layout as shareQuestionDialog, but each target sends the current page as
	 * a PNG image instead of text.
	 */
	private void shareAnswerDialog() {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.share_answer));
		View v = getLayoutInflater().inflate(R.layout.layout_share_answer_view_cn, null);
		RelativeLayout shareLayout = (RelativeLayout) v.findViewById(R.id.shareLayout);
		
		ImageView imageButtonSinaWeibo = (ImageView) v.findViewById(R.id.imageButtonSinaWeibo);
		imageButtonSinaWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				// getApplicationInfo throws NameNotFoundException when the package is absent, and
				// that is how the installed check works; any exception here is treated as not
				// installed.
				try {
					 getPackageManager().getApplicationInfo(sinaWeiboPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
					shareResultsImage(sinaWeiboPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }			    			    
			}
		});
		ImageView imageButtonTencentWeibo = (ImageView) v.findViewById(R.id.imageButtonTencentWeibo);
		imageButtonTencentWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(tencentWeiboPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
					shareResultsImage(tencentWeiboPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			}
		});
		ImageView imageButtonEmail = (ImageView) v.findViewById(R.id.imageButtonEmail);
		imageButtonEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareResultsImageForEmail();
			}
		});
		// Sends the image through the generic ACTION_SEND path of shareResultsImage, restricted to
		// the weChatPackage app.
		ImageView imageButtonWechat = (ImageView) v.findViewById(R.id.imageButtonWechat);
		imageButtonWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(weChatPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	shareResultsImage(weChatPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			}
		});
		// Checks weChatPackage, then posts the rendered image to the timeline through the WeChat
		// SDK instead of an intent.
		ImageView imageButtonMoments = (ImageView) v.findViewById(R.id.imageButtonMoments);
		imageButtonMoments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(weChatPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	shareResultsImageForWechatTimeline();
			    } else {
			    	showAppNotInstalledAlert();
			    }
			}
		});
		
		ImageView imageButtonEtc = (ImageView) v.findViewById(R.id.imageButtonEtc);
		imageButtonEtc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareResultsImageForEtc();
			}
		});

		
		updateDialog.setView(v);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}
		);
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}
	
	private void limitAnswerCountDialog() {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setMessage(Html.fromHtml(getString(R.string.select_friends_desc)));
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}
		);
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}
	
	/**
	 * Shares the invitation text, mShareLongText, or mShareShortText for SMS, instead of a result
	 * image; every target except SMS and the chooser first checks that its app is installed.
	 */
	private void shareQuestionDialog() {
		CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.send_to_more_friends));
		View v = getLayoutInflater().inflate(R.layout.layout_share_answer_view_cn, null);
		RelativeLayout shareLayout = (RelativeLayout) v.findViewById(R.id.shareLayout);

		ImageView imageButtonSinaWeibo = (ImageView) v.findViewById(R.id.imageButtonSinaWeibo);
		imageButtonSinaWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(sinaWeiboPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	shareQuestions(sinaWeiboPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			}
		});
		
		ImageView imageButtonTencentWeibo = (ImageView) v.findViewById(R.id.imageButtonTencentWeibo);
		imageButtonTencentWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(tencentWeiboPackage, 0);
			         appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	shareQuestions(tencentWeiboPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			    
			}
		});
		
		
		
		ImageView imageButtonEmail = (ImageView) v.findViewById(R.id.imageButtonEmail);
		imageButtonEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with the mms-sms type and the sms_body extra opens a messaging app
				// with the short text prefilled; if nothing handles it, the not-installed alert is
				// shown instead.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sendIntent.putExtra("sms_body", mShareShortText); 
				sendIntent.setType("vnd.android-dir/mms-sms");
				try {
					startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
					showAppNotInstalledAlert();
				}
			}
		});
		
		ImageView imageButtonWechat = (ImageView) v.findViewById(R.id.imageButtonWechat);
		imageButtonWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(weChatPackage, 0);
					 appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	shareQuestions(weChatPackage);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			}
		});	
		ImageView imageButtonMoments = (ImageView) v.findViewById(R.id.imageButtonMoments);
		imageButtonMoments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean appInstalled = false;
				try {
					 getPackageManager().getApplicationInfo(weChatPackage, 0);
					 appInstalled = true;
			    } catch (Exception e) {
			         appInstalled = false;
			    }
			    if (appInstalled) {
			    	// Creates the SDK handle on first use; registerApp then runs again before each
			    	// send, also right after reqToWx has registered.
			    	if (api == null) {
			    		reqToWx();
			    	}
			    	api.registerApp("YOUR_WECHAT_APP_ID");
			    	
					// 初始化一个WXTextObject对象
					WXTextObject textObj = new WXTextObject();
					textObj.text = mShareLongText;

					// 用WXTextObject对象初始化一个WXMediaMessage对象
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = mShareLongText;

					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("text"); // transaction字段用与唯一标示一个请求
					req.message = msg;
					// WXSceneTimeline targets the timeline rather than a chat.
					req.scene = SendMessageToWX.Req.WXSceneTimeline;

					// 调用api接口发送数据到微信
					api.sendReq(req);
			    } else {
			    	showAppNotInstalledAlert();
			    }
			    
			}
		});	
		
		ImageView imageButtonEtc = (ImageView) v.findViewById(R.id.imageButtonEtc);
		imageButtonEtc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the user pick any app that accepts plain text through the system chooser.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mShareLongText);
				Log.e(TAG, "android.content.Intent.EXTRA_TEXT: "+android.content.Intent.EXTRA_TEXT);
				Log.e(TAG, "mShareLongText: "+mShareLongText);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
			}
		});
		updateDialog.setView(v);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}
		);
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	private String buildTransaction(final String type) {
		// Type prefix followed by the current time in milliseconds, for example img followed by
		// that count; a null type gives just the number.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type+System.currentTimeMillis();
	}

	private void reqToWx() {
		Log.i(TAG, "reqToWx");
		
		// Stores the handle in api so later shares reuse it instead of creating a new one.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	/**
	 * packageName restricts the intent to one app, and null shows the system chooser.
	 * startActivity throws ActivityNotFoundException when the named package has no matching
	 * activity, which is why callers check installation first. It returns true whenever it returns
	 * normally.
	 */
	private boolean shareQuestions(String packageName) {
		Log.i(TAG, "shareQuestions");
		
		if (DEBUG) {Log.d(TAG, "packageName:"+packageName);}
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("text/plain");      
        share.putExtra(Intent.EXTRA_TEXT, mShareLongText);
        if (packageName != null) {
            share.setPackage(packageName);
            startActivity(share);
        } else {
        	startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
       
        return true;
	}
	
	// Tries to share the results through various applications
	private boolean shareResults(String packageName) {
		// Same flow as shareQuestions, but sends mAnswerShareLongText from the launching intent.
		Log.i(TAG, "shareResults");
		
		if (DEBUG) {Log.d(TAG, "packageName:"+packageName);}
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("text/plain");      
        share.putExtra(Intent.EXTRA_TEXT,mAnswerShareLongText);
        if (packageName != null) {
            share.setPackage(packageName);
            startActivity(share);
        } else {
        	startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
       
        return true;
	}

	public void showToast(String strMsg)
	{
		Toast toast = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	// Tells the user that the target app is not installed
	private void showAppNotInstalledAlert() {
		Log.i(TAG, "showAppNotInstalledAlert");
		
		CustomDialog notInstalledDialog = new CustomDialog(this);
		notInstalledDialog.setOwnerActivity(this);
	    notInstalledDialog.setMessage(getString(R.string.app_not_installed));
	    notInstalledDialog.setPositiveButton(getString(R.string.ok), null);
	    notInstalledDialog.createDialog().show();
	}
	
	// Called after any time update which ends the test
	private void updateTestTime() {
		Log.i(TAG, "updateTestTime");
		
		// Reloads the test and its header for mTestIndex from TestModel before computing the
		// remaining time.
		mTest = mTestModel.getTestAtIndex(mTestIndex);
		mTestHeader = mTestModel.getStoredTests().get(mTestIndex);

		// End time is the start time plus getHourLength hours in milliseconds; remaining time is
		// end minus now, and zero or less counts as expired.
		long totalTimeRemaining = (mTest.getStartTime().getTime() + mTest.getHourLength() * 3600 * 1000) - new Date().getTime();
		mExpired = totalTimeRemaining <= 0;
		
		// Whole minutes rounded up by adding one, then clamped at zero. 7,500,000 ms gives 125 + 1
		// = 126 minutes, shown as 2 hours 6 minutes; -120,000 ms gives -2 + 1 = -1, clamped to 0.
		int minutes = (int)Math.max(1 + totalTimeRemaining / 60000, 0.0f);
		int hours = minutes / 60;
		minutes %= 60;
		
		// Once expired, the time, extend and share controls are hidden; each may be null, so every
		// access is null-checked.
		if (mExpired) {
			if(mHoursTextView != null) mHoursTextView.setVisibility(View.INVISIBLE);
			if(mExtendButton != null) mExtendButton.setVisibility(View.INVISIBLE);
			if(mShareButton != null) mShareButton.setVisibility(View.INVISIBLE);
		}
		if(mHoursTextView != null) mHoursTextView.setText(StringFormatter.getTimeRemaining(this, hours, minutes));
	}
    
	// Called when one of the footer buttons are clicked, to switch questions
	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick");
		
		// indexOf returns -1 for any view that is not a footer indicator, and such clicks are
		// ignored.
		int index = mFooterButtons.indexOf(v);
		if (index >= 0) {
			mQuestionViewPager.setCurrentItem(index, true);
		}
	}

	// Called after a page is newly selected, for updating the footer icons and buttons
	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected");
		
		// Only the indicator at the selected position is marked selected; all others are cleared.
		for (int i = 0; i < mFooterButtons.size(); i++) {
			ImageView button = mFooterButtons.get(i);
			button.setSelected(i == position);
		}
		
		if (DEBUG) { Log.d(TAG, "position:"+ position); }
		if (DEBUG) { Log.d(TAG, "mFooterButtons.size():"+ mFooterButtons.size());}
		
		// No previous arrow on the first page, no next arrow on the last, and both hidden when
		// there is only one page. With three pages, position 2 shows only previous.
		if (position == 0) {
			if (mFooterButtons.size() == 1) {
				mResultPagePreButton.setVisibility(View.GONE);
				
				mResultPageNextButton.setVisibility(View.GONE);
			} else {
				mResultPagePreButton.setVisibility(View.GONE);
				mResultPageNextButton.setVisibility(View.VISIBLE);
			}
		} else if (position == mFooterButtons.size() - 1) {
			mResultPagePreButton.setVisibility(View.VISIBLE);
			mResultPageNextButton.setVisibility(View.GONE);
		} else {
			mResultPagePreButton.setVisibility(View.VISIBLE);
			
			mResultPageNextButton.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
        // Drawn again on each scroll-state change; newUpdatePaymentStatus draws its own value
        // before choosing an image.
        mRandomOfsummaryTextView = Math.random();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void testResults(TestResults results, boolean successful, boolean isPaidFor) {
		Log.i(TAG, "testResults");
		
		// On success, mScores is rebuilt with one score per question, and the largest answer count
		// and largest per-question response total are recorded. Views are touched only inside the
		// runOnUiThread block below.
		if (successful) {
			mResults = results;
			
			if (isPaidFor) {
				// Only ever set to true here; a later unpaid result does not clear it.
				mTestPaidFor = isPaidFor;
			}
			
            mScores.clear();
			
			final int numQuestions = mResults.getResponseDistributions().size();
            // Questions at or past the server question count are custom and skip the
            // normal-distribution score.
            final int numServerQuestions = mTest.getQuestions().size();
            mMaxResponseValues = new int[numQuestions];

            mResponsesCount = 0;
            
            for (int questionIndex = 0; questionIndex < numQuestions; questionIndex++) {
            	boolean isCustomQuestion = questionIndex >= numServerQuestions;
            	float score = -1;
            	final ArrayList<Integer> responseDistribution = mResults.getResponseDistributions().get(questionIndex);

            	// Calculate score by averaging responses
            	float averageResponseScore = 0;
            	float responsesThisQuestion = 0;
            	
            	mMaxResponseValues[questionIndex] = -1;
            	
            	// Answer index i weighs i+1, so a distribution [2,0,3] gives (1*2 + 3*3)/5 = 2.2
            	// as the local mean.
            	for (int answerIndex = 0; answerIndex < responseDistribution.size(); answerIndex++) {
            		final int responsesThisAnswer = responseDistribution.get(answerIndex);
            		
            		averageResponseScore += (answerIndex + 1) * responsesThisAnswer;
            		responsesThisQuestion += responsesThisAnswer;
            		
            		// While we're iterating the responses, calculate max response as well
            		mMaxResponseValues[questionIndex] = Math.max(
            				responsesThisAnswer,
            				mMaxResponseValues[questionIndex]);
            	}
            	
            	averageResponseScore /= responsesThisQuestion;
            	
    			final float localMean = averageResponseScore;
    			final float longTermMean = mResults.getAverages().get(questionIndex).floatValue();
    			final float sigma = mResults.getStandardDeviations().get(questionIndex).floatValue();
            	// Computed before the branch choice; with sigma zero it is infinite or NaN, but
            	// the branch taken then does not use it.
            	final float zFactor = (localMean - longTermMean) / sigma;
            	
            	// If this is a (non-custom) question with a standard deviation > 0, we should calculate our
            	// predicted score. Otherwise, just use the average score. Note that we need at least 5 responses
            	// in order to obtain a score.
            	if (responsesThisQuestion < minNumberOfResponses) {
            		score = -1; // Remain at -1
            	} else if (sigma <= 0 || isCustomQuestion) {
            		// Mean on the 1..5 scale divided by 5, so a mean of 2.2 gives 0.44.
            		score = localMean / 5.0f;
            	} else {
                		// Uses MathUtility.NORMSDIST of how many standard deviations the local
                		// mean sits from the long-term mean; for a local mean of 3.5, a long-term
                		// mean of 3.0 and sigma 0.5, z is 1.0.
                		score = (float)MathUtility.NORMSDIST(zFactor);
            	}
            	
            	mScores.add(score);
            }
			
			// Find the number of responses for this result
			for (ArrayList<Integer> distribution : mResults.getResponseDistributions()) {
				int responseCount = 0;
				for (Integer distributionInt : distribution) {
					responseCount += distributionInt.intValue();
				}
				mResponsesCount = Math.max(mResponsesCount, responseCount);
			}
		}
		
		// Dismisses the progress dialog on the UI thread; on failure an error dialog is shown and
		// finishes the activity when it is dismissed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (successful) {
					updateTestTime();
				} else {
					CustomDialog errorDialog = new CustomDialog(FBIndividualResultActivity_CN.this);
					errorDialog.setOwnerActivity(FBIndividualResultActivity_CN.this);
					errorDialog.setMessage(R.string.server_error);
					errorDialog.setPositiveButton(R.string.accept, null);
					errorDialog.setCancelable(true);
					errorDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							FBIndividualResultActivity_CN.this.finish();
						}
					});
					errorDialog.createDialog().show();
				}
			}
		});
	}
	
	@Override
	public void testExtended(boolean success, int newHours) {
		Log.i(TAG, "testExtended");
		
		// Failures are ignored; on success only the time display is refreshed, on the UI thread.
		if (success) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTestTime();
				}
			});
		}
	}
	 // Always goes back to the results list
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		
        // super.onBackPressed is not called; the same CLEAR_TOP and SINGLE_TOP navigation as the
        // home button replaces the default back handling.
        Intent mainMenuIntent= new Intent(FBIndividualResultActivity_CN.this, FBResultsActivity.class);
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        FBIndividualResultActivity_CN.this.startActivity(mainMenuIntent);
        FBIndividualResultActivity_CN.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private String getLanguageType() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getString("language_type", "");
	}
	
	private int getDPI() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		// Falls back to DENSITY_XHIGH when no dpi is stored, which selects the largest text sizes.
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
	
	private String getUserCoin() {
		if (sprefs == null) {
			sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
		}
		return sprefs.getString("user_coin", "");
	}
	
	public boolean isOnline() {
	    // Returns false and shows a dialog when there is no active network or it is not connected
	    // or connecting; the dialog's yes button finishes the activity, while onCreate ignores the
	    // return value and keeps building the screen.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
	    	CustomDialog updateDialog = new CustomDialog(this);
			updateDialog.setOwnerActivity(this);
			updateDialog.setTitle(getString(R.string.app_name));
			updateDialog.setMessage(getString(R.string.server_error));
			updateDialog.setCancelable(true);
			updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.show();
	        
	        return false;
	    }
	    return true;
	}
	
	/*
	 * 
	 * Share image//////////////////////////////////////////////////////
	 * 
	 */
	private boolean shareResultsImageForWechatTimeline() {
		// Renders the current page, saves it as a PNG, then sends the bitmap itself through the
		// WeChat SDK to the timeline. It returns false when the current page was never inflated or
		// the file cannot be written.
		Log.e(TAG, "shareResultsImageForWechatTimeline");		
		boolean shared;

		try {
			// The pager's current item indexes mStatsViews; a null entry means the page was never
			// inflated, and nothing is shared.
			View statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			
			// Generate image and share
			if (statsView != null) {
				Bitmap shareImageBitmap = generateShareImageFromStatsView(statsView);
				
				File file = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                // PNG is lossless, so the quality argument 0 does not change the output.
                shareImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.flush();
                os.close();
                
				Uri shareImageUri = ShareImageProvider.uriFor(file);
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sendIntent.setType(shareImageMimeType);
				sendIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				if (api == null) {
					reqToWx();
				}
				api.registerApp("YOUR_WECHAT_APP_ID");
				
				WXImageObject imgObj = new WXImageObject(shareImageBitmap);
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				
				// The thumbnail is scaled to 150 by 150 pixels whatever the image's aspect ratio.
				Bitmap thumb = Bitmap.createScaledBitmap(shareImageBitmap, THUMB_SIZE, THUMB_SIZE, true);
				msg.thumbData = Util.bmpToByteArray(thumb, true);  // 设置缩略图
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img"); // transaction字段用与唯一标示一个请求
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				
				api.sendReq(req);
				
				shared = true;
			} else {
				shared = false;
			}
		} catch (FileNotFoundException e) {
			shared = false;
		} catch (IOException e) {
			shared = false;
		}
		
		return shared;
	}
	
	/**
	 * Same render, save and SDK steps as the timeline variant, but req.scene is left at the SDK's
	 * default.
	 */
	private boolean shareResultsImageForWechat() {
		Log.e(TAG, "shareResultsImageForWechat");		
		boolean shared;

		try {
			View statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			
			// Generate image and share
			if (statsView != null) {
				Bitmap shareImageBitmap = generateShareImageFromStatsView(statsView);
				
				File file = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                shareImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.flush();
                os.close();
                
				Uri shareImageUri = ShareImageProvider.uriFor(file);
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sendIntent.setType(shareImageMimeType);
				sendIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				api.registerApp("YOUR_WECHAT_APP_ID");
				
				WXImageObject imgObj = new WXImageObject(shareImageBitmap);
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				
				Bitmap thumb = Bitmap.createScaledBitmap(shareImageBitmap, THUMB_SIZE, THUMB_SIZE, true);
				msg.thumbData = Util.bmpToByteArray(thumb, true);  // 设置缩略图
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img"); // transaction字段用与唯一标示一个请求
				req.message = msg;
				
				api.sendReq(req);
				
				shared = true;
			} else {
				shared = false;
			}
		} catch (FileNotFoundException e) {
			shared = false;
		} catch (IOException e) {
			shared = false;
		}
		
		return shared;
	}
	
	/**
	 * Attaches the rendered page to an ACTION_SEND chooser titled for email clients; it returns
	 * false if the page is missing or the file write fails.
	 */
	private boolean shareResultsImageForEmail() {
		boolean shared = false;
		Log.e(TAG, "shareResultsImageForEmail");		

		try {
			View statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			
			// Generate image and share
			if (statsView != null) {
				Bitmap shareImageBitmap = generateShareImageFromStatsView(statsView);
				
				File file = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                shareImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.flush();
                os.close();
                
				Uri shareImageUri = ShareImageProvider.uriFor(file);
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sendIntent.setType(shareImageMimeType);
				sendIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
				startActivity(Intent.createChooser(sendIntent, "Choose Email Client"));
				shared = true;
			}
		} catch (FileNotFoundException e) {
			shared = false;
		} catch (IOException e) {
			shared = false;
		}
		
		return shared;
	}

	private boolean shareResultsImageForEtc() {
		boolean shared = false;
		Log.e(TAG, "shareResultsImageForEtc");		
		
		try {
			View statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			
			// Generate image and share
			if (statsView != null) {
				Bitmap shareImageBitmap = generateShareImageFromStatsView(statsView);
				
				File file = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
				shareImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
				os.flush();
				os.close();
				
				Uri shareImageUri = ShareImageProvider.uriFor(file);
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				sharingIntent.setType(shareImageMimeType);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
				shared = true;
			}
		} catch (FileNotFoundException e) {
			shared = false;
		} catch (IOException e) {
			shared = false;
		}
		
		return shared;
	}


	
	/**
	 * Attaches the rendered page to ACTION_SEND; packageName restricts it to one app and null
	 * opens the chooser. It returns true once startActivity is called, and false if the page is
	 * missing or the file write fails.
	 */
	private boolean shareResultsImage(String packageName) {
		boolean shared = false;
		Log.e(TAG, "shareResultsImage");
		
		try {
			View statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			
			// Generate image and share
			if (statsView != null) {
				Bitmap shareImageBitmap = generateShareImageFromStatsView(statsView);
				
				File file = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                shareImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.flush();
                os.close();
				Uri shareImageUri = ShareImageProvider.uriFor(file);
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				share.setType(shareImageMimeType);
				share.putExtra(Intent.EXTRA_STREAM, shareImageUri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				if (packageName != null) {
					share.setPackage(packageName);
					startActivity(share);
				} else {
					startActivity(Intent.createChooser(share, getString(R.string.share_using)));
				}
				
				shared = true;
			}
		} catch (FileNotFoundException e) {
			shared = false;
		} catch (IOException e) {
			shared = false;
		}
		
		return shared;
	}

	
	// Generates an image from the given stats view and returns it
	private Bitmap generateShareImageFromStatsView(View statsView) {
		Log.e(TAG, "generateShareImageFromStatsView");
		
		if (statsView == null) {
			throw new IllegalArgumentException();
		}
				
		BitmapFactory.Options bitmapOptions;
		
		bitmapOptions = new BitmapFactory.Options();
		// Decodes the background at its stored pixel size without density scaling, so the output
		// image has the resource's own dimensions on every device.
		bitmapOptions.inScaled = false;
		bitmapOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		
		// Load the background image
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.raw.image_generation, bitmapOptions);
		int bitmapWidth = backgroundBitmap.getWidth();
		int bitmapHeight = backgroundBitmap.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		
		// Render the stats layout to a bitmap
		LinearLayout barGraphLayout = (LinearLayout) statsView.findViewById(R.id.barGraphLayout);
		// The layouts are drawn at their current laid-out size, so the page must already be laid
		// out; Bitmap.createBitmap rejects a zero width or height.
		int statsViewWidth = barGraphLayout.getWidth();
		int statsViewHeight = barGraphLayout.getHeight();
		Bitmap statsViewBitmap = Bitmap.createBitmap(statsViewWidth, statsViewHeight, Bitmap.Config.ARGB_8888);
		Canvas statsViewCanvas = new Canvas(statsViewBitmap);
		barGraphLayout.draw(statsViewCanvas);
		
		// Render the question text to a bitmap
        LinearLayout topLayout = (LinearLayout)statsView.findViewById(R.id.topLayout);
        float questionViewWidth = topLayout.getWidth();
        float questionViewHeight = topLayout.getHeight();
        Bitmap questionViewBitmap = Bitmap.createBitmap((int)questionViewWidth, (int)questionViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(questionViewBitmap);
        topLayout.draw(canvas);
        
        RectF bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
        
        // Create an inset version of the previous rectangle
        RectF testInset = new RectF(0, 0, bitmapWidth, bitmapHeight);
        // For a 1000 by 1000 background, the question band spans x 25 to 975 and y 225 to 350, and
        // the stats band below it spans x 5 to 995 and y 350 to 1000.
        testInset.inset(0.025f * bitmapWidth, 0);
        testInset.top = 0.225f * bitmapHeight;
        testInset.bottom = 0.35f * bitmapHeight;
        
        // Create a rectangle which represents the final question text's view destination
        RectF questionViewRect = getBoundingRectangle(testInset, questionViewWidth, questionViewHeight);
        
        // Create another inset rectangle
        RectF testInsetCom = new RectF(0, 0, bitmapWidth, bitmapHeight);
        testInsetCom.inset(0.005f * bitmapWidth, 0);
        testInsetCom.top = 0.35f * bitmapHeight;		
        testInsetCom.bottom = 1.0f * bitmapHeight;			
        
        // Create a rectangle which represents the final stats view's destination
        RectF statsViewRect = getBoundingRectangle(testInsetCom, statsViewWidth, statsViewHeight);
        
        Canvas canvasCom = new Canvas(bitmap);
        // Filled black first so transparent parts of the background show black; the background,
        // stats and question are then drawn in that order, each over the last.
        canvasCom.drawColor(Color.BLACK);	
        
        // Antialiasing is a plus
        Paint paint = new Paint();  
        paint.setAntiAlias(true);  
        paint.setFilterBitmap(true);
        
        canvasCom.drawBitmap(backgroundBitmap, 0,0, null); 
        
        canvasCom.drawBitmap(statsViewBitmap, null, statsViewRect, paint);
        canvasCom.drawBitmap(questionViewBitmap, null, questionViewRect, paint);
                
        return bitmap;
	}
	
	// Given a bitmap photo's dimensions and an overall bounding rectangle, fits the image inside
	// bounds keeping its aspect ratio and outputs a new, centered rectangle
	private RectF getBoundingRectangle(RectF bounds, float photoWidth, float photoHeight) {
		Log.e(TAG, "getBoundingRectangle");
		
		float boundsWidth = bounds.width(),
			boundsHeight = bounds.height(),
			x1 = bounds.left,
			y1 = bounds.top;		
		float x2, y2;
		
		// Compares aspect ratios: a relatively wider image fills the width and is centred
		// vertically, otherwise it fills the height and is centred horizontally. For bounds of 100
		// by 50 and an image of 200 by 50, ratio 4 exceeds 2, so the result is 100 by 25 with 12.5
		// added to the top.
		if (photoWidth / photoHeight > boundsWidth / boundsHeight) {
			x2 = boundsWidth;
			y2 = x2 / (photoWidth / photoHeight);
			
			// Center vertically
			y1 += Math.abs(0.5f * y2 - 0.5f * boundsHeight);
		} else {
			y2 = boundsHeight;
			x2 = y2 * (photoWidth / photoHeight);
			
			// Center horizontally
			x1 += Math.abs(0.5f * x2 - 0.5f * boundsWidth);
		}
		
		// Create the final rectangle
		RectF boundingRectangle = new RectF(x1, y1, x1 + x2, y1 + y2);
		
		return boundingRectangle;
	}	
}
