/*
 * Shows survey results one question per page, using data passed in through the launching Intent.
 * Each page lists five answer options with their response counts, a 0–100 point score, and an
 * image picked at random within the score's band. onCreate reads the AnswerDetail list and the
 * Intent extras, then newFinishCreation builds footer indicators and a PagerAdapter that inflates
 * each page once, caches it in mPagerViews and mStatsViews, and calls newUpdatePaymentStatus to
 * refill every cached page. The share dialogs either send text through ACTION_SEND intents, or
 * draw the current page onto a background bitmap, save it as a PNG in the external cache and share
 * its content Uri. Density and language values read from shared preferences choose text sizes,
 * page margins and the share background.
 */
package com.quaratra.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.survey.model.AnswerDetail;
import com.quaratra.survey.model.Test;
import com.quaratra.survey.model.TestHeader;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.model.TestResults;
import com.quaratra.survey.utils.MathUtility;
import com.quaratra.survey.utils.StringFormatter;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;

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
 * Acts as its own click listener for the footer indicators, as the pager's page listener, and as
 * the TestModel callback for results and time extensions.
 */
public class FBIndividualResultActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener,
		TestModel.TestResultCallback, TestModel.TestExtensionCallback {

	private static final boolean DEBUG = true;

	private static final String TAG = "FBIndividualResultActivity";

	public static final String TEST_INDEX_KEY = "testIndex";
	public static final String TEST_RESULT_LIST_KEY = "result_list";

	/**
	 * Left and right margin, in pixels, that setMargins puts around each footer indicator.
	 */
	private static final int indicatorPadding = 4;

	// 이름 표시
	private static final int maxNameLength = 3;

	// Results images share
	public static final String SHARE_IMAGE_NAME = "RESULTS_IMG.png";
	/**
	 * MIME type for every image share intent; it matches the PNG format used when the share bitmap
	 * is compressed.
	 */
	public static final String shareImageMimeType = "image/png";

	private static final float upperPercentileLimit = 0.5f;
	private static final float minimumResponsePercentage = 10f;

	// 단말에 설치되어 있는 앱 확인
	public static final String facebookPackage = "com.facebook.katana";
	/**
	 * Package constants are checked with PackageManager.getApplicationInfo before a targeted
	 * share; a package that is not installed throws, and the click handlers then show
	 * showAppNotInstalledAlert instead.
	 */
	public static final String twitterPackage = "com.twitter.android";
	public static final String kakaoTalkPackage = "com.kakao.talk";
	public static final String kakaoStoryPackage = "com.kakao.story";

	private static final int minNumberOfResponsesForSharing = 0;
	/**
	 * In testResults, a question with fewer total answers than this gets the score -1 rather than
	 * a computed value.
	 */
	private static final int minNumberOfResponses = 5;

	public static final String purchaseTestItemId = "com.quaratra.survey.app_results2";
	/**
	 * Compared with the stored language_type in generateShareImageFromStatsView; only an exact
	 * match selects the English share background.
	 */
	private static final String locale_code_us = "en";
	private static final String locale_code_ko = "ko";
	private static final String locale_code_ja = "ja";
	private static final String locale_code_zh = "zh";
	private static final String locale_code_zh_CN = "zh_CN";

	/**
	 * Assigned in newFinishCreation; the previous/next listeners, onClick and the share methods
	 * all read it, so it must be set before any of them run.
	 */
	private ViewPager mQuestionViewPager;

	private String mTestId;
	private String mTestName;
	private String mTestUrl;
	/**
	 * Parsed with Integer.parseInt when the result-share button is pressed, so the
	 * test_answer_count extra must hold decimal integer text or that click throws.
	 */
	private String mTestAnswerCount;
	/**
	 * Text sent by the answer-sharing text methods, as opposed to mShareLongText, which carries
	 * the test link.
	 */
	private String mAnswerShareLongText;
	private String mAnswerShareShortText;
	/**
	 * Page shown first, read from the test_set_view extra with 0 when the extra is absent.
	 */
	private int mPageIndex;

	/**
	 * Filled in updateTestTime from mTestModel at mTestIndex; the question helper methods and
	 * testResults read its server and user question lists.
	 */
	private Test mTest;
	private TestHeader mTestHeader;
	/**
	 * Index into the model's stored tests; updateTestTime uses it to fetch both the Test and its
	 * TestHeader.
	 */
	private int mTestIndex = -1;
	/**
	 * True once the test's end time is at or before now, as computed in updateTestTime; while
	 * true, the time, extend and share views are hidden.
	 */
	private boolean mExpired;

	/**
	 * Only ever switched to true, by testResults when the server reports the test as paid.
	 */
	private boolean mTestPaidFor = false;

	/**
	 * One entry per page. Each response holds a bracketed, comma-separated list of counts, and
	 * each answer holds a JSON array of answer strings; page position equals list index.
	 */
	private ArrayList<AnswerDetail> mAnswerDetailList;

	/**
	 * Share texts built once in onCreate from string-resource formats, using the test name and
	 * URL.
	 */
	private String mShareLongText;
	private String mShareShortText;
	private String mShareShortNameText;

	/**
	 * List index equals page index; onClick and onPageSelected both depend on this to map between
	 * indicators and pages.
	 */
	private List<ImageView> mFooterButtons;
	private TestModel mTestModel;
	/**
	 * Latest results from testResults; its response distributions, averages and standard
	 * deviations are read by the same index i.
	 */
	private TestResults mResults;
	/**
	 * These views are null-checked in updateTestTime before each use.
	 */
	private TextView mHoursTextView;
	private Button mExtendButton;
	private Button mShareButton;
	/**
	 * Shared by the header previous/next buttons and by the buttons inside every page, so both
	 * move the pager by one item.
	 */
	private View.OnClickListener mResultPreOnClickListener;
	private View.OnClickListener mResultNextOnClickListener;

	/**
	 * Value in [0, 1) that picks one of four images within a score band: below 0.25 picks the
	 * first image, [0.25, 0.5) the second, [0.5, 0.75) the third, and anything higher the fourth.
	 */
	double mRandomOfsummaryTextView;
	private Button mResultPagePreButton;
	private Button mResultPageNextButton;
	/**
	 * Page cache, pre-filled with null up to the page count; an entry stays null until the adapter
	 * first inflates that page.
	 */
	private ArrayList<View> mPagerViews;
	private CustomProgressDialog mProgressDialog;
	/**
	 * onCreate stores one raw sum of counts per question; testResults replaces these with
	 * normalized scores, or -1 when there are too few answers.
	 */
	private ArrayList<Float> mScores = new ArrayList<Float>();
	/**
	 * Maps a page index to a question index in mTest; isQuestionCustom, getQuestionText and
	 * getNumberOfAnswers all look up through it first.
	 */
	private ArrayList<Integer> mRandomIndices = new ArrayList<Integer>();
	/**
	 * Largest single answer count per question; it stays -1 when a distribution is empty.
	 */
	private int[] mMaxResponseValues;
	private long mRandomSeed;
	/**
	 * Largest total answer count across all questions, recomputed on every successful testResults.
	 */
	private int mResponsesCount;

	/**
	 * Page root views by position, read by newUpdatePaymentStatus and the image-share methods;
	 * null entries mean that page has not been inflated and are skipped.
	 */
	private ArrayList<ViewGroup> mStatsViews = new ArrayList<ViewGroup>();
	private boolean mOriginalOwner;

	/**
	 * Loaded lazily from the key_env preferences by whichever getter runs first, then reused by
	 * the others.
	 */
	private SharedPreferences sprefs = null;


	/**
	 * Order matters here: Intent extras and scores must be read, and the header buttons found,
	 * before newFinishCreation runs, because it lays out pages from mAnswerDetailList and calls
	 * onPageSelected, which toggles those buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_result);

		// Initial image-selection value; newUpdatePaymentStatus draws a fresh one before each
		// image choice.
		mRandomOfsummaryTextView = Math.random();

		// The return value is not checked; when offline, isOnline itself shows a dialog whose
		// positive button finishes the activity, and setup below still continues.
		isOnline();
		
		// -----
		mAnswerDetailList = getIntent().getParcelableArrayListExtra(TEST_RESULT_LIST_KEY);
		// Extras are read without defaults (except the page index), so test_name must be present;
		// its length() is called next.
		mTestId = getIntent().getStringExtra("testId");
		mTestName = getIntent().getStringExtra("test_name");
		mTestAnswerCount = getIntent().getStringExtra("test_answer_count");
		mPageIndex = getIntent().getIntExtra("test_set_view", 0);
		mAnswerShareLongText = getIntent().getStringExtra("test_share_long_text");
		mAnswerShareShortText = getIntent().getStringExtra("test_share_short_text");
		mTestUrl = getIntent().getStringExtra("test_url");

		// Names longer than three characters are cut to their first three and passed through
		// name_short_format; for example, a six-letter name keeps only its first three letters,
		// while a three-letter name is used unchanged.
		String shortSubjectName = mTestName;
		if (shortSubjectName.length() > maxNameLength) {
			shortSubjectName = getString(R.string.name_short_format, shortSubjectName.substring(0, maxNameLength));
		}
		mShareShortNameText = getString(R.string.share_string_short_name_format, shortSubjectName);
		mShareShortText = getString(R.string.share_string_short_format, shortSubjectName, mTestUrl);
		mShareLongText = getString(R.string.share_string_long_format_update, mTestName, mTestUrl);

		// Each response such as "[2,0,1,3,4]" has its brackets stripped and is split on commas,
		// and the parts are summed; that example gives 2+0+1+3+4 = 10. A blank or non-numeric part
		// makes Float.valueOf throw.
		mScores.clear();
		for (int i = 0; i < mAnswerDetailList.size(); i++) {

			AnswerDetail answerDetail = mAnswerDetailList.get(i);
			String data = answerDetail.response;
			data = data.replace("[", "");
			data = data.replace("]", "");
			String[] split = data.split(",");
			float myResponseCnt = 0;
			for (int j = 0; j < split.length; j++) {
				myResponseCnt = myResponseCnt + Float.valueOf(split[j]).floatValue();
			}
			mScores.add(myResponseCnt);
		}

		// Shared model instance, reached through its static accessor.
		mTestModel = TestModel.getSharedInstance(this);
		mRandomSeed = new Random().nextLong();

		// Loading Dialog
		mProgressDialog = new CustomProgressDialog(FBIndividualResultActivity.this);
		// The loading dialog ignores outside touches and back presses; newFinishCreation dismisses
		// it once the pager is built, and testResults dismisses it again.
		mProgressDialog.setOwnerActivity(FBIndividualResultActivity.this);
		mProgressDialog.setBackgroundResource(R.drawable.dataload);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		mResultPreOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mQuestionViewPager.setCurrentItem(mQuestionViewPager.getCurrentItem() - 1);
			}
		};

		mResultNextOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mQuestionViewPager.setCurrentItem(mQuestionViewPager.getCurrentItem() + 1);
			}
		};

		// Header views used only for density-based text sizing and button wiring.
		final TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		Button shareButton = (Button) findViewById(R.id.newShareButton);
		Button homeButton = (Button) findViewById(R.id.homeButton);
		mResultPagePreButton = (Button) findViewById(R.id.resultPagePreButton);
		mResultPageNextButton = (Button) findViewById(R.id.resultPageNextButton);
		mResultPagePreButton.setOnClickListener(mResultPreOnClickListener);
		mResultPageNextButton.setOnClickListener(mResultNextOnClickListener);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareDialog();
			}
		});
		// Three density tiers: at or above XHIGH gives the largest text, from HIGH up to XHIGH the
		// middle sizes, and below HIGH the smallest. getDPI falls back to XHIGH when nothing is
		// stored, so the first tier applies then.
		if( getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ) {
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if( DisplayMetrics.DENSITY_HIGH > getDPI() ) {
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}

		// CLEAR_TOP with SINGLE_TOP brings an existing FBResultsActivity to the front and finishes
		// the activities above it, including this one; onBackPressed does the same.
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mainMenuIntent = new Intent(FBIndividualResultActivity.this, FBResultsActivity.class);
				mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainMenuIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

		// Must run last, since it uses the listeners and the previous/next buttons set up above.
		newFinishCreation();
	}

	/**
	 * Starts an analytics session that onStop ends, so starts and ends stay paired per visible
	 * period.
	 */
	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();		
		
		// Flurry Analytics
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// One event is logged per start, so returning to this screen logs it again.
		FlurryAgent.logEvent("결과보기(상세)");		
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
	}

	/**
	 * Builds the indicator row and the pager adapter, shows the requested page, then dismisses the
	 * loading dialog.
	 */
	private void newFinishCreation() {
		Log.i(TAG, "newFinishCreation");

		final LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
		// Captured once; getCount returns it for the pager's whole life, so mAnswerDetailList must
		// not change size afterwards.
		final int numResults = mAnswerDetailList.size();

		Log.d(TAG, "getNumberOfQuestions:" + mAnswerDetailList.size());

		// Pull in questions, and add in empty span for no views set yet
		mPagerViews = new ArrayList<View>(numResults);
		// Filled with nulls because instantiateItem uses set(position); ArrayList.set throws for
		// an index past the current size, and an initial capacity alone does not add elements.
		for (int i = 0; i < numResults; i++) {
			mPagerViews.add(null);
		}

		// mStatsViews is pre-filled the same way so set(position) works, and so that indices line
		// up with mPagerViews.
		for (int i = 0; i < numResults; i++) {
			mStatsViews.add(null);
		}

		// ----- Question title -----		
		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		headerTextView.setText(getString(R.string.results_title));

		// Indicators
		mFooterButtons = new ArrayList<ImageView>(numResults);
		// One indicator per page, each routed to this activity's onClick, which finds its index in
		// mFooterButtons.
		for (int i = 0; i < numResults; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.page_indicator);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(indicatorPadding, 0, indicatorPadding, 0);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(layoutParams);
			imageView.setOnClickListener(this);
			footerLayout.addView(imageView);
			mFooterButtons.add(imageView);
		}

		// Set up pager
		mQuestionViewPager = (ViewPager) findViewById(R.id.questionViewPager);
		// With the limit equal to the page count and destroyItem doing nothing, each page is
		// inflated once and then kept attached.
		mQuestionViewPager.setOffscreenPageLimit(numResults);
		// Negative page margins make neighbouring pages overlap by that many pixels, more on
		// denser screens; setClipChildren(false) below lets them draw past the pager's child
		// bounds.
		if( getDPI() >= DisplayMetrics.DENSITY_XXHIGH) {
			mQuestionViewPager.setPageMargin(-50);
		} else if( DisplayMetrics.DENSITY_XXHIGH > getDPI()&& getDPI() >= DisplayMetrics.DENSITY_XHIGH ) {
			mQuestionViewPager.setPageMargin(-35);	
		} else if( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ) {
			mQuestionViewPager.setPageMargin(-25);	
		} else if( DisplayMetrics.DENSITY_HIGH > getDPI()) {
			mQuestionViewPager.setPageMargin(-15);	
		}		
		mQuestionViewPager.setClipChildren(false);
		mQuestionViewPager.setAdapter(new PagerAdapter() {
			@SuppressLint("UseSparseArrays")
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are keyed by the view itself, because instantiateItem returns the root
				// view as the page object.
				return (view == object);
			}

			@Override
			public int getCount() {
				return numResults;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				Log.i(TAG, "-instantiateItem");

				// Using cached views if possible
				View view = mPagerViews.get(position);
				// A cached view is returned without being added again; it is still attached
				// because destroyItem never removes it.
				if (view == null) {
					// Inflate the layout resource that'll be returned
					final ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_question_results, container, false);

					// Registered before newUpdatePaymentStatus runs, so this new page is included
					// in that refresh.
					mStatsViews.set(position, root);

					// Setup the message fields
					final TextView questionTextView = (TextView) root.findViewById(R.id.questionTextView); // Question text
					ImageButton shareButton = (ImageButton) root.findViewById(R.id.shareButton);
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							shareDialog();
						}
					});
					LinearLayout barGraphLayout = (LinearLayout) root.findViewById(R.id.barGraphLayout);

					// Each %s in the question text is replaced with the test name wrapped in a
					// yellow FONT tag, and the result is rendered as HTML.
					questionTextView.setText(Html.fromHtml(mAnswerDetailList.get(position).text.replace("%s", "<FONT color=#FFFF00>" + mTestName + "</FONT>")));

					// Setup the answer bars
					for (int i = 0; i < 5; i++) {
						// Five rows, one per point level; newUpdatePaymentStatus later labels row
						// 0 as five points down to row 4 as one point.
						LinearLayout barGraphElement = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_question_individual_result, barGraphLayout, false);
						barGraphElement.setTag(i); 		// Needs to be set so that we can find it later

						// 이전 문항, 다음 문항 이동 버튼
						View mResultPreButton = root.findViewById(R.id.resultPreButton);
						View mResultNextButton = root.findViewById(R.id.resultNextButton);
						mResultPreButton.setOnClickListener(mResultPreOnClickListener);
						mResultNextButton.setOnClickListener(mResultNextOnClickListener);

						barGraphLayout.addView(barGraphElement);
					}

					// The score summary is appended after the five rows, so it sits at the bottom
					// of barGraphLayout.
					ViewGroup mQuestionScoreLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_question_score, barGraphLayout, false);
					barGraphLayout.addView(mQuestionScoreLayout);

					// 계산된 값들 업데이트, 최초 작업
					newUpdatePaymentStatus();

					// Caching here makes later instantiateItem calls for this position return the
					// same view.
					mPagerViews.set(position, root);
					// The adapter must add its page to the container itself; the pager only
					// receives the returned object.
					container.addView(root);
					view = root;
				}
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are cached in mPagerViews, so they are never removed
			}
		});
		// Listener is set before the initial selection so that later swipes update the indicators.
		mQuestionViewPager.setOnPageChangeListener(this);
		// Called directly because the pager does not report a selection when the item does not
		// change, as with the initial page 0; this still sets the indicators and arrows.
		onPageSelected(mPageIndex); // Set the first indicator.
		mQuestionViewPager.setCurrentItem(mPageIndex); 

		// 검색이 끝나면
		mProgressDialog.dismiss();
	}

	/**
	 * Ends the analytics session started in onStart.
	 */
	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
		// End the Flurry session.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * System.gc is only a request to the runtime; it is not guaranteed to free anything.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");


		// Call the Garbage Collector in order to attempt to keep from an Out of Memory exception later on.
		System.gc();

		super.onDestroy();
	}

	//-----------------------------------------------------------------------------------------------------------------------------

	private void newUpdatePaymentStatus() {
		// Refreshes every page that has been inflated: answer labels, per-answer counts, the score
		// and the band image. It is called once per newly inflated page, so earlier pages are
		// redrawn too and may get a different random image each time.
		Log.i(TAG, "=========================newUpdatePaymentStatus==========================");

		for (int i = 0; i < mStatsViews.size(); i++) {
			final ViewGroup root = mStatsViews.get(i);
			if (root != null) {
				LinearLayout barGraphLayout = (LinearLayout) root.findViewById(R.id.barGraphLayout);
				float score = mScores.get(i).floatValue();

				// ----------------------------------------- 1 to 5 Points  -----------------------------------------
				String[] totalResponse = new String[5];
				// Row j gets the five_point label for j = 0, down to one_point for j = 4, matching
				// the reversed weighting in getTotalScore.
				for (int j = 0; j < 5; j++) {

					LinearLayout barGraphElement = (LinearLayout) barGraphLayout.findViewWithTag(j);
					TextView scoreTextView = (TextView) barGraphElement.findViewById(R.id.scoreTextView);

					if (j == 0) {
						scoreTextView.setText(getString(R.string.five_point));
					} else if (j == 1) {
						scoreTextView.setText(getString(R.string.four_point));
					} else if (j == 2) {
						scoreTextView.setText(getString(R.string.three_point));
					} else if (j == 3) {
						scoreTextView.setText(getString(R.string.two_point));
					} else {
						scoreTextView.setText(getString(R.string.one_point));
					}

					TextView answerTextView = (TextView) barGraphElement.findViewById(R.id.answerTextView);
					TextView responsesTextView = (TextView) barGraphElement.findViewById(R.id.responsesTextView);

					// The answer JSON is parsed again for each row. On a JSONException the list
					// stays short, and ansArray.get(j) then throws for any j past the parsed
					// items; non-string elements fail the String cast.
					ArrayList<String> ansArray = new ArrayList<String>();
					try {
						JSONArray tempJson = new JSONArray(mAnswerDetailList.get(i).answer);
						for (int x = 0; x < tempJson.length(); x++) {
							ansArray.add((String) tempJson.get(x));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Answer text j goes on row j, so the answer array must hold at least five
					// entries.
					answerTextView.setText(ansArray.get(j));
					String data = mAnswerDetailList.get(i).response;
					data = data.replace("[", "");
					data = data.replace("]", "");
					String[] split = data.split(",");
					totalResponse = data.split(",");

					// Integer.parseInt needs plain integer parts with no spaces around the commas,
					// whereas the Float parsing in onCreate accepts decimals.
					CharSequence responses = getString(R.string.person_format, Integer.parseInt(split[j]));

					// Counts are shown only once the question has at least three responses in
					// total; for example, [1,0,1,0,0] totals 2, so every row shows "??".
					if (getResponseCount(totalResponse) >= 3) {
						responsesTextView.setText(responses);
					} else {
						responsesTextView.setText("??");
					}
				}

				// ----------------------------------------- point  -----------------------------------------
				score = getTotalScore(totalResponse);

				ViewGroup mQuestionScoreLayout = (ViewGroup) barGraphLayout.findViewById(R.id.questionScoreLayout);
				TextView summaryTextView = (TextView) mQuestionScoreLayout.findViewById(R.id.summaryTextView); // N명 달성
				TextView summaryScoreTextView = (TextView) mQuestionScoreLayout.findViewById(R.id.summaryScoreTextView); // 지수
				ImageView summaryImageView = (ImageView) mQuestionScoreLayout.findViewById(R.id.summaryImageView);
				// Summary text sizes follow the same three density tiers used for the header.
				if( getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				} else if( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ) {
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				} else if( DisplayMetrics.DENSITY_HIGH > getDPI() ) {
					summaryScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
					summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}

				// The score shows as int(score*100) plus the point suffix, so 0.76 shows as 76.
				// Five bands of width 0.2 each have four images. For example, score 0.76 with
				// random 0.6 falls in [0.6, 0.8) and quarter [0.5, 0.75), giving result_e43. A
				// score of 1.0 lands in the last, open-ended band.
				if (getResponseCount(totalResponse) >= 3) {
					summaryScoreTextView.setText(String.valueOf((int) (score * 100)) + getString(R.string.point));
					summaryTextView.setVisibility(View.GONE);
					// A fresh value per page and per refresh, so pages in the same band can show
					// different images.
					mRandomOfsummaryTextView = Math.random();
					// 지수대별 이미지 처리
					if (0 <= score && score < 0.2) {
						if (0 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 1 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e11);
						} else if (1 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 2 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e12);
						} else if (2 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 3 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e13);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e14);
						}
					} else if (0.2 <= score && score < 0.4) {
						if (0 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 1 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e21);
						} else if (1 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 2 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e22);
						} else if (2 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 3 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e23);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e24);
						}
					} else if (0.4 <= score && score < 0.6) {
						if (0 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 1 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e31);
						} else if (1 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 2 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e32);
						} else if (2 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 3 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e33);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e34);
						}
					} else if (0.6 <= score && score < 0.8) {
						if (0 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 1 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e41);
						} else if (1 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 2 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e42);
						} else if (2 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 3 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e43);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e44);
						}
					} else {
						if (0 <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 1 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e51);
						} else if (1 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 2 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e52);
						} else if (2 / 4. <= mRandomOfsummaryTextView && mRandomOfsummaryTextView < 3 / 4.) {
							summaryImageView.setImageResource(R.drawable.result_e53);
						} else {
							summaryImageView.setImageResource(R.drawable.result_e54);
						}
					}
				} else {
					// With fewer than three responses, the image is hidden and the notice asking
					// for more answers replaces the score.
					summaryImageView.setVisibility(View.GONE);
					summaryScoreTextView.setText("??");
					summaryTextView.setText(getString(R.string.more_answer_notice));
				}

			}
		}
	}

	/**
	 * Sums the integer counts; for example, {"2","0","1"} gives 3. Any part that is not an integer
	 * throws NumberFormatException.
	 */
	private int getResponseCount(String[] response) {
		int totalReponseCount = 0;

		for (int j = 0; j < response.length; j++) {
			totalReponseCount = totalReponseCount + Integer.parseInt(response[j]);
		}

		return totalReponseCount;
	}

	/**
	 * Weights entry j by (length - j), so with five entries the first is worth 5 points and the
	 * last 1. It then averages and divides by 5. For example, [2,0,1,0,1] totals 4 with weighted
	 * sum 2*5+1*3+1*1 = 14, so 14/4 = 3.5 and 3.5/5 = 0.7. Five entries give results from 0.2 to
	 * 1.0.
	 */
	private float getTotalScore(String[] response) {

		float score = 0.0f;
		float totalReponseCount = 0.f;

		for (int j = 0; j < response.length; j++) {
			totalReponseCount = totalReponseCount + Float.valueOf(response[j]).floatValue();
			score = score + (Float.valueOf(response[j]).floatValue() * (response.length - j));
		}

		// A zero total gives 0/0, which is NaN in float; newUpdatePaymentStatus shows "??" in that
		// case anyway, because the total is below three.
		score = (score / totalReponseCount) / 5f;

		return score;
	}

	// 총 문제 수 Count 반환
	public int getNumberOfQuestions() {
		// Counts server questions plus user questions; mTest must already be set by
		// updateTestTime.
		Log.i(TAG, "getNumberOfQuestions");
		return mTest.getQuestions().size() + mTest.getUserQuestions().size();
	}

	// 현재 페이지(문제)가 커스텀이냐, 서버 컨텐츠냐 판단
	public boolean isQuestionCustom(int questionIndex) {
		// Mapped indices at or beyond the server question count refer to user questions.
		Log.i(TAG, "isQuestionCustom");

		questionIndex = mRandomIndices.get(questionIndex);

		if (questionIndex >= mTest.getQuestions().size())
			return true;
		else
			return false;
	} 

	// 화면에 앞에 details 메인 결과 질문 텍스트 설정
	public CharSequence getQuestionText(int questionIndex) {
		// For example, with 10 server questions, a mapped index of 12 selects user question 12 -
		// 10 = 2. Either question is then formatted with the test's subject.
		Log.i(TAG, "getQuestionText");
		questionIndex = mRandomIndices.get(questionIndex);
		int serverCount = mTest.getQuestions().size();
		String testName = mTest.getQuestionSubject();
		if (questionIndex < serverCount)
			return StringFormatter.getQuestion(this, testName, mTest.getQuestions().get(questionIndex).getQuestion());
		else 
			return StringFormatter.getQuestion(this, testName, mTest.getUserQuestions().get(questionIndex - serverCount).getQuestion());
	}

	
	/**
	 * Uses the same index mapping and server/user split as getQuestionText.
	 */
	public int getNumberOfAnswers(int questionIndex) {
		Log.i(TAG, "getNumberOfAnswers");
		questionIndex = mRandomIndices.get(questionIndex);
		int serverCount = mTest.getQuestions().size();
		if (questionIndex < serverCount)
			return mTest.getQuestions().get(questionIndex).getAnswers().size();
		else 
			return mTest.getUserQuestions().get(questionIndex - serverCount).getAnswers().size();
	}

	/**
	 * Brackets and double quotes are stripped and the text is split on commas, so an answer text
	 * containing a comma would shift every later entry.
	 */
	public String getResultMessageForScore(float score, int questionIndex) {
		Log.i(TAG, "getResultMessageForScore");
		
		// 답변 문구 가져오기
		String ansInfo = mAnswerDetailList.get(questionIndex).answer;		
		ansInfo = ansInfo.replace("[", "");
		ansInfo = ansInfo.replace("]", "");
		ansInfo = ansInfo.replace("\"", "");		
		String[] ansInfoResult = ansInfo.split(",");
		
		String notice;
		
		// Bands from high to low: 0.8 and up uses entry 0, 0.6 uses entry 1, 0.4 entry 2, 0.2
		// entry 3, and anything lower entry 4. For example, 0.65 picks entry 1.
		if (score >= 0.8)
			notice = ansInfoResult[0];
		else if (score >= 0.6)
			notice = ansInfoResult[1];
		else if (score >= 0.4)
			notice = ansInfoResult[2];
		else if (score >= 0.2)
			notice = ansInfoResult[3];
		else
			notice = ansInfoResult[4];
		return notice;
	}
	
	/**
	 * Offers two choices: send the test link to more friends, or share this result.
	 */
	private void shareDialog() {

		final CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.share_data_title));
		View view = getLayoutInflater().inflate(R.layout.layout_share_view, null);
		Button shareMoreFriends = (Button) view.findViewById(R.id.shareMoreFriends);
		shareMoreFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 친구 선택 dialog
				shareQuestionDialog();
			}
		});

		Button shareResultAnswer = (Button) view.findViewById(R.id.shareResultAnswer);
		// Result sharing needs more than two answers. A count of 3 opens the share options, while
		// 2 shows the notice dialog.
		shareResultAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 친구 선택 dialog
				if (Integer.parseInt(mTestAnswerCount) > 2) {
					shareAnswerDialog();
				} else {
					limitAnswerCountDialog();
				}
			}
		});
		
		if( getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if( DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH ) {
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if( DisplayMetrics.DENSITY_HIGH > getDPI() ) {
			shareMoreFriends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			shareResultAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		updateDialog.setView(view);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	/**
	 * Notice dialog explaining that more answers are needed before results can be shared.
	 */
	private void limitAnswerCountDialog() {
		final CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setMessage(Html.fromHtml(getString(R.string.select_friends_desc)));
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	/**
	 * Every button shares an image of the current page. App-specific buttons first check that
	 * their package is installed, while the message and other buttons go through generic intents.
	 */
	private void shareAnswerDialog() {

		final CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.share_answer));
		View view = getLayoutInflater().inflate(R.layout.layout_share_answer_view_ex, null);

		RelativeLayout shareLayout = (RelativeLayout) view.findViewById(R.id.shareLayout);
		ImageView imageButtonKakao;
		imageButtonKakao = (ImageView) view.findViewById(R.id.imageButtonKakao);
		imageButtonKakao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				// Any exception from the package lookup, including the not-found case, is treated
				// as the app being absent.
				try {
					getPackageManager().getApplicationInfo(kakaoTalkPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareResultsImage(kakaoTalkPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonKakaoStory;
		imageButtonKakaoStory = (ImageView) view.findViewById(R.id.imageButtonKakaoStory);
		imageButtonKakaoStory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(kakaoStoryPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareResultsImage(kakaoStoryPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonFacebook;
		imageButtonFacebook = (ImageView) view.findViewById(R.id.imageButtonFacebook);
		imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(facebookPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareResultsImage(facebookPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonTwitter;
		imageButtonTwitter = (ImageView) view.findViewById(R.id.imageButtonTwitter);
		imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(twitterPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareResultsImage(twitterPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonMessage;
		imageButtonMessage = (ImageView) view.findViewById(R.id.imageButtonMessage);
		imageButtonMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareResultsImageForMMS();
			}
		});
		
		ImageView imageButtonEtc;
		imageButtonEtc = (ImageView) view.findViewById(R.id.imageButtonEtc);
		imageButtonEtc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareResultsImageForEtc();
			}
		});
		
		imageButtonFacebook.setVisibility(View.VISIBLE);
		imageButtonTwitter.setVisibility(View.VISIBLE);
		imageButtonMessage.setVisibility(View.VISIBLE);
		imageButtonEtc.setVisibility(View.VISIBLE);

		updateDialog.setView(view);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	/**
	 * Shares the test link text (mShareLongText) rather than an image. The message button sends
	 * the shorter text as an SMS body.
	 */
	private void shareQuestionDialog() {

		final CustomDialog updateDialog = new CustomDialog(this);
		updateDialog.setOwnerActivity(this);
		updateDialog.setTitle(getString(R.string.send_to_more_friends));
		View view = getLayoutInflater().inflate(R.layout.layout_share_answer_view_ex, null);

		RelativeLayout shareLayout = (RelativeLayout) view.findViewById(R.id.shareLayout);

		ImageView imageButtonKakao;
		imageButtonKakao = (ImageView) view.findViewById(R.id.imageButtonKakao);
		// This button skips the install check here, because shareQuestionsKakaoLink performs its
		// own check.
		imageButtonKakao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareQuestionsKakaoLink();
			}
		});

		ImageView imageButtonKakaoStory;
		imageButtonKakaoStory = (ImageView) view.findViewById(R.id.imageButtonKakaoStory);
		imageButtonKakaoStory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(kakaoStoryPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareQuestions(kakaoStoryPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonFacebook;
		imageButtonFacebook = (ImageView) view.findViewById(R.id.imageButtonFacebook);
		imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(facebookPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareQuestions(facebookPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonTwitter;
		imageButtonTwitter = (ImageView) view.findViewById(R.id.imageButtonTwitter);
		imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isAppInstalled = false;

				try {
					getPackageManager().getApplicationInfo(twitterPackage, 0);
					isAppInstalled = true;
				} catch (Exception e) {

				}

				if (isAppInstalled)
					shareQuestions(twitterPackage);
				else
					showAppNotInstalledAlert();
			}
		});

		ImageView imageButtonMessage;
		imageButtonMessage = (ImageView) view.findViewById(R.id.imageButtonMessage);
		imageButtonMessage.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View view) {
				// ACTION_VIEW with the mms-sms type opens a message composer with the sms_body
				// extra. If nothing handles it, ActivityNotFoundException leads to the
				// not-installed alert.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.putExtra("sms_body", mShareShortText);
				sendIntent.setType("vnd.android-dir/mms-sms");
				try {
					startActivity(sendIntent);
				} catch (ActivityNotFoundException a) {
					showAppNotInstalledAlert();
				}
			}
		});
		
		ImageView imageButtonEtc;
		imageButtonEtc = (ImageView) view.findViewById(R.id.imageButtonEtc);
		imageButtonEtc.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View view) {
				// Generic share through the system chooser, so no install check is needed.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareLongText);
		        Log.e(TAG, "android.content.Intent.EXTRA_TEXT: " + android.content.Intent.EXTRA_TEXT);
		        Log.e(TAG, "mShareLongText: " + mShareLongText);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
			}
		});
		
		imageButtonFacebook.setVisibility(View.VISIBLE);
		imageButtonTwitter.setVisibility(View.VISIBLE);
		imageButtonMessage.setVisibility(View.VISIBLE);
		imageButtonEtc.setVisibility(View.VISIBLE);

		updateDialog.setView(view);
		updateDialog.setCancelable(true);
		updateDialog.setPositiveButton(R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		updateDialog.setFillWidth(true);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	

	/**
	 * Sends mAnswerShareLongText directly to the messaging package when it is installed, and shows
	 * the not-installed alert otherwise.
	 */
	private void shareKakaoLink() {
		Log.e(TAG, "shareKakaoLink");

		boolean isAppInstalled = false;
		try {
			getPackageManager().getApplicationInfo(kakaoTalkPackage, 0);
			isAppInstalled = true;
		} catch (Exception e) {

		}

		if (isAppInstalled) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, mAnswerShareLongText);
			String packageName = kakaoTalkPackage;
			if (packageName != null) {
				share.setPackage(packageName);
				startActivity(share);
			} else {
				startActivity(Intent.createChooser(share, getString(R.string.share_using)));
			}
		} else {
			showAppNotInstalledAlert();
		}
	}

	/**
	 * Sends the test link text to the given package, or through the chooser when packageName is
	 * null; it always returns true.
	 */
	private boolean shareQuestions(String packageName) {
		Log.i(TAG, "shareResults");
		Log.d(TAG, "packageName:" + packageName);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, mShareLongText);
		// setPackage limits delivery to that one app, so no chooser appears.
		if (packageName != null) {
			share.setPackage(packageName);
			startActivity(share);
		} else {
			// Couldn't find app to share to so just show generic share dialog
			// as fallback
			startActivity(Intent.createChooser(share, getString(R.string.share_using)));
		}

		return true;
	}

	/**
	 * Same install check and targeted send as the answer-text version, but it sends
	 * mShareLongText.
	 */
	private void shareQuestionsKakaoLink() {
		Log.e(TAG, "shareKakaoLink");

		boolean isAppInstalled = false;
		try {
			getPackageManager().getApplicationInfo(kakaoTalkPackage, 0);
			isAppInstalled = true;
		} catch (Exception e) {

		}

		if (isAppInstalled) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, mShareLongText);
			String packageName = kakaoTalkPackage;
			if (packageName != null) {
				share.setPackage(packageName);
				startActivity(share);
			} else {
				startActivity(Intent.createChooser(share, getString(R.string.share_using)));
			}
		} else {
			showAppNotInstalledAlert();
		}
	}

	/**
	 * Text counterpart of shareResultsImage, sending mAnswerShareLongText.
	 */
	private boolean shareResults(String packageName) {
		Log.i(TAG, "shareResults");
		Log.d(TAG, "packageName:" + packageName);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, mAnswerShareLongText);
		if (packageName != null) {
			share.setPackage(packageName);
			startActivity(share);
		} else {
			// Couldn't find app to share to so just show generic share dialog
			// as fallback
			startActivity(Intent.createChooser(share, getString(R.string.share_using)));
		}

		return true;
	}

	/**
	 * Long-duration toast with the given message.
	 */
	public void showToast(String strMsg) {
		Toast toast = Toast.makeText(FBIndividualResultActivity.this, strMsg, Toast.LENGTH_LONG);
		toast.show();
	}

	
	
	// 기기에 없음 표시
	private void showAppNotInstalledAlert() {
		// Dialog with one OK button and no click action.
		Log.i(TAG, "showAppNotInstalledAlert");

		CustomDialog notInstalledDialog = new CustomDialog(this);
		notInstalledDialog.setOwnerActivity(this);
		notInstalledDialog.setMessage(getString(R.string.app_not_installed));
		notInstalledDialog.setPositiveButton(getString(R.string.ok), null);
		notInstalledDialog.createDialog().show();
	}
	
	

	//-----------------------------------------------------------------------------------------------------------------------------
	private void updateTestTime() {
		// Refreshes mTest, mTestHeader, the expired flag and the remaining-time text from the
		// model at mTestIndex.
		Log.i(TAG, "updateTestTime");
		mTest = mTestModel.getTestAtIndex(mTestIndex);
		mTestHeader = mTestModel.getStoredTests().get(mTestIndex);
		// End time is the start time plus the test length in hours times 3,600,000 ms; the
		// remaining time is that end minus now.
		long timeRemaining = mTest.getStartTime().getTime() + mTest.getHourLength() * 3600000 - new Date().getTime();
		mExpired = (timeRemaining <= 0);
		// Integer division plus one rounds minutes up. For example, 5,430,000 ms gives 90 + 1 = 91
		// minutes, which is 1 h 31 min. An expired value such as -120,000 gives -1, which is
		// clamped to 0.
		int timeRemainingMinutes = (int) Math.max(1 + timeRemaining / 60000, 0f);
		int hours = timeRemainingMinutes / 60;
		int minutes = timeRemainingMinutes % 60;

		// When expired, the time, extend and share views are hidden, but the time text is still
		// set below, to 0 h 0 min.
		if (mExpired) {
			if (mHoursTextView != null) {
				mHoursTextView.setVisibility(View.INVISIBLE);
			}
			if (mExtendButton != null) {
				mExtendButton.setVisibility(View.INVISIBLE);
			}
			if (mShareButton != null) {
				mShareButton.setVisibility(View.INVISIBLE);
			}
		}

		if (mHoursTextView != null) {
			mHoursTextView.setText(StringFormatter.getTimeRemaining(this, hours, minutes));
		}
	}

	/**
	 * Only clicks on footer indicators move the pager; any other view has index -1 and is ignored.
	 */
	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick");
		int index = mFooterButtons.indexOf(v);
		if (index >= 0) {
			mQuestionViewPager.setCurrentItem(index, true);
		}
	}

	// ViewPager 관련 모음
	@Override
	public void onPageSelected(int selectedPage) {
		// Marks the matching indicator as selected and shows only the arrows that lead somewhere.
		// With three pages, page 0 shows only next, page 2 only previous, and page 1 both.
		Log.i(TAG, "onPageSelected");

		// Set footer indicators appropriately
		for (int i = 0; i < mFooterButtons.size(); i++) {
			ImageView imageView = mFooterButtons.get(i);
			imageView.setSelected(i == selectedPage);
		}

		Log.d(TAG, "position:" + selectedPage);
		Log.d(TAG, "mFooterButtons.size():" + mFooterButtons.size());

		// A single page is both first and last, so both arrows are hidden.
		if (selectedPage == 0) {
			if( mFooterButtons.size() == 1) {
				mResultPagePreButton.setVisibility(View.GONE);
				mResultPageNextButton.setVisibility(View.GONE);
			} else {
				mResultPagePreButton.setVisibility(View.GONE);
				mResultPageNextButton.setVisibility(View.VISIBLE);
			}
		} else if (selectedPage == mFooterButtons.size() - 1) {
			mResultPagePreButton.setVisibility(View.VISIBLE);
			mResultPageNextButton.setVisibility(View.GONE);
		} else {
			mResultPagePreButton.setVisibility(View.VISIBLE);
			mResultPageNextButton.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Don't care
	}

	@Override
	public void onPageScrollStateChanged(int newState) {
		// 슬라이딩 할때, 이미지 선택용 랜덤값 갱신
		mRandomOfsummaryTextView = Math.random();
	}

	// Test에 대한 Results를 가져와서 업데이트할 수 있도록 Checking 하는 부분
	@Override
	public void testResults(final TestResults results, final boolean successful, final boolean paid) { // successful: 검색 성공여부
		// UI work is posted with runOnUiThread, so this callback may arrive on another thread. On
		// success, scores are recomputed from the server distributions before the UI refresh.
		Log.i(TAG, "testResults");
		if (successful) {
			mResults = results;
			if (paid) {
				mTestPaidFor = paid; // 결제여부
			}
			mScores.clear();

			// 문항 수
			int numQuestions = mResults.getResponseDistributions().size();
			int serverCount = mTest.getQuestions().size(); // 섭에서 가지고 온 데이터카운트

			// Reset all the response values
			mMaxResponseValues = new int[numQuestions];
			mResponsesCount = 0;

			// Process the results
			for (int i = 0; i < numQuestions; i++) {

				boolean userQuestion = false;
				// Questions from serverCount onward are user questions and skip the
				// normal-distribution scoring.
				if (i >= serverCount)
					userQuestion = true;

				ArrayList<Integer> responses = mResults.getResponseDistributions().get(i);
				float totalScore = 0;
				float totalAnswers = 0;
				// Starting at -1 leaves -1 for a question with no answer options.
				mMaxResponseValues[i] = -1;

				// Answer j is weighted j + 1, so index 0 is worth 1 point here, the reverse of
				// getTotalScore.
				for (int j = 0; j < responses.size(); j++) { // 응답의 크기만큼 점수를 생각
					int responseCount = responses.get(j); // 해당 응답의 수
					totalScore += (j + 1) * responseCount;
					totalAnswers += responseCount;
					mMaxResponseValues[i] = Math.max(responseCount, mMaxResponseValues[i]);
				}

				// For example, counts [0,1,2,1,0] give (2+6+4)/4 = 3.0. A zero total gives NaN,
				// but that case scores -1 below.
				float myAverage = totalScore / totalAnswers;
				float testAverage = mResults.getAverages().get(i).floatValue();
				float standardDeviation = mResults.getStandardDeviations().get(i).floatValue();
				// For example, an average of 3.0 against a test average of 2.5 and a deviation of
				// 0.5 gives z = 1.0. A zero deviation makes z non-finite, but that case uses the
				// average instead.
				float zFactor = (myAverage - testAverage) / standardDeviation;
					
				float score;
				// Branch order matters: too few answers wins first, then a zero deviation or a
				// user question falls back to average/5, so an average of 3.0 gives 0.6.
				if (totalAnswers < minNumberOfResponses) {
					score = -1f;
				} else if (standardDeviation <= 0 || userQuestion){
					score = myAverage/5f;
				} else {
					score = (float) (MathUtility.NORMSDIST(zFactor));
				}
				mScores.add(score);
			}

			// For example, question totals of 4, 7 and 6 leave mResponsesCount at 7.
			for (ArrayList<Integer> data : mResults.getResponseDistributions()) {
				int dataCount = 0;
				for (Integer i : data)
					dataCount += i;
				mResponsesCount = Math.max(mResponsesCount, dataCount);
			}
		}

		// On success, the dialog is dismissed and the time refreshed. On failure, an error dialog
		// finishes the activity once it is dismissed.
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if (successful) {
					updateTestTime();
				} else { // 네트워크에서 실패했을때 출력하는 문구.
					final CustomDialog errorDialog = new CustomDialog(FBIndividualResultActivity.this);
					errorDialog.setOwnerActivity(FBIndividualResultActivity.this);
					errorDialog.setMessage(R.string.server_error);
					errorDialog.setPositiveButton(R.string.accept, null);
					errorDialog.setCancelable(true);
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							finish();
						}
					});
					errorDialog.createDialog().show();
				}
			}
		});
	}

	/**
	 * Only a successful extension refreshes the time, on the UI thread; a failure does nothing.
	 */
	@Override
	public void testExtended(final boolean successful, final int newTime) {
		Log.i(TAG, "testExtended");
		if (successful) {			
			runOnUiThread(new Runnable() {
				public void run() {
					updateTestTime();
				}
			});
		}
	}
	
	/**
	 * super is not called; instead the results screen is brought forward with CLEAR_TOP, which
	 * finishes this activity.
	 */
	@Override
	public void onBackPressed() { // 뒤로가기
		Log.i(TAG, "onBackPressed");
		
		Intent mainMenuIntent = new Intent(FBIndividualResultActivity.this, FBResultsActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainMenuIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	

	/**
	 * An absent language_type never equals the English code, so the other share background is
	 * used.
	 */
	private String getLanguageType() {
	   	if(sprefs == null ) {
	    	sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
	   	} 	
		return sprefs.getString("language_type", "");
	}
	
	/**
	 * Falls back to DENSITY_XHIGH when no dpi value is stored.
	 */
	private int getDPI() {
	   	if(sprefs == null ) {
	    	sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
	   	} 	
		return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
	}
	
	private String getUserCoin() {
	   	if(sprefs == null ) {
	    	sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
	   	} 	
		return sprefs.getString("user_coin", "");
	}
	
	// 네트워크 연결 체크
	public boolean isOnline() {
	     // getActiveNetworkInfo returns null when there is no active network. Connecting counts as
	     // online.
	     ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo netInfo = cm.getActiveNetworkInfo();
	     // Offline shows a dialog whose positive button finishes the activity, and the method
	     // returns false right away.
	     if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	 return true;
	     } else {
	    	 final CustomDialog updateDialog = new CustomDialog(this);
	 		 updateDialog.setOwnerActivity(this);
	 		 updateDialog.setTitle(getString(R.string.app_name));
	 		 updateDialog.setMessage(getString(R.string.server_error));
	 		 updateDialog.setCancelable(true);
	 		 updateDialog.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
	 		 });
	 		 updateDialog.setCanceledOnTouchOutside(false);
	 		 updateDialog.show();
	         return false;
	     }
	 }
	
	/**
	 * Renders the current page to a PNG and sends it with ACTION_SEND, with no chooser or target
	 * package. It returns true only when the page exists and the file was written; IO errors
	 * return false.
	 */
	private boolean shareResultsImageForMMS() {
		
		Log.e(TAG, "shareResultsImageForEtc");
		boolean result = false;
		try {
			// The current item indexes mStatsViews, and a page that was never inflated yields
			// null, so nothing is shared.
			ViewGroup statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			if (statsView != null) {
				
				Bitmap shareImage = generateShareImageFromStatsView(statsView);
				
				// Every image share overwrites the same file in the external cache. The PNG
				// quality argument is ignored, because PNG is lossless.
				File shareImageFile = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(shareImageFile));
				shareImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
				bos.flush();
				bos.close();

				// The receiving app gets a content Uri from ShareImageProvider, and
				// FLAG_GRANT_READ_URI_PERMISSION lets it read that Uri.
				Uri uri = ShareImageProvider.uriFor(shareImageFile);
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra("sms_body", "");
				it.putExtra(Intent.EXTRA_STREAM, uri);
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				it.setType(shareImageMimeType);
				startActivity(it);
				
				result = true;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return result;
	}
	
	/**
	 * Same rendering and file steps as the message variant, but it is offered through the system
	 * chooser.
	 */
	private boolean shareResultsImageForEtc() {
		
		Log.e(TAG, "shareResultsImageForEtc");
		boolean result = false;
		try {
			ViewGroup statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			if (statsView != null) {
				
				Bitmap shareImage = generateShareImageFromStatsView(statsView);
				
				File shareImageFile = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(shareImageFile));
				shareImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
				bos.flush();
				bos.close();

				Uri uri = ShareImageProvider.uriFor(shareImageFile);

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.setType(shareImageMimeType);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using))); // Generic Android share dialog
				
				result = true;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return result;
	}

	// 이미지 정상적으로 넘기기
	private boolean shareResultsImage(String packageName) {

		// Same image steps, then a targeted send to packageName, or the chooser when it is null.
		Log.e(TAG, "shareResultsImage");
		boolean result = false;
		try {
			ViewGroup statsView = mStatsViews.get(mQuestionViewPager.getCurrentItem());
			if (statsView != null) {
				
				Bitmap shareImage = generateShareImageFromStatsView(statsView);
				
				File shareImageFile = new File(getExternalCacheDir(), SHARE_IMAGE_NAME);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(shareImageFile));
				shareImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
				bos.flush();
				bos.close();

				Uri uri = ShareImageProvider.uriFor(shareImageFile);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.setType(shareImageMimeType);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The click handlers pass package constants, so the direct-send branch is the one
				// taken from the share dialog.
				if (packageName != null) {
					share.setPackage(packageName);
					startActivity(share);
				} else {
					startActivity(Intent.createChooser(share, getString(R.string.share_using))); // Generic Android share dialog
				}		

				result = true;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return result;
	}


	/**
	 * Draws the page's header and bar-graph layouts onto a copy of the background image, each
	 * scaled to fit its own band. Both layouts must already be laid out, since a zero width or
	 * height makes Bitmap.createBitmap throw.
	 */
	private Bitmap generateShareImageFromStatsView(View statsView) {
		Log.e(TAG, "generateShareImageFromStatsView");

		// A null page is rejected up front.
		if (statsView == null) {
			throw new IllegalArgumentException();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the background at its stored pixel size, so the band percentages below map onto
		// those pixels.
		options.inScaled = false;
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		
		Bitmap sourceImage = null;
		// Only the English language code picks the English background; any other or absent value
		// uses the other image.
		if( locale_code_us.equals(getLanguageType()) ) {
			sourceImage = BitmapFactory.decodeResource(getResources(), R.raw.image_generation_en, options);
		} else {
			sourceImage = BitmapFactory.decodeResource(getResources(), R.raw.image_generation_ko, options);
		}

		
		int sourceImageWidth = sourceImage.getWidth();
		int sourceImageHeight = sourceImage.getHeight();

		// The output has the background's size, so the share image never depends on screen size.
		Bitmap shareImage = Bitmap.createBitmap(sourceImageWidth, sourceImageHeight, Bitmap.Config.ARGB_8888);

		LinearLayout linearLayout = (LinearLayout) statsView.findViewById(R.id.barGraphLayout);
		// Uses the layout's current on-screen size, so the snapshot matches what the user sees on
		// this page.
		int windowWidth = linearLayout.getWidth();
		int windowHeight = linearLayout.getHeight();

		Bitmap windowBitmap = Bitmap.createBitmap(windowWidth, windowHeight, Bitmap.Config.ARGB_8888);
		Canvas windowCanvas = new Canvas(windowBitmap);
		linearLayout.draw(windowCanvas);

		LinearLayout headerLinearLayout = (LinearLayout) statsView.findViewById(R.id.topLayout);
		float textWidth = headerLinearLayout.getWidth();
		float textHeight = headerLinearLayout.getHeight();
		Bitmap textBitmap = Bitmap.createBitmap((int) textWidth, (int) textHeight, Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(textBitmap);
		headerLinearLayout.draw(textCanvas);

		// Define the source image rectangle
		@SuppressWarnings("unused")
		RectF sourceRect = new RectF(0, 0, sourceImageWidth, sourceImageHeight);

		// Question text goes between 22.5% and 35% of the image height
		RectF headerRectGuess = new RectF(0, 0, sourceImageWidth, sourceImageHeight);
		headerRectGuess.inset(0.025f * sourceImageWidth, 0);
		headerRectGuess.top = 0.225f * sourceImageHeight;
		headerRectGuess.bottom = 0.350f * sourceImageHeight;
		// For example, a 1000x1600 background gives a header band spanning x 25 to 975 and y 360
		// to 560.
		RectF headerRect = getBoundingRectangle(headerRectGuess, textWidth, textHeight);

		// Stats view should be below the text, with some margins as well
		RectF viewRectGuess = new RectF(0, 0, sourceImageWidth, sourceImageHeight);
		// For a 1000x1600 background this band spans x 5 to 995 and y 560 to 1600.
		viewRectGuess.inset(0.005f * sourceImageWidth, 0);
		viewRectGuess.top = 0.350f * sourceImageHeight;
		viewRectGuess.bottom = 1.000f * sourceImageHeight;
		RectF viewRect = getBoundingRectangle(viewRectGuess, windowWidth, windowHeight);

		Canvas shareImageCanvas = new Canvas(shareImage);

		// Opaque black fill first, so any transparent areas of the background come out black.
		shareImageCanvas.drawColor(0xFF000000);

		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setFilterBitmap(true);

		// Draw order: background first, then the stats snapshot, then the header on top where they
		// overlap.
		shareImageCanvas.drawBitmap(sourceImage, 0, 0, null);
		shareImageCanvas.drawBitmap(windowBitmap, null, viewRect, myPaint);
		shareImageCanvas.drawBitmap(textBitmap, null, headerRect, myPaint);

		return shareImage;
	}

	/**
	 * Fits content into the bounds without distortion and centres it along the axis with spare
	 * room. For example, 950x200 bounds (ratio 4.75) with 600x100 content (ratio 6) gives width
	 * 950, height about 158.3, and y shifted by about 20.8. With 400x200 content (ratio 2), the
	 * height is 200, the width 400, and x shifted by 275.
	 */
	private RectF getBoundingRectangle(RectF bounds, float newContentWidth, float newContentHeight) {
		Log.e(TAG, "getBoundingRectangle");

		float oldBoundsWidth = bounds.width();
		float oldBoundsHeight = bounds.height();
		float x = bounds.left;
		float y = bounds.top;

		// Note: a ratio > 1 means the aspect ratio is wider than it is high
		float newContentAspectRatio = newContentWidth / newContentHeight;
		float oldBoundsAspectRatio = oldBoundsWidth / oldBoundsHeight;

		float newWidth;
		float newHeight;

		if (newContentAspectRatio > oldBoundsAspectRatio) {
			// New content is wider than it is tall compared to old bounds
			// Therefore max width will be restricted by old bounds width
			newWidth = oldBoundsWidth;
			newHeight = newWidth / newContentAspectRatio;
			// Half the leftover height is added to the top, centring the content vertically within
			// the bounds.
			y = y + Math.abs(newHeight * 0.5f - oldBoundsHeight * 0.5f);
		} else {
			// New content is narrower than old bounds
			// Therefore max height will be restricted by old bounds height
			newHeight = oldBoundsHeight;
			newWidth = newHeight * newContentAspectRatio;
			x = x + Math.abs(newWidth * 0.5f - oldBoundsWidth * 0.5f);

		}

		// Returned as left, top, right, bottom in the same coordinate space as the input bounds.
		return new RectF(x, y, x + newWidth, y + newHeight);
	}

}
