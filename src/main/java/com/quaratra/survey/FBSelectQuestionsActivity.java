/*
 * Lets the user build a test's question list in a ViewPager. Its pages are a popular page, a new
 * page, one page per QuestionModel category and a final page of user-written questions, each a
 * multiple-choice ListView whose checks add or remove questions in the shared
 * TestCreationSingleton. A footer row of ten icons lights one icon per chosen question, and the
 * next button or the footer opens a preview dialog where unchecked questions are dropped before
 * the test goes to TestModel. Creating or deleting a user question and creating the test each show
 * a progress dialog that the matching callback (userQuestionCreated, deleteUserQuestionCompleted,
 * testCreated) dismisses. Screen density, user serial, coin value and language come from the
 * "key_env" preferences.
 */
package com.quaratra.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaratra.survey.animations.AnimatedImageView;
import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.SingleQuestionAnswerSet;
import com.quaratra.survey.model.Test;
import com.quaratra.survey.model.TestHeader;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.model.UserQuestionAnswerSet;
import com.quaratra.survey.utils.StringFormatter;
import com.quaratra.survey.views.CustomAnimationProgressDialog;
import com.quaratra.survey.views.CustomDialog;
import com.quaratra.survey.views.CustomListDialog;
import com.quaratra.survey.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the TestModel and QuestionModel callbacks itself, so it passes this to the model
 * calls and receives their results in the methods below.
 */
public class FBSelectQuestionsActivity extends Activity implements TestModel.NewUserQuestionCallback, TestModel.NewTestCallback, View.OnClickListener, QuestionModel.DeleteUserQuestionCallback{

    private static final String TAG = "FBSelectQuestionsActivity";

    private static final boolean DEBUG = true;

    /**
     * Intent extra naming the pager page to open first; when it is absent the pager opens on page
     * 0.
     */
    public static final String CATEGORY_PAGE_KEY = "categoryIndex";

    /**
     * Bounds on how many questions a test may hold; the upper one also sets how many footer icons
     * are built and drives the over-limit check in the item click handler.
     */
    public static final int MINIMUM_QUESTIONS_PER_TEST = 1;
    public static final int MAXIMUM_QUESTIONS_PER_TEST = 10;

    private LinearLayout mFooterTopLayout;

    private QuestionModel mQuestionModel;
    /**
     * Test under construction, shared with other screens; every check, uncheck and preview removal
     * edits it directly.
     */
    private TestCreationSingleton mWorkingTest;
    /**
     * Pager position of the user-question page, which is always the last page,
     * categories.size()+2.
     */
    private int mCustomCategoryIndex;
    /**
     * Cache of built pager pages indexed by position. Entries stay null until instantiateItem
     * builds that page and are never cleared, since destroyItem does nothing. A category page's
     * entry is its ListView; the last page's entry is the inflated layout that holds the list.
     */
    private ArrayList<View> mPagerViews;

    private List<ImageView> mFooterButtonList;

    private TestModel mTestModel;

    private LinearLayout mSelectQuestionsPager;

    /**
     * One close-only alert built in onCreate; it gets a new message before each show.
     */
    private CustomDialog mAlertDialog;

    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private CustomAnimationProgressDialog mProgressAnimationDialog;

    /**
     * Progress dialog for creating and deleting user questions; the matching callback dismisses
     * whichever dialog was stored last.
     */
    private CustomProgressDialog mProgressDialog;

    private EditText mCustomQuestionEditText;

    /**
     * User-question list on the last page; null until that page is instantiated, which the update
     * methods check for.
     */
    private ListView mCustomQuestionsListView;
    private ScrollView mMakeCustomTestLayout;
    private QuestionsAdapter mCustomQuestionAdapter;
    /**
     * Formatted question text saved when create is pressed and read in userQuestionCreated to
     * build the new entry, so it must be set before the request goes out.
     */
    private String mUserQuestionText;
    private String mUserQuestionIndex;

    /**
     * Lazily opened "key_env" preferences, shared by the getters below and by SetUserCoin.
     */
    private SharedPreferences sprefs = null;

    /**
     * Language codes that send a created test to FBSelectFriendsActivity_CN.
     */
    private static final String locale_code_zh = "zh";
    private static final String locale_code_zh_CN = "zh_CN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_select_questions);

        // Shows a dialog that finishes the activity if no network is up; the setup below runs
        // either way.
        isOnline();

        mQuestionModel = QuestionModel.getSharedInstance(this);
        mWorkingTest = TestCreationSingleton.getCurrentTest();
        mTestModel = TestModel.getSharedInstance(this);


