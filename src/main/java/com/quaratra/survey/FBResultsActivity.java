/*
 * Shows the signed-in user's survey results as pages of list cards in a ViewPager, with one dot
 * indicator per page in the footer. onCreate shows a blocking progress dialog and asks TestModel
 * for the user's answers, and each TestModel callback runs its work on the UI thread and dismisses
 * that dialog. A tap on a card requests that test's answer details and then opens a result screen,
 * picking the Chinese variant for zh and zh_CN. A long press asks for confirmation, deletes the
 * test and reloads the list, while a failed request shows an error dialog that closes this screen
 * when dismissed. Display density, language and user id come from the "key_env" preferences.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.survey.model.Answer;
import com.quaratra.survey.model.AnswerDetail;
import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class FBResultsActivity extends Activity implements
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        TestModel.NewTestAnswerCallback, TestModel.NewTestRemoveCallback,
        TestModel.NewTestAnswerDetailCallback {
    private static final String TAG = "FBResultsActivity";
    
    /**
     * Both language codes that send a tapped result to the Chinese result screen; getLanguageType
     * is compared against each of them.
     */
    private static final String locale_code_zh_CN = "zh_CN";
    private static final String locale_code_zh = "zh";
    
    /**
     * Left and right margin of each footer dot, passed to setMargins as raw pixels.
     */
    private static final int indicatorPadding = 4;
    /**
     * Number of result cards per page. It is static, so every instance shares it, and it stays 0
     * until onCreate picks a value from the stored density; reloadTests and ResultsAdapter divide
     * by it.
     */
    private static int cellsPerPage = 0;

    private static final boolean DEBUG = true;
    private static final String BASE_URL = "http://goo.gl/";

    private CustomDialog mImportDialog;

    private ViewPager mResultsViewPager;

    private List<View> mFooterIndicators;

    /**
     * Page shown in the pager; -1 means no page has been chosen yet, and reloadTests then starts
     * at page 0. Click handlers use it to turn a row position into a list index.
     */
    private int mSelectedPageIndex = -1;
    
    private ArrayList<Answer> mAnswersList;
    private ArrayList<AnswerDetail> mAnswerDetailList;
    /**
     * Size of mAnswersList when the pager was last built; getReverseIndex counts back from it.
     */
    private int mResultsCount;
    
    private TestModel mTestModel;
    private CustomProgressDialog mProgressDialog;

    public static final String TEST_NAME_KEY = "test_name";
    public static final String TEST_ANSWER_COUNT_KEY = "test_answer_count";

    public static final String TEST_ID_KEY = "testId";
    public static final String TEST_ANSWER_SET_VIEW = "test_set_view";
    
    /**
     * Longest test name kept as-is in the short share text; a longer name is cut to this many
     * characters.
     */
    private static final int maxNameLength = 3;
    
    /**
     * The fields from mTestId to mTestUrl are set by onItemClick before the detail request and
     * read back in newTestAnswerDetailResultsCreated when the result screen is started.
     */
    private String mTestId;
    private String mTestName;
    private String mTestAnswerCount;
    private String mTestUrl;
    private String mAnswerShareLongText;
    private String mAnswerShareShortText;
    private String mAnswerShareUrl;
    
    private String mFacebookId;
    
    private AdView adView;
    
    /**
     * Lazily opened "key_env" preferences, shared by getDPI, getLanguageType, getUserSrl and
     * getUserCoin.
     */
    private SharedPreferences sprefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        
        // Maps the stored density onto cellsPerPage. The four bands cover every value, so
        // cellsPerPage is never left at 0. For example, a stored DENSITY_XHIGH (320) falls into
        // the second band and gives 9 cells.
        if (getDPI() >= DisplayMetrics.DENSITY_XXHIGH) {
            cellsPerPage = 7;
        }else if (DisplayMetrics.DENSITY_XXHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
            cellsPerPage = 9;
        }else if (DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH) {
            cellsPerPage = 6;
        }else if (DisplayMetrics.DENSITY_HIGH > getDPI()) {
            cellsPerPage = 4;
        }
        
        // Shows a dialog that closes this screen if no network is active; the answers are still
        // requested below.
        isOnline();
        
        // Cannot be cancelled by the user. It stays up until newTestAnswerResultsCreated dismisses
        // it.
        mProgressDialog = new CustomProgressDialog(this);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setBackgroundResource(R.drawable.dataload);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        
        // Both models are initialised before the shared TestModel instance is fetched and used.
        QuestionModel.initializeQuestionModel(this);
        TestModel.initializeTestModel(this);
        mTestModel = TestModel.getSharedInstance(this);

        mResultsViewPager = (ViewPager)findViewById(R.id.resultsViewPager);

        View importButton = findViewById(R.id.importButton);

        mResultsViewPager.setOnPageChangeListener(this);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
        Button homeButton = (Button)findViewById(R.id.homeButton);
        
        // Same density bands as above, applied to text sizes in sp. A missing "dpi" preference
        // reads as DENSITY_XHIGH, which gives 22 and 18.
        if (getDPI() >= DisplayMetrics.DENSITY_XHIGH) {
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }else if (DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH) {
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }else if (DisplayMetrics.DENSITY_HIGH > getDPI()) {
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        // Starts loading the user's answers; the results come back through
        // newTestAnswerResultsCreated.
        mTestModel.makeNewTestAnswer(this,getUserSrl());
        
        Uri intentData = getIntent().getData();
        if (intentData != null) {
        	intentData.getQueryParameter("id");
        }
        
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FBResultsActivity.this, FBMainMenuActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a main menu already in the task and removes the
                // activities above it, this one included.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        
        adView = (AdView)this.findViewById(R.id.ADMobAD);
    }

    @Override
    public void newTestAnswerResultsCreated(final boolean success, final ArrayList<Answer> answers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mAnswersList = answers;
                    reloadTests();
                    mProgressDialog.dismiss();
                }else{
                    mProgressDialog.dismiss();
                    CustomDialog mErrorDialog = new CustomDialog(FBResultsActivity.this);
                    mErrorDialog.setOwnerActivity(FBResultsActivity.this);
                    mErrorDialog.setMessage(R.string.server_error);
                    mErrorDialog.setPositiveButton(R.string.accept, null);
                    mErrorDialog.setCancelable(true);
                    mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            FBResultsActivity.this.finish();
                        }
                    });
                    mErrorDialog.createDialog().show();
                }
            }
        });
        
    }
    
    @Override
    protected void onStop(){
        Log.e(TAG, "onStop");
        super.onStop();
        // Stops the ad view's loading and ends the analytics session that onStart opened, keeping
        // the start and stop calls paired.
        adView.stopLoading();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy(){
        if(DEBUG) Log.i(TAG, "onDestroy");
        System.gc();
        // The ad view is destroyed before super.onDestroy, while the activity is still valid.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        Log.e(TAG, "onStart");
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("\ufffd\ufffd\ufffd\u05f8\ufffd\ufffd\ufffd\u01ae");
    }
    
    @Override
    protected void onResume() {
        if(DEBUG) Log.i(TAG, "onResume");
        super.onResume();
        // A new ad request is made on every resume, and the network check runs again.
        AdRequest request = new AdRequest();
        adView.loadAd(request);
        isOnline();
    }

    private void deleteTest(String testId) {
        if(DEBUG) Log.i(TAG, "deleteTest");
        // The progress dialog stays up until newTestRemoveResultsCreated dismisses it.
        mProgressDialog.show();
        mTestModel.makeNewTestRemove(this, testId ,getUserSrl());
    }

    private void restoreTransactions() {
        if(DEBUG) Log.i(TAG, "restoreTransactions");
    }

    /**
     * Rebuilds the footer dots and the pager adapter from mAnswersList, then restores the selected
     * page. It runs after the answers arrive and after a delete triggers a reload.
     */
    private void reloadTests() {
        if(DEBUG) Log.i(TAG, "reloadTests");

        mResultsCount = mAnswersList.size();

        // Pages are the answer count divided by cellsPerPage, rounded up, with at least one page.
        // With 20 answers and 9 per page, 20 % 9 = 2 adds one page to 20 / 9 = 2, giving 3; with 0
        // answers, max(1, 0) gives 1 empty page.
        final int pages = Math.max(1, (((mAnswersList.size() % cellsPerPage > 0) ? 1 : 0)) + (mAnswersList.size() / cellsPerPage));

        ViewGroup footerLayout = (ViewGroup)findViewById(R.id.footerLayout);
        // Old dots are removed so the dot count always equals the new page count.
        footerLayout.removeAllViews();

        mFooterIndicators = new ArrayList<View>(pages);

        for (int i = 0; i < pages; i ++) {
            ImageView pageIndicator = new ImageView(this);
            pageIndicator.setImageResource(R.drawable.page_indicator);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(indicatorPadding, 0, indicatorPadding, 0);
            pageIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageIndicator.setLayoutParams(params);

            footerLayout.addView(pageIndicator);
            mFooterIndicators.add(pageIndicator);
        }

        // Each page is a ListView created on demand with its own ResultsAdapter for that page
        // index. The page itself is the key object, so isViewFromObject is an identity check and
        // destroyItem removes that same view.
        PagerAdapter adapter = new PagerAdapter(){

            @Override
            public boolean isViewFromObject(View view, Object object) {
                if(DEBUG) Log.i(TAG, "reloadTests-isViewFromObject");
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if(DEBUG) Log.i(TAG, "reloadTests-destroyItem");
                container.removeView((View)object);
            }

            @Override
            public int getCount() {
                if(DEBUG) Log.i(TAG, "reloadTests-getCount");
                return pages;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if(DEBUG) Log.i(TAG, "reloadTests-instantiateItem");
                ListView layout = (ListView)getLayoutInflater().inflate(R.layout.layout_results_page, mResultsViewPager, false);
                layout.setAdapter(new ResultsAdapter(FBResultsActivity.this, position));
                container.addView(layout);

                layout.setOnItemClickListener(FBResultsActivity.this);
                layout.setOnItemLongClickListener(FBResultsActivity.this);

                return layout;
            }

        };

        mResultsViewPager.setAdapter(adapter);
        
        // Clamps the saved page into the new range. If a reload drops the count from 3 pages to 2
        // while page 2 was shown, the index becomes 1.
        if(mSelectedPageIndex < 0){
            mSelectedPageIndex = 0;
        }else if(mSelectedPageIndex >= pages){
            mSelectedPageIndex = pages -1;
        }

        // Sets mSelectedPageIndex and the dot states directly, without relying on the pager
        // listener, before the pager moves to that page without animation.
        onPageSelected(mSelectedPageIndex);
        mResultsViewPager.setCurrentItem(mSelectedPageIndex, false);       
    }

    /**
     * Asks for confirmation before deleting. Only the positive button calls deleteTest, while
     * cancel or back leaves the list as it is.
     */
    private void deleteTestDialog(final String testId) {
        
        if(DEBUG) Log.i(TAG, "deleteTestDialog");
        
        CustomDialog dialog = new CustomDialog(this);
        dialog.setOwnerActivity(this);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.delete_test_title);
        dialog.setMessage(R.string.delete_test_format);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTest(testId);
            }
        });

        dialog.createDialog().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(DEBUG) Log.i(TAG, "onItemClick");
        
        // The list index is page times cellsPerPage plus row. On page 1 with 9 per page, row 3
        // reads index 12.
        mTestId = mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).test_id;
        mTestName = mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).test_name;
        mTestAnswerCount = mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).answer_count;
        mTestUrl = mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).url;

        // The dialog stays up until newTestAnswerDetailResultsCreated dismisses it. The clicked
        // test's id and url are passed to the detail request.
        mProgressDialog.show();
        mTestModel.makeNewTestAnswerDetail(this, mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).test_id, mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).url);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(DEBUG) Log.i(TAG, "onItemLongClick");
        
        // Uses the same page-based index as onItemClick and returns true, so the long press is
        // consumed and no click follows.
        deleteTestDialog(mAnswersList.get(mSelectedPageIndex * cellsPerPage + position).test_id);        
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        if(DEBUG) Log.i(TAG, "onPageSelected");

        // Stores the page for the click handlers and selects only the dot at that position.
        mSelectedPageIndex = position;

        for(int i = 0; i < mFooterIndicators.size(); i ++){
            View indicator = mFooterIndicators.get(i);
            indicator.setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(DEBUG) Log.i(TAG, "onPageScrolled");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(DEBUG) Log.i(TAG, "onPageScrollStateChanged");
    }

    @Override
    public void onBackPressed() {
        if(DEBUG) Log.i(TAG, "onBackPressed");
        Intent i = new Intent(this, FBMainMenuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adapter for one page of cards, covering the slice of mAnswersList from pageIndex *
     * cellsPerPage up to the next page start or the list end.
     */
    private class ResultsAdapter extends BaseAdapter {
        
        private static final String TAG = "ResultsAdapter";
        private static final boolean DEBUG = true;

        private int mPageIndex;
        private int mCount;

        public ResultsAdapter(Context context, int pageIndex) {
            if(DEBUG) Log.i(TAG, "ResultsAdapter");
            mPageIndex = pageIndex;

            // Row count for this page, never below 0. With 20 answers and 9 per page, page 2 gets
            // min(27, 20) - 18 = 2 rows, and a page past the end gets 0.
            mCount = Math.max(0, Math.min((mPageIndex + 1) * cellsPerPage, mAnswersList.size()) - (mPageIndex * cellsPerPage));
        }

        @Override
        public int getCount() {
            if(DEBUG) Log.i(TAG, "getCount");
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            if(DEBUG) Log.i(TAG, "getItem");
            return mAnswersList.get(getReverseIndex(position) + (mPageIndex * cellsPerPage));
        }

        @Override
        public boolean hasStableIds() {
            if(DEBUG) Log.i(TAG, "hasStableIds");
            return true;
        }

        @Override
        public long getItemId(int position) {
            if(DEBUG) Log.i(TAG, "getItemId");
            return getReverseIndex(position);
        }

        private int getReverseIndex(int position) {
            if(DEBUG) Log.i(TAG, "getReverseIndex");
            // Counts back from the end of the list. With 20 results, page 0 row 0 gives 19, and
            // page 1 row 2 with 9 per page gives 20 - 11 - 1 = 8.
            return (mResultsCount - ((mPageIndex * cellsPerPage) + position)) - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(DEBUG) Log.i(TAG, "getView");

            if (convertView == null) {
                // A recycled row is reused, and a new one is inflated only when none is given.
                convertView = getLayoutInflater().inflate(R.layout.layout_result_cell, parent, false);
            }

            TextView resultTitleTextView = (TextView)convertView.findViewById(R.id.resultTitleTextView);
            TextView resultDetailsTextView = (TextView)convertView.findViewById(R.id.resultDetailsTextView);
            if(mAnswersList.size() > 0){
            	
                // The title and count are read in forward order from the page start, so page 1 row
                // 0 with 9 per page reads index 9.
                String resultTitle = getString(R.string.results_prefix_header, mAnswersList.get(mPageIndex * cellsPerPage + position).test_name);

                resultTitleTextView.setText(resultTitle);
                resultDetailsTextView.setText(mAnswersList.get(mPageIndex * cellsPerPage + position).answer_count);
                
                // answer_count must be decimal text, since Integer.parseInt throws otherwise. A
                // count of 3 or more gets the completed colour and anything lower the
                // not-completed colour.
                if (Integer.parseInt(mAnswersList.get(mPageIndex * cellsPerPage + position).answer_count) >= 3) {
                	resultDetailsTextView.setTextColor(getResources().getColor(R.color.result_completed));
                }else{
                	resultDetailsTextView.setTextColor(getResources().getColor(R.color.result_no_completed));
                }
            }
            return convertView;
        }
    }

    @Override
    public void newTestRemoveResultsCreated(final boolean success,
            final String deletedTestId) {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mProgressDialog.dismiss();
                    
                    CustomDialog completedDialog = new CustomDialog(FBResultsActivity.this);
                    completedDialog.setOwnerActivity(FBResultsActivity.this);
                    completedDialog.setMessage(R.string.results_delete_completed);
                    completedDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTestModel.makeNewTestAnswer(FBResultsActivity.this,getUserSrl());
                        }
                    });
                    completedDialog.setCancelable(true);
                    completedDialog.createDialog().show();
                    
                }else{
                    mProgressDialog.dismiss();
                    
                    CustomDialog mErrorDialog = new CustomDialog(FBResultsActivity.this);
                    mErrorDialog.setOwnerActivity(FBResultsActivity.this);
                    mErrorDialog.setMessage(R.string.server_error);
                    mErrorDialog.setPositiveButton(R.string.accept, null);
                    mErrorDialog.setCancelable(true);
                    mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            FBResultsActivity.this.finish();
                        }
                    });
                    mErrorDialog.createDialog().show();
                }
            }
        });
    }

    @Override
    public void newTestAnswerDetailResultsCreated(final boolean success,final ArrayList<AnswerDetail> answers,final String testUrl,final String testAnswerShareUrl) {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mAnswerDetailList = answers;
                    mTestUrl = testUrl;
                    mAnswerShareUrl = testAnswerShareUrl;
                    
                    mProgressDialog.dismiss();
                    
                    String testName = mTestName;
                    String questionName;
                    // Reads the first detail entry, if any. The test name takes the place of its
                    // %s, as on the result cards.
                    if(!mAnswerDetailList.isEmpty() && mAnswerDetailList.get(0).text != null){
                         questionName = mAnswerDetailList.get(0).text.replace("%s", mTestName);
                    }else{
                         questionName = "";
                    }
                    
                    mAnswerShareLongText = getString(R.string.answer_share_string_long_format, mTestName, questionName, mAnswerShareUrl);
                    
                    // Only the short text uses a cut name. For example, "Weekend" is longer than 3
                    // characters, so "Wee" is passed into the name_short_format string.
                    if(testName.length() > maxNameLength)
                        testName = getString(R.string.name_short_format, testName.substring(0, maxNameLength));
                    
                    mAnswerShareShortText = getString(R.string.answer_share_string_short_format, testName, mAnswerShareUrl);
                    
                    // Both branches put the same extras into the intent; they differ only in which
                    // result activity they start.
                    if(locale_code_zh.equals(getLanguageType()) || locale_code_zh_CN.equals(getLanguageType())){
                    	
                        Intent i = new Intent(FBResultsActivity.this, FBIndividualResultActivity_CN.class);
                        i.putParcelableArrayListExtra("result_list",mAnswerDetailList);
                        i.putExtra(TEST_NAME_KEY, mTestName);
                        i.putExtra(TEST_ID_KEY, mTestId);
                        i.putExtra(TEST_ANSWER_COUNT_KEY, mTestAnswerCount);
                        i.putExtra(TEST_ANSWER_SET_VIEW, 0);
                        i.putExtra("test_url",mTestUrl);
                        
                        i.putExtra("test_share_long_text",mAnswerShareLongText);
                        i.putExtra("test_share_short_text",mAnswerShareShortText);
                        
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    
                    }else{
                    	
                        Intent i = new Intent(FBResultsActivity.this, FBIndividualResultActivity.class);
                        i.putParcelableArrayListExtra("result_list",mAnswerDetailList);
                        i.putExtra(TEST_NAME_KEY, mTestName);
                        i.putExtra(TEST_ID_KEY, mTestId);
                        i.putExtra(TEST_ANSWER_COUNT_KEY, mTestAnswerCount);
                        i.putExtra(TEST_ANSWER_SET_VIEW, 0);
                        i.putExtra("test_url",mTestUrl);
                        
                        i.putExtra("test_share_long_text",mAnswerShareLongText);
                        i.putExtra("test_share_short_text",mAnswerShareShortText);
                        
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }else{
                    mProgressDialog.dismiss();
                    CustomDialog mErrorDialog = new CustomDialog(FBResultsActivity.this);
                    mErrorDialog.setOwnerActivity(FBResultsActivity.this);
                    mErrorDialog.setMessage(R.string.server_error);
                    mErrorDialog.setPositiveButton(R.string.accept, null);
                    mErrorDialog.setCancelable(true);
                    mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            FBResultsActivity.this.finish();
                        }
                    });
                    mErrorDialog.createDialog().show();
                }
            }
        });
    } 
    
    /**
     * Density saved in the "key_env" preferences, defaulting to DENSITY_XHIGH when the key is
     * missing. Every density check in onCreate reads it.
     */
    private int getDPI(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env", MODE_PRIVATE);
        }
        return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
    }
    
    private String getLanguageType(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env", MODE_PRIVATE);
        }
        // Returns an empty string when unset, which matches neither Chinese code, so the default
        // result screen is used.
        return sprefs.getString("language_type", "");
    }
    
    private String getUserSrl(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env", MODE_PRIVATE);
        }
        // User id sent with the answer and delete requests; it is an empty string when unset.
        return sprefs.getString("user_srl", "");
    }
    
    private String getUserCoin(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env", MODE_PRIVATE);
        }
        return sprefs.getString("user_coin", "");
    }

	/**
	 * Returns true when a network is connected or connecting. Otherwise it shows a dialog whose
	 * yes button finishes this activity and returns false.
	 */
	public boolean isOnline() {
		boolean result = true;
		
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        result = true;
	    }
	    else {
			CustomDialog mUpdateDialog = new CustomDialog(FBResultsActivity.this);
			mUpdateDialog.setOwnerActivity(FBResultsActivity.this);
			mUpdateDialog.setTitle(getString(R.string.app_name));
			mUpdateDialog.setMessage(getString(R.string.server_error));
			mUpdateDialog.setCancelable(true);
			mUpdateDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						finish();
				}
			});
			// The dialog cannot be dismissed by a touch outside it, but stays cancelable with
			// back.
			mUpdateDialog.setCanceledOnTouchOutside(false);
			mUpdateDialog.show();
	        	
	        result = false;
	    }
	    return result;
	}
}