        final ViewPager questionViewPager = (ViewPager)findViewById(R.id.questionViewPager);
        final Button homeButton = (Button)findViewById(R.id.homeButton);
        final Button nextButton = (Button)findViewById(R.id.nextButton);
        final TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
        headerTextView.setText(getString(R.string.questions_and_categories_message));
        // Text sizes step with the density stored in preferences: at or above DENSITY_XHIGH 22/18
        // sp, from DENSITY_HIGH up to XHIGH 18/14 sp, and below HIGH 14/10 sp. With no density
        // stored, getDPI returns DENSITY_XHIGH, so the largest sizes apply.
        if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }else if(DisplayMetrics.DENSITY_HIGH > getDPI()){
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        mSelectQuestionsPager = (LinearLayout)findViewById(R.id.selectQuestionsPager);

        final View leftChevron = findViewById(R.id.questionPagerLeftButton);
        final View rightChevron = findViewById(R.id.questionPagerRightButton);
        // Shows the title of the current page, set in onPageSelected.
        final TextView categoryTextView = (TextView)findViewById(android.R.id.text1);

        // Steps one page back and does nothing on the first page.
        leftChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPage = questionViewPager.getCurrentItem();
                if (currentPage != 0)
                {
                    questionViewPager.setCurrentItem(currentPage - 1);
                }
            }
        });

        // Steps one page forward and does nothing on the last page (count-1).
        rightChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxPageIndex = questionViewPager.getAdapter().getCount()-1;
                int currentPage = questionViewPager.getCurrentItem();
                if (currentPage != maxPageIndex)
                {
                    questionViewPager.setCurrentItem(currentPage + 1);
                }
            }
        });

        mFooterTopLayout = (LinearLayout)findViewById(R.id.footerTopLayout);

        // Keeps the screen's controls in step with the page. It hides the form's keyboard, hides
        // the left chevron on page 0, and hides the right chevron and top footer on the last page.
        // It also hides the category strip on the user-question page and shows the page title.
        // Example with 5 categories: there are 8 pages, so selecting page 7 hides the right
        // chevron and top footer, and since 5+2 == 7 it also hides the strip.
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected");


                dismissKeyboard();

                // Holds the page count, not an index, hence the -1 comparisons below.
                int maxPageIndex = questionViewPager.getAdapter().getCount();
                leftChevron.setVisibility((position == 0 ? View.INVISIBLE : View.VISIBLE));
                rightChevron.setVisibility((position != maxPageIndex - 1 ? View.VISIBLE : View.INVISIBLE));
                mFooterTopLayout.setVisibility((position == maxPageIndex - 1 ? View.GONE : View.VISIBLE));
                if(mQuestionModel.getCategories().size() + 2 == position){
                    mSelectQuestionsPager.setVisibility(View.GONE);
                }else{
                    mSelectQuestionsPager.setVisibility(View.VISIBLE);
                }
                categoryTextView.setText(questionViewPager.getAdapter().getPageTitle(position));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        };
        questionViewPager.setOnPageChangeListener(mOnPageChangeListener);

        // Built with a close button that has no action; showOverQuestionLimitDialog and
        // showUnderQuestionLimitDialog only change its message.
        mAlertDialog = new CustomDialog(this);
        mAlertDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
        mAlertDialog.setCancelable(true);
        mAlertDialog.setPositiveButton(R.string.close, null);
        mAlertDialog = mAlertDialog.createDialog();

        // Returns to FBCategoriesActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // in the task and finishes the activities above it, this one included.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenuIntent = new Intent(FBSelectQuestionsActivity.this, FBCategoriesActivity.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainMenuIntent);
                overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Below the minimum it only shows a notice; otherwise it opens the preview, from which the
        // test is created.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST){
                    showZeroQuestionDialog();
                }else{
                    showPreviewDialog();
                }
            }
        });


        //	Initialize selection screen
        final int categoriesCount = 2 + mQuestionModel.getCategories().size() + 1;
        // The pages are popular (0), new (1), one per category (2 to size+1) and the user-question
        // page, so with 5 categories the count is 8 and this index is 7. mPagerViews gets one slot
        // more than the page count, all null, so any position can be looked up before its page
        // exists.
        mCustomCategoryIndex = categoriesCount - 1;
        mPagerViews = new ArrayList<View>(categoriesCount+1);
        for( int i=0 ; i<categoriesCount+1 ; i++ )
            mPagerViews.add(null);
        // Pages are built once and kept: instantiateItem returns the cached view when there is
        // one, and destroyItem leaves pages attached, so check states survive paging away.
        questionViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return categoriesCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Log.d(TAG, "instantiateItem");
                View view = mPagerViews.get(position);
                if( view == null )
                {
                    ListView listView;

                    // Last page: inflates the custom-question layout, which holds the
                    // user-question list and a hidden form for writing a new question.
                    if( position == getCount()-1 )
                    {
                        view = getLayoutInflater().inflate(R.layout.layout_custom_question, null);
                        TextView layout_headerTextView = (TextView)view.findViewById(R.id.layout_headerTextView);
                        TextView headerDetailTextView = (TextView)view.findViewById(R.id.headerDetailTextView);
                        headerDetailTextView.setText(Html.fromHtml(getString(R.string.custom_question_header_detail_html)));

                        if(getDPI() >= DisplayMetrics.DENSITY_XHIGH){
                            layout_headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                            headerDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }else if(DisplayMetrics.DENSITY_XHIGH > getDPI() && getDPI() >= DisplayMetrics.DENSITY_HIGH){
                            layout_headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            headerDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        }else if(DisplayMetrics.DENSITY_HIGH > getDPI()){
                            layout_headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            headerDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        }

                        listView = (ListView)view.findViewById(R.id.questionsListView);
                        mCustomQuestionsListView = listView;
                        mMakeCustomTestLayout = (ScrollView)view.findViewById(R.id.makeCustomTestLayout);

                        TextView text_subject = (TextView)view.findViewById(R.id.text_subject);
                        text_subject.setText(mWorkingTest.getQuestionSubject());
                        // Reused by every create press and filled with the five answers just
                        // before each request.
                        final String[] answerArray = new String[5];
                        final EditText edit_subject = (EditText)view.findViewById(R.id.edit_subject);
                        mCustomQuestionEditText = edit_subject;
                        final EditText edit_answer1 = (EditText)view.findViewById(R.id.edit_question1);
                        final EditText edit_answer2 = (EditText)view.findViewById(R.id.edit_question2);
                        final EditText edit_answer3 = (EditText)view.findViewById(R.id.edit_question3);
                        final EditText edit_answer4 = (EditText)view.findViewById(R.id.edit_question4);
                        final EditText edit_answer5 = (EditText)view.findViewById(R.id.edit_question5);

                        Button create = (Button)view.findViewById(R.id.create);
                        // Rejects a subject that is empty after trimming and shows a notice
                        // instead. Otherwise it fills any empty answer field with its hint text so
                        // that all five answers are sent, and keeps the formatted question in
                        // mUserQuestionText for the callback. It then passes the raw subject and
                        // answers to makeNewUserQuestion and clears the form at once, before the
                        // server answers.
                        create.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String editSubject = edit_subject.getText().toString();
                                editSubject = editSubject.trim();
                                if(editSubject == null ||editSubject.length() <= 0 || editSubject.getBytes().length <= 0){
                                    CustomDialog updateDialog = new CustomDialog(FBSelectQuestionsActivity.this);
                                    updateDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                                    updateDialog.setMessage(getString(R.string.custom_question_notice));
                                    updateDialog.setCancelable(true);
                                    updateDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    updateDialog.setCanceledOnTouchOutside(false);
                                    updateDialog.show();
                                }else{
                                    if(edit_answer1.getText() == null || edit_answer1.getText().length() <= 0){
                                        edit_answer1.setText(getString(R.string.custom_question_hint1));
                                    }
                                    if(edit_answer2.getText() == null || edit_answer2.getText().length() <= 0){
                                        edit_answer2.setText(getString(R.string.custom_question_hint2));
                                    }
                                    if(edit_answer3.getText() == null || edit_answer3.getText().length() <= 0){
                                        edit_answer3.setText(getString(R.string.custom_question_hint3));
                                    }
                                    if(edit_answer4.getText() == null || edit_answer4.getText().length() <= 0){
                                        edit_answer4.setText(getString(R.string.custom_question_hint4));
                                    }
                                    if(edit_answer5.getText() == null || edit_answer5.getText().length() <= 0){
                                        edit_answer5.setText(getString(R.string.custom_question_hint5));
                                    }

                                    answerArray[0] = edit_answer1.getText().toString();
                                    answerArray[1] = edit_answer2.getText().toString();
                                    answerArray[2] = edit_answer3.getText().toString();
                                    answerArray[3] = edit_answer4.getText().toString();
                                    answerArray[4] = edit_answer5.getText().toString();
                                    dismissKeyboard();
                                    mUserQuestionText = getString(R.string.custom_question_format, edit_subject.getText().toString());
                                    makeNewUserQuestion(edit_subject.getText().toString(), answerArray);
                                    edit_subject.setText("");
                                    edit_answer1.setText("");
                                    edit_answer2.setText("");
                                    edit_answer3.setText("");
                                    edit_answer4.setText("");
                                    edit_answer5.setText("");
                                }
                            }
                        });
                        Button cancel  = (Button)view.findViewById(R.id.cancel);
                        final ListView customListView  = listView;
                        // Clears the form and switches from the form back to the list without
                        // sending anything.
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                edit_subject.setText("");
                                edit_answer1.setText("");
                                edit_answer2.setText("");
                                edit_answer3.setText("");
                                edit_answer4.setText("");
                                edit_answer5.setText("");
                                customListView.setVisibility(View.VISIBLE);
                                mMakeCustomTestLayout.setVisibility(View.GONE);
                            }
                        });

                        Button custom_layout_makeCustomQuestionButton = (Button)view.findViewById(R.id.custom_layout_makeCustomQuestionButton);
                        // Swaps the list for the new-question form on the same page.
                        custom_layout_makeCustomQuestionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                customListView.setVisibility(View.GONE);
                                mMakeCustomTestLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        // The id is the adapter's item id, which for the user-question adapter is
                        // the list position, so the dialog gets an index into getUserQuestions().
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                deleteCustomQuestionDialog((int)id);
                                return true;
                            }
                        });
                    }
                    else
                    {
                        // A category page is a bare ListView, so the view cached for it is the
                        // list itself.
                        listView = new ListView(FBSelectQuestionsActivity.this);
                        view = listView;
                    }

                    // Each page gets its own adapter bound to its position. Only the last page
                    // lists user questions, and its adapter is kept so the callbacks can reload
                    // it.
                    QuestionsAdapter adapter
                            = new QuestionsAdapter(FBSelectQuestionsActivity.this, R.layout.list_item_multiple_choice, android.R.id.text1);
                    adapter.setCategoryIndex(position);
                    adapter.setUserQuestions(position==mCustomCategoryIndex);
                    adapter.reloadData();
                    listView.setAdapter(adapter);
                    if( position == mCustomCategoryIndex )
                        mCustomQuestionAdapter = adapter;
                    listView.setItemsCanFocus(false);
                    // In multiple-choice mode the ListView holds the checks itself; the update
                    // methods reset them from the working test, and the adapter does not store
                    // them.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    // Runs after the ListView has toggled the clicked row, so isItemChecked gives
                    // the new state: checked means add, unchecked means remove.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // For the user list the cached entry is the surrounding layout, not
                            // the list, so indexOf returns -1 there and the next line sets the
                            // right index.
                            int categoryIndex = mPagerViews.indexOf(parent);
                            if( parent == mCustomQuestionsListView )
                                categoryIndex = mCustomCategoryIndex;
                            if( categoryIndex >= 0 ) {
                                ListView listView = (ListView) parent;
                                // At the limit, a row that has just become checked is unchecked
                                // again and the alert is shown. Unchecking still works at the
                                // limit because isItemChecked is then false. Example: with 10
                                // questions chosen, checking an eleventh reverts it and the count
                                // stays 10.
                                if (mWorkingTest.getQuestionCount() >= MAXIMUM_QUESTIONS_PER_TEST && listView.isItemChecked(position)) {
                                    listView.setItemChecked(position, false);
                                    showOverQuestionLimitDialog();
                                } else {
                                    if (parent == mCustomQuestionsListView) {
                                        UserQuestionAnswerSet question = mQuestionModel.getUserQuestions().get(position);
                                        if (!listView.isItemChecked(position))
                                            mWorkingTest.removeUserQuestion(question);
                                        else
                                            mWorkingTest.addUserQuestion(question);
                                    } else {
                                        SingleQuestionAnswerSet question = mQuestionModel.getQuestionsForCategory(categoryIndex).get(position);
                                        if (!listView.isItemChecked(position))
                                            mWorkingTest.removeQuestion(question);
                                        else{
                                            Log.d("FBSelectQuestionsActivity","addQuestion.getId():"+question.getId());
                                            mWorkingTest.addQuestion(question);
                                        }

                                        // The same question can appear on the popular or new page
                                        // and on its category page, so every built page is
                                        // rechecked to show the change everywhere.
                                        updateQuestionsChecked();
                                    }

                                    // Relights the footer icons for the new count.
                                    updateQuestionStatusMessage();
                                }
                            }
                        }
                    });

                    // Cached before the check update, because updateQuestionsChecked(position)
                    // reads the view from mPagerViews.
                    mPagerViews.set(position, view);
                    // Restores checks from the working test for a page built after questions were
                    // already chosen.
                    if( position < mCustomCategoryIndex )
                        updateQuestionsChecked(position);
                    else if( position == mCustomCategoryIndex )
                        updateUserQuestionsChecked();

                    container.addView( view );
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // noop
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Pages 0, 1 and the last page get fixed strings; any other page takes the
                // category name at position-2, matching the page layout above.
                return position==0 ? Html.fromHtml(getString(R.string.popular))
                        : position ==1 ? Html.fromHtml(getString(R.string.new_category))
                        : position==getCount()-1 ? Html.fromHtml(getString(R.string.custom_questions))
                        : mQuestionModel.getCategories().get(position-2);
            }
        });
        // No page change has happened yet, so the listener is called by hand to set the chevrons,
        // footer, strip and title for page 0.
        mOnPageChangeListener.onPageSelected(0);
        // If there was a preselected category, start on that page
        Bundle bundle = getIntent().getExtras();
        // Without extras the pager stays on page 0.
        if (bundle != null)
        {
            // With 5 categories this is 6, so an extra of 6 hides the category strip before the
            // jump.
            final int categorisSize = 1 + mQuestionModel.getCategories().size();
            int startPage = bundle.getInt(CATEGORY_PAGE_KEY, 0);
            if(startPage == categorisSize){
                mSelectQuestionsPager.setVisibility(View.GONE);
            }
            // false skips the scroll animation; a real change of page also runs onPageSelected,
            // which sets the strip visibility again.
            questionViewPager.setCurrentItem(startPage, false);
        }

        final LinearLayout footerSubLayout = (LinearLayout)findViewById(R.id.footerSubLayout);
        // Tapping the footer does the same as the next button.
        footerSubLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST){
                    showZeroQuestionDialog();
                }else{
                    showPreviewDialog();
                }
            }
        });

        mFooterButtonList = new ArrayList<ImageView>(MAXIMUM_QUESTIONS_PER_TEST);
        ImageView button;
        LinearLayout.LayoutParams buttonLayoutParams;
        // Ten children of weight 1 in a weight sum of 10 each take a tenth of the row; icon i uses
        // drawable count_(i+1)_bg.
        footerSubLayout.setWeightSum(MAXIMUM_QUESTIONS_PER_TEST);
        for(int i=0; i<MAXIMUM_QUESTIONS_PER_TEST; i++)
        {
            button = new ImageView(this);
            buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setLayoutParams(buttonLayoutParams);
            switch(i){
                case 0:button.setImageResource(R.drawable.count_1_bg);break;
                case 1:button.setImageResource(R.drawable.count_2_bg);break;
                case 2:button.setImageResource(R.drawable.count_3_bg);break;
                case 3:button.setImageResource(R.drawable.count_4_bg);break;
                case 4:button.setImageResource(R.drawable.count_5_bg);break;
                case 5:button.setImageResource(R.drawable.count_6_bg);break;
                case 6:button.setImageResource(R.drawable.count_7_bg);break;
                case 7:button.setImageResource(R.drawable.count_8_bg);break;
                case 8:button.setImageResource(R.drawable.count_9_bg);break;
                case 9:button.setImageResource(R.drawable.count_10_bg);break;
            }

            footerSubLayout.addView(button);
            mFooterButtonList.add(button);
        }

        // Lights icons for questions already in the working test when the screen opens.
        updateQuestionStatusMessage();

        AnimatedImageView customQuestionButton = (AnimatedImageView)findViewById(R.id.customQuestionButton);
        customQuestionButton.setImageResource(R.anim.custom_question_anim);
        // Jumps straight to the user-question page without animation and hides the top footer.
        customQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFooterTopLayout.setVisibility(View.GONE);
                questionViewPager.setCurrentItem(mCustomCategoryIndex, false);
            }
        });

        ImageView popularQuestionButton = (ImageView)findViewById(R.id.popularQuestionButton);
        // Jumps to the popular page without animation.
        popularQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionViewPager.setCurrentItem(0, false);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("2\ufffd\u0730\ufffd");
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();

    }

    @Override
    public void userQuestionCreated(boolean successful, final String userQuestionIndex,final String userCoin, String[] answerArray) {

        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }

        if( successful )
        {
            Log.d(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
            // Copies exactly five answers, so answerArray must hold at least five entries, as the
            // create form always sends.
            ArrayList<String> answers = new ArrayList<String>();
            answers.add(answerArray[0]);
            answers.add(answerArray[1]);
            answers.add(answerArray[2]);
            answers.add(answerArray[3]);
            answers.add(answerArray[4]);
            mUserQuestionIndex = userQuestionIndex;
            Log.d(TAG,"mUserQuestionIndex:"+mUserQuestionIndex);
            for(int i=0; i<answers.size(); i++){
                String answerString = answers.get(i);
                Log.e(TAG,"=======string======:"+answerString);
            }
            // The model is updated before the list is reloaded so that reloadData picks up the new
            // entry.
            mQuestionModel.addUserQuestion(new UserQuestionAnswerSet(mUserQuestionText, answers, mUserQuestionIndex));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetUserCoin(userCoin);
                    // Rebuilds the user list and reapplies checks by position, since rows may have
                    // moved. It then switches the page from the form back to the list.
                    mCustomQuestionAdapter.reloadData();
                    mCustomQuestionsListView.smoothScrollToPosition(0);
                    updateUserQuestionsChecked();
                    mCustomQuestionsListView.setVisibility(View.VISIBLE);
                    mMakeCustomTestLayout.setVisibility(View.GONE);
                }
            });


        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetUserCoin(userCoin);
                    CustomDialog errorDialog = new CustomDialog(FBSelectQuestionsActivity.this);
                    errorDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                    errorDialog.setMessage(R.string.server_error);
                    errorDialog.setCancelable(true);
                    errorDialog.setPositiveButton(R.string.accept, null);
                    errorDialog.createDialog().show();
                }
            });

        }
    }

    /**
     * Needs the custom-question field for a window token, so it does nothing until the last page
     * has been built.
     */
    private void dismissKeyboard()
    {
        Log.i(TAG, "dismissKeyboard");
        if (mCustomQuestionEditText != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCustomQuestionEditText.getWindowToken(), 0);
        }
    }

    //	Sets an alert indicating too many questions are selected
    public void showOverQuestionLimitDialog() {
        Log.i(TAG, "showOverQuestionLimitDialog");		//	NOI18N
        mAlertDialog.setMessage(getString(R.string.questions_over_limit_message, MAXIMUM_QUESTIONS_PER_TEST));
        mAlertDialog.show();
    }

    //	Sets an alert indicating not enough questions are selected
    public boolean showUnderQuestionLimitDialog() {
        Log.i(TAG, "showUnderQuestionLimitDialog");		//	NOI18N
        boolean tooFew = false;
        if (mWorkingTest.getQuestionCount() < MINIMUM_QUESTIONS_PER_TEST)
        {
            // True here means too few questions are selected and the alert was shown. Callers
            // proceed only on false.
            tooFew = true;
            mAlertDialog.setMessage(getString(R.string.questions_under_limit_message, MINIMUM_QUESTIONS_PER_TEST));
            mAlertDialog.show();
        }
        return tooFew;
    }

    /**
     * Shown when next is pressed with fewer questions than the minimum; each call builds a new
     * dialog whose button only closes it.
     */
    public void showZeroQuestionDialog() {
        Log.i(TAG, "showZeroQuestionDialog");

        CustomDialog errorDialog = new CustomDialog(this);
        errorDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
        errorDialog.setMessage(R.string.zero_question_message);
        errorDialog.setCancelable(true);
        errorDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        errorDialog.createDialog().show();
    }

    /**
     * Shows a blocking progress dialog and asks the server to delete the question by its stored
     * index. It then removes the question from the working test and the model without waiting;
     * deleteUserQuestionCompleted later dismisses the dialog and refreshes. Both get(position)
     * reads come before removeUserQuestionAtIndex, which shifts later positions.
     */
    private void deleteCustomQuestion(int position){
        Log.i(TAG, "deleteCustomQuestion");
        mProgressDialog = new CustomProgressDialog(FBSelectQuestionsActivity.this);
        mProgressDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
        mProgressDialog.setBackgroundResource(R.drawable.dataload);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mQuestionModel.deleteUserQuestions(this,mQuestionModel.getUserQuestions().get(position).getQuestionIndex());
        mWorkingTest.removeUserQuestion(mQuestionModel.getUserQuestions().get(position));
        mQuestionModel.removeUserQuestionAtIndex(position);
    }

    /**
     * Confirms a delete and shows the question with the test subject filled in. The positive
     * button, labelled cancel, only closes; the negative one, labelled ok, deletes.
     */
    private void deleteCustomQuestionDialog(final int position){
        Log.i(TAG, "deleteCustomQuestionDialog");
        CustomDialog dialog = new CustomDialog(this);
        dialog.setOwnerActivity(FBSelectQuestionsActivity.this);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.delete_title);
        String questionFormat = mQuestionModel.getUserQuestions().get(position).getQuestion();
        CharSequence question = StringFormatter.getQuestion(this, mWorkingTest.getQuestionSubject(), questionFormat);
        dialog.setMessage(question);
        dialog.setPositiveButton(R.string.cancel, null);
        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCustomQuestion(position);
            }
        });
        dialog.createDialog().show();
    }

    /**
     * Lists the working test's questions in a dialog with every row checked, so unchecking a row
     * drops that question. Both close and next apply the unchecks. Next then creates the test if
     * enough questions remain, and the reply arrives in testCreated.
     */
    public void showPreviewDialog()
    {
        Log.i(TAG, "showPreviewDialog");
        final ListView questionsListView = new ListView(this);
        questionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        PreviewQuestionsAdapter adapter = new PreviewQuestionsAdapter(this, R.layout.list_item_multiple_choice_custom, android.R.id.text1);
        questionsListView.setAdapter(adapter);
        // getCount already reflects the rows because the adapter fills itself in its constructor.
        for(int i=0; i<questionsListView.getCount(); i++)
        {
            questionsListView.setItemChecked(i, true);
        }

        CustomListDialog dialog = new CustomListDialog(this);
        dialog.setOwnerActivity(FBSelectQuestionsActivity.this);
        dialog.setCancelable(true);
        dialog.setView(questionsListView);
        dialog.setBackgroundResource(R.drawable.preview_dialog_bg);
        dialog.setTitle(R.string.preview_questions_title);
        dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePreviewQuestions(questionsListView);
            }
        });

        dialog.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePreviewQuestions(questionsListView);

                // Rechecks the count after the removals, since the button state was fixed when the
                // dialog opened.
                if (!showUnderQuestionLimitDialog())
                {
                    // Saves the questions and sets a 72-hour test length, then shows a blocking
                    // animation. It builds the Test and sends it with the user serial and the
                    // preview image.
                    mWorkingTest.saveQuestions(getApplicationContext());
                    mWorkingTest.setTestLengthHours(72);

                    mProgressAnimationDialog = new CustomAnimationProgressDialog(FBSelectQuestionsActivity.this);
                    mProgressAnimationDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                    mProgressAnimationDialog.setCanceledOnTouchOutside(false);
                    mProgressAnimationDialog.setCancelable(false);
                    mProgressAnimationDialog.show();

                    Test test = mWorkingTest.createTest();

                    mTestModel.makeNewTest(getUserSrl(),test, mWorkingTest.getPreviewImageBitmap(), FBSelectQuestionsActivity.this);
                }
            }
        });
        // Enables next only when the count lies between the minimum and the maximum as the dialog
        // opens; unchecking rows afterwards does not update it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int currentQuestionCount = mWorkingTest.getQuestionCount();
                boolean enabled = (currentQuestionCount >= MINIMUM_QUESTIONS_PER_TEST && currentQuestionCount <= MAXIMUM_QUESTIONS_PER_TEST);
                ((CustomListDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            }
        });

        dialog.createDialog().show();
    }

    /**
     * Removes every unchecked row from the working test; preview rows were added in working-test
     * order, so row i is question i. The loop runs from the end so a removal only shifts rows
     * already visited: with rows 1 and 2 unchecked out of 0..2, index 2 goes first, then 1,
     * leaving 0. Afterwards the footer and the checks on all pages are refreshed.
     */
    private void deletePreviewQuestions(ListView questionsListView){
        Log.i(TAG, "deletePreviewQuestions");
        SparseBooleanArray checkedIndices = questionsListView.getCheckedItemPositions();
        Log.d(TAG,"checkedIndices:"+checkedIndices.toString());
        for(int i=questionsListView.getCount()-1; i>=0; i--)
        {
            if (!checkedIndices.get(i))
            {
                mWorkingTest.removeQuestionAtIndex(i);
            }
        }
        updateQuestionStatusMessage();
        updateQuestionsChecked();
        updateUserQuestionsChecked();
    }

    /**
     * Clears every footer icon, then selects the first getQuestionCount() of them: with 3
     * questions, icons 0 to 2 are selected. The count must not exceed the ten icons, and the
     * item-click limit keeps additions from this screen within that.
     */
    private void updateQuestionStatusMessage()
    {
        Log.i(TAG, "updateQuestionStatusMessage");
        for (int i=0; i<mFooterButtonList.size(); i++)
        {
            mFooterButtonList.get(i).setSelected(false);
        }
        for(int i=0; i<mWorkingTest.getQuestionCount(); i++)
        {
            mFooterButtonList.get(i).setSelected(true);
        }
    }

    public void updateQuestionsChecked()
    {
        Log.i(TAG, "updateQuestionsChecked");
        // Question pages run from 0 to categories.size()+1 (popular, new, then one per category),
        // which matches how QuestionsAdapter passes page positions to getQuestionsForCategory.
        for( int i=0 ; i<mQuestionModel.getCategories().size()+2 ; i++ )
            updateQuestionsChecked(i);
    }

    /**
     * Sets each row's check from whether the working test holds that question. Does nothing for a
     * page that is not built yet, since instantiateItem calls it when the page is created. Meant
     * for positions below mCustomCategoryIndex, where the cached view is a ListView.
     */
    public void updateQuestionsChecked(int categoryIndex)
    {
        Log.i(TAG, "updateQuestionsChecked(int categoryIndex)");
        Log.d(TAG,"categoryIndex:"+categoryIndex);
        ListView listView = (ListView)mPagerViews.get(categoryIndex);
        if( listView != null )
        {
            SingleQuestionAnswerSet question;
            ArrayList<SingleQuestionAnswerSet> questionList = mQuestionModel.getQuestionsForCategory(categoryIndex);
            for( int j=0 ; j<questionList.size() ; j++ )
            {
                question = questionList.get(j);
                listView.setItemChecked(j, mWorkingTest.containsQuestion(question));
            }
        }
    }

    /**
     * Does the same for the user-question list, matching rows to getUserQuestions() by position;
     * skipped until the last page exists.
     */
    public void updateUserQuestionsChecked()
    {
        Log.i(TAG, "updateUserQuestionsChecked");
        if( mCustomQuestionsListView != null ) {
            UserQuestionAnswerSet question;
            ArrayList<UserQuestionAnswerSet> questions = mQuestionModel.getUserQuestions();
            for( int i=0 ; i<questions.size() ; i++ ) {
                question = mQuestionModel.getUserQuestions().get(i);
                mCustomQuestionsListView.setItemChecked(i, mWorkingTest.containsUserQuestion(question));
            }
        }
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }


    /**
     * Fills one page's list with display text for its questions; reloadData must be called after
     * the setters, as instantiateItem does.
     */
    private class QuestionsAdapter extends ArrayAdapter<CharSequence>
    {
        private int mCategoryIndex;
        private boolean mUserQuestions = false;

        public QuestionsAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        /**
         * Clears and rebuilds the rows with the test subject put into each question. On category
         * pages, a question that is also on page 0 is marked popular except on page 0 itself. A
         * question that is also on page 1 is marked new except on pages 0 and 1. Example: on page
         * 3 a question found in both lists gets both marks, while on page 1 it can only be marked
         * popular.
         */
        public void reloadData()
        {
            Log.i("QuestionsAdapter", "reloadData()");
            String questionSubject = mWorkingTest.getQuestionSubject();
            this.clear();
            if( isUserQuestions() )
            {
                Log.i("QuestionsAdapter", "isUserQuestions");
                List<UserQuestionAnswerSet> userQuestions = mQuestionModel.getUserQuestions();
                for(UserQuestionAnswerSet userQuestionAnswerSet : userQuestions)
                    add(StringFormatter.getQuestion(getContext(), questionSubject, userQuestionAnswerSet.getQuestion()));
            }
            else
            {
                Log.e(TAG, "mCategoryIndex:" + mCategoryIndex);
                List<SingleQuestionAnswerSet> categoryQuestions   = mQuestionModel.getQuestionsForCategory(mCategoryIndex);
                List<SingleQuestionAnswerSet> popularQuestions    = mQuestionModel.getQuestionsForCategory(0);
                List<SingleQuestionAnswerSet> newQuestions = mQuestionModel.getQuestionsForCategory(1);
                for(SingleQuestionAnswerSet questionAnswerSet : categoryQuestions)
                {
                    boolean popular = popularQuestions.contains(questionAnswerSet) && mCategoryIndex > 0;
                    boolean isNew = newQuestions.contains(questionAnswerSet) && mCategoryIndex > 1;
                    add(StringFormatter.getQuestion(getContext(), questionSubject, questionAnswerSet.getQuestion(), popular, isNew));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * User rows use their position, which the long-click delete relies on; category rows use
         * the question's id from the model.
         */
        @Override
        public long getItemId(int position) {
            return mUserQuestions ? position : mQuestionModel.getQuestionsForCategory(mCategoryIndex).get(position).getId();
        }

        public void setCategoryIndex(int categoryIndex) {
            this.mCategoryIndex = categoryIndex;
        }

        public boolean isUserQuestions() {
            return mUserQuestions;
        }

        public void setUserQuestions(boolean userQuestions) {
            this.mUserQuestions = userQuestions;
        }

    }
    /**
     * Takes a snapshot of the working test's questions in index order when it is built. It is
     * never reloaded, so the preview shows the test as it was when the dialog opened.
     */
    private class PreviewQuestionsAdapter extends ArrayAdapter<CharSequence>
    {
        public PreviewQuestionsAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

            Log.i("PreviewQuestionsAdapter", "PreviewQuestionsAdapter");
            String questionSubject = mWorkingTest.getQuestionSubject();
            for( int i=0 ; i<mWorkingTest.getQuestionCount() ; i++ )
                add(StringFormatter.getQuestion(context, questionSubject, mWorkingTest.getQuestionFormat(i)));
        }
    }

    @Override
    public void testCreated(boolean successful, String generalLink, TestHeader testHeader, final String useCoin)
    {
        if (mProgressAnimationDialog != null)
        {
            mProgressAnimationDialog.dismiss();
        }

        if( successful )
        {
            SetUserCoin(useCoin);
            int testCount = mTestModel.getStoredTests().size();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (testCount <= 1)
            {
                preferences.getBoolean("testsCreated", false);
            }
            // Records in the default preferences that at least one test has been made.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("testsCreated", true);
            editor.commit();

            String questionSubject = mWorkingTest.getQuestionSubject();
            // getQuestionFormat(0) needs at least one question. The preview dialog only proceeds
            // with one or more. The subject takes the place of its %s, as on the result cards.
            String firstQuestion = mWorkingTest.getQuestionFormat(0).replace("%s", questionSubject);
            Log.e(TAG, "getLanguageType():" + getLanguageType());

            // Only "zh" and "zh_CN" choose the CN screen; any other stored value, or none, chooses
            // the other one.
            if(locale_code_zh.equals(getLanguageType()) || locale_code_zh_CN.equals(getLanguageType())){
                Intent intent = new Intent(this, FBSelectFriendsActivity_CN.class);
                intent.putExtra("subjectName", questionSubject);
                intent.putExtra("testUrl", generalLink);
                intent.putExtra("firstQuestion", firstQuestion);
                intent.putExtra("test_id", testHeader.getId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }else{
                Intent intent = new Intent(this, FBSelectFriendsActivity.class);
                intent.putExtra("subjectName", questionSubject);
                intent.putExtra("testUrl", generalLink);
                intent.putExtra("firstQuestion", firstQuestion);
                intent.putExtra("test_id", testHeader.getId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetUserCoin(useCoin);
                    CustomDialog errorDialog = new CustomDialog(FBSelectQuestionsActivity.this);
                    errorDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                    errorDialog.setMessage(R.string.server_error);
                    errorDialog.setCancelable(true);
                    errorDialog.setPositiveButton(R.string.accept, null);
                    errorDialog.createDialog().show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        mFooterButtonList.indexOf(v);

    }

    /**
     * Shows a blocking progress dialog on the UI thread and sends the new question with the user
     * serial; the reply comes back to userQuestionCreated, which dismisses the dialog.
     */
    private void makeNewUserQuestion(final String questionText, final String[] answerArray ){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new CustomProgressDialog(FBSelectQuestionsActivity.this);
                mProgressDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                mProgressDialog.setMessage(getString(R.string.creating_test));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });

        mTestModel.makeNewUserQuestion(questionText,answerArray,this,getUserSrl());
    }
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        Intent mainMenuIntent = new Intent(this, FBCategoriesActivity.class);
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainMenuIntent);
        overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reads the stored density and falls back to DENSITY_XHIGH when none is saved.
     */
    private int getDPI(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env",MODE_PRIVATE);
        }
        return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
    }

    /**
     * User serial sent with create requests; falls back to an empty string when none is stored.
     */
    private String getUserSrl(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env",MODE_PRIVATE);
        }
        return sprefs.getString("user_srl", "");
    }

    private String getUserCoin(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env",MODE_PRIVATE);
        }
        return sprefs.getString("user_coin", "");
    }
    /**
     * Language code checked in testCreated; falls back to an empty string when none is stored.
     */
    private String getLanguageType(){
        if(sprefs == null){
            sprefs = getApplicationContext().getSharedPreferences("key_env",MODE_PRIVATE);
        }
        return sprefs.getString("language_type", "");
    }
    /**
     * Writes the coin value returned by the server; commit writes synchronously.
     */
    private void SetUserCoin(final String userCoin){
        Log.i(TAG, "SetUserCoin");
        if (sprefs == null) {
            sprefs = getApplicationContext().getSharedPreferences("key_env", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sprefs.edit();
        editor.putString("user_coin", userCoin);
        editor.commit();
    }
    /**
     * Checks the active network. When nothing is connected or connecting, it shows a dialog whose
     * button finishes the activity and returns false.
     */
    public boolean isOnline(){
        boolean isConnected = true;
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            CustomDialog updateDialog = new CustomDialog(FBSelectQuestionsActivity.this);
            updateDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
            updateDialog.setTitle(getString(R.string.app_name));
            updateDialog.setMessage(getString(R.string.server_error));
            updateDialog.setCancelable(true);
            updateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FBSelectQuestionsActivity.this.finish();
                }
            });
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
            isConnected = false;
        }
        return isConnected;
    }

    @Override
    public void deleteUserQuestionCompleted(final boolean successful){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                if(successful){
                    mCustomQuestionAdapter.reloadData();
                    updateQuestionStatusMessage();
                    updateUserQuestionsChecked();
                }else{
                    CustomDialog errorDialog = new CustomDialog(FBSelectQuestionsActivity.this);
                    errorDialog.setOwnerActivity(FBSelectQuestionsActivity.this);
                    errorDialog.setMessage(R.string.server_error);
                    errorDialog.setCancelable(true);
                    errorDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FBSelectQuestionsActivity.this.finish();
                        }
                    });
                    errorDialog.createDialog().show();
                }
            }
        });
    }

}
