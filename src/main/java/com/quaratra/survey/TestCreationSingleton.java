/*
 * Holds the survey being composed in one process-wide instance: its subject, length in hours,
 * server questions, user questions, selected IDs, preview bitmap and a coin string. Callers get
 * the instance from getCurrentTest, edit it, and call createTest to build a Test;
 * discardCurrentTest resets the instance rather than dropping it. Server questions and user
 * questions share one index space, where positions below the server list's size address that list
 * and the remaining positions address the user list. saveTest and loadTest keep the subject, the
 * question codes and a preview flag in the "workingTest" preferences and the image in the cache
 * directory, and each load step is skipped when memory already holds data.
 */
package com.quaratra.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.SingleQuestionAnswerSet;
import com.quaratra.survey.model.Test;
import com.quaratra.survey.model.UserQuestionAnswerSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/*
 * TestCreationSingleton : 사용자가 설문을 작성하는 동안 설정 정보를 보관하는
 * 일시적인 저장소 역할을 한다.
 */

public class TestCreationSingleton
{
	private static final boolean DEBUG = true;
	
	private static final String TAG = "TestCreationSingleton";
	private static final String SHARED_PREFERENCES_NAME = "workingTest";
	/**
	 * Saved codes are "Q:" plus a server question id, or "UQ:" plus an index into QuestionModel's
	 * user question list, joined by ";". For example, "Q:12;Q:7;UQ:0" means two server questions
	 * followed by the first user question.
	 */
	private static final String QUESTION_FORMAT = "Q:%d";
	private static final String USER_QUESTION_FORMAT = "UQ:%d";
	private static final String QUESTION_DIVIDER = ":";
	private static final String QUESTION_DELIMITER = ";";

	private static final String QUESTION_KEY = "Q";
	private static final String USER_QUESTION_KEY = "UQ";
	private static final String QUESTION_CODES_KEY = "questions";
	private static final String QUESTION_SUBJECT_KEY = "questionSubject";
	private static final String PREVIEW_IMAGE_KEY = "previewImage";
	private static final String TEST_PREVIEW_IMAGE_FILENAME = "testPreviewImage.png";

	private static TestCreationSingleton sWorkingTest = null;

	/**
	 * The default survey length is 24 hours; reset restores it.
	 */
	private static final int defaultTestLengthHours = 24; // 디폴트 설문시간

	private String mQuestionSubject;
	private int mTestLengthHours = defaultTestLengthHours;
	private ArrayList<SingleQuestionAnswerSet> mSingleQuestionAnswerSetOfArrayList;
	private ArrayList<UserQuestionAnswerSet> mUserQuestionAnswerSetOfArrayList;
	/**
	 * These are plain strings, added and removed by value through addSelectedUserQuestion and
	 * removeSelectedUserQuestion.
	 */
	private ArrayList<String> mUserQuestionAnswerSelectedId;

	private Bitmap mPreviewImageBitmap;
	
	private String mUserCoin;
	
	private TestCreationSingleton()
	{
		Log.i(TAG, "-TestCreationSingleton");
		
		mSingleQuestionAnswerSetOfArrayList = new ArrayList<SingleQuestionAnswerSet>();
		mUserQuestionAnswerSetOfArrayList = new ArrayList<UserQuestionAnswerSet>();
		mUserQuestionAnswerSelectedId = new ArrayList<String>();
	}
	
	/**
	 * It throws IllegalArgumentException until a non-null coin has been set.
	 */
	public String getUserCoin()
	{
		if ( mUserCoin == null )
			throw new IllegalArgumentException();
				
		return mUserCoin;
	}
	
	public void setUserCoin( String coin)
	{
		mUserCoin = coin;
	}
	

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static TestCreationSingleton getCurrentTest()
	{
		Log.i(TAG, "-getCurrentTest");
		if (sWorkingTest == null)
			sWorkingTest = new TestCreationSingleton();

		return sWorkingTest;
	}

	/**
	 * It does nothing if getCurrentTest was never called; otherwise the same instance stays in
	 * use, emptied by reset.
	 */
	public static void discardCurrentTest()
	{
		if (sWorkingTest != null)
		{
			sWorkingTest.reset();
		}
	}

	/**
	 * The two question lists are cleared in place, so the list objects themselves stay the same.
	 */
	private void reset()
	{
		mQuestionSubject = null;
		mTestLengthHours = defaultTestLengthHours;
		mSingleQuestionAnswerSetOfArrayList.clear();
		mUserQuestionAnswerSetOfArrayList.clear();
		mPreviewImageBitmap = null;
	}

	/**
	 * The creation date is the current time, and the lists passed in are this instance's own
	 * fields.
	 */
	public Test createTest()
	{
		return new Test(mQuestionSubject, mSingleQuestionAnswerSetOfArrayList,
				 mUserQuestionAnswerSetOfArrayList, new Date(),
				mTestLengthHours);
	}

	/**
	 * Lookup and removal by object rely on the equals method of the question classes.
	 */
	public boolean containsQuestion(SingleQuestionAnswerSet question)
	{
		return mSingleQuestionAnswerSetOfArrayList.contains(question);
	}
	
	public boolean addQuestion(SingleQuestionAnswerSet question)
	{
		return mSingleQuestionAnswerSetOfArrayList.add(question);
	}

	public boolean removeQuestion(SingleQuestionAnswerSet question)
	{
		return mSingleQuestionAnswerSetOfArrayList.remove(question);
	}
	
	public boolean containsUserQuestion(UserQuestionAnswerSet userQuestion)
	{
		return mUserQuestionAnswerSetOfArrayList.contains(userQuestion);
	}	

	public boolean addUserQuestion(UserQuestionAnswerSet userQuestion)
	{
		return mUserQuestionAnswerSetOfArrayList.add(userQuestion);
	}
	
	public boolean removeUserQuestion(UserQuestionAnswerSet userQuestion)
	{
		return mUserQuestionAnswerSetOfArrayList.remove(userQuestion);
	}
	
	public boolean addSelectedUserQuestion(String userQuestion)
	{
		return mUserQuestionAnswerSelectedId.add(userQuestion);
	}
	
	public boolean removeSelectedUserQuestion(String userQuestion)
	{
		return mUserQuestionAnswerSelectedId.remove(userQuestion);
	}

	/**
	 * Example: with 3 server questions and 2 user questions, index 1 removes server question 1,
	 * and index 4 removes user question 4 - 3 = 1. An index past the end makes ArrayList throw
	 * IndexOutOfBoundsException. The result is false only when the removed element was null.
	 */
	public boolean removeQuestionAtIndex(int questionIndex)
	{
		if(DEBUG)
		{
			Log.d(TAG, "questionIndex:"+questionIndex);	
		}
		
		boolean value = true;
		
		int numServerQuestions = mSingleQuestionAnswerSetOfArrayList.size();
		
		if(DEBUG)
		{
			Log.d(TAG, "numServerQuestions:"+numServerQuestions);	
		}
		
		if ( questionIndex < numServerQuestions )
		{
			if ( mSingleQuestionAnswerSetOfArrayList.remove( questionIndex ) == null )
				value = false;
		}
		else
		{
			if ( mUserQuestionAnswerSetOfArrayList.remove( questionIndex - numServerQuestions ) == null)
				value = false;
		}
			
		return value;
	}

	public void removeAllQuestions()
	{
		mSingleQuestionAnswerSetOfArrayList.clear();
		mUserQuestionAnswerSetOfArrayList.clear();
	}

	public String getQuestionSubject()
	{
		return mQuestionSubject;
	}

	public void setQuestionSubject(String questionSubject)
	{
		mQuestionSubject = questionSubject;
	}

	public int getTestLengthHours()
	{
		return mTestLengthHours;
	}

	public void setTestLengthHours(int testLengthHours)
	{
		mTestLengthHours = testLengthHours;
	}

	public Bitmap getPreviewImageBitmap()
	{
		return mPreviewImageBitmap;
	}

	public void setPreviewImageBitmap(Bitmap previewImageBitmap)
	{
		if(DEBUG)
		{
			if(previewImageBitmap == null)	Log.d(TAG, "setPreviewImageBitmap: null");
			else							Log.d(TAG, "setPreviewImageBitmap: not null");
		}
		mPreviewImageBitmap = previewImageBitmap;
	}		

	public int getQuestionCount()
	{
		return mSingleQuestionAnswerSetOfArrayList.size() + mUserQuestionAnswerSetOfArrayList.size();
	}

	/**
	 * It uses the same index split as removeQuestionAtIndex and returns the question text of the
	 * chosen item.
	 */
	public String getQuestionFormat(int questionIndex)
	{
		String questionFormat = null;
		int serverQuestionCount = mSingleQuestionAnswerSetOfArrayList.size();
		
		if ( questionIndex < serverQuestionCount )
			questionFormat = mSingleQuestionAnswerSetOfArrayList.get( questionIndex ).getQuestion();
		else
			questionFormat = mUserQuestionAnswerSetOfArrayList.get( questionIndex - serverQuestionCount ).getQuestion();

		return questionFormat;
	}

	public Object getQuestionObjectAtPosition(int position)
	{
		Object question = null;
		int serverQuestionCount = mSingleQuestionAnswerSetOfArrayList.size();
		
		if ( position < serverQuestionCount )
			question = mSingleQuestionAnswerSetOfArrayList.get( position);
		else
			question = mUserQuestionAnswerSetOfArrayList.get( position - serverQuestionCount );
		
		return question;
	}
	
	
	public void saveQuestionSubject(Context context)
	{
		SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		editor.putString(QUESTION_SUBJECT_KEY, mQuestionSubject);
		editor.commit();
	}

	/**
	 * A subject already in memory is kept; if nothing was ever saved, it loads "name".
	 */
	public void loadQuestionSubject(Context context)
	{
		if (mQuestionSubject == null)
		{
			SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			mQuestionSubject = spref.getString(QUESTION_SUBJECT_KEY, "name");
		}
	}

	/**
	 * Server questions are written before user questions, so loading rebuilds both lists in their
	 * original order. A delimiter is added only when a code has already been written, so the
	 * string never starts with ";".
	 */
	public void saveQuestions(Context context)
	{
		QuestionModel questionModel =
				QuestionModel.getSharedInstance( context );
		ArrayList<UserQuestionAnswerSet> userQuestions = questionModel
				.getUserQuestions();

		String questionCodes = "";
		for (SingleQuestionAnswerSet question : mSingleQuestionAnswerSetOfArrayList)
		{
			if (questionCodes.length() > 0)
			{
				questionCodes += QUESTION_DELIMITER;
			}

			questionCodes += String.format( QUESTION_FORMAT, question.getId() );
		}
		
		for (UserQuestionAnswerSet question : mUserQuestionAnswerSetOfArrayList)
		{
			if (questionCodes.length() > 0)
			{
				questionCodes += QUESTION_DELIMITER;
			}

			// indexOf returns -1 when QuestionModel no longer holds this question; loadQuestions
			// then skips that code.
			questionCodes += String.format( USER_QUESTION_FORMAT, userQuestions.indexOf( question ) );
		}		

		SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		editor.putString(QUESTION_CODES_KEY, questionCodes);
		editor.commit();
	}

	public void loadQuestions(Context context)
	{
		// Loading happens only into an empty test, so questions that are already in memory are
		// never duplicated or overwritten.
		if (getQuestionCount() <= 0)
		{
			QuestionModel questionModel =
					QuestionModel.getSharedInstance( context );
			SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			String questionCodeString = spref.getString(QUESTION_CODES_KEY, null);

			if (questionCodeString != null)
			{
				String[] questionCodes = questionCodeString.split(QUESTION_DELIMITER);

				for (String questionCode : questionCodes)
				{
					String[] codeParts = questionCode.split(QUESTION_DIVIDER);

					// A code without a ":" ends the whole load, but questions added from earlier
					// codes stay. A non-numeric id instead throws NumberFormatException from the
					// parse below.
					if (codeParts.length < 2)
						return; // something went wrong

					String questionType = codeParts[0];
					String questionIdString = codeParts[1];

					if (questionType.equals( QUESTION_KEY ))
					{
						// Ids that QuestionModel no longer knows return null and are skipped.
						long id = Long.parseLong( questionIdString );
						SingleQuestionAnswerSet question =
								questionModel.getQuestionForId( id );

						if (question != null)
						{
							addQuestion( question );
						}
					} else if (questionType.equals( USER_QUESTION_KEY ))
					{
						// An index out of range, such as -1 saved for a missing question, loads
						// nothing, as a missing question does.
						int id = Integer.parseInt( questionIdString );
						UserQuestionAnswerSet question = id < 0 || id >= questionModel.getUserQuestions().size() ? null :
								questionModel.getUserQuestions().get( id );

						if (question != null)
						{
							addUserQuestion( question );
						}						
					}
				}
			}
		}
	}

	public void savePreviewImage(Context context)
	{
		// A flag in shared preferences tells whether a preview image exists;
		// the image itself is kept as a PNG file in the cache directory
		SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();

		// The flag records only whether a bitmap is held at the time of the call, and
		// loadPreviewImage uses it to decide whether to read the file.
		editor.putBoolean(PREVIEW_IMAGE_KEY, mPreviewImageBitmap != null);
		editor.commit();

		File imageFile = new File(context.getCacheDir(), TEST_PREVIEW_IMAGE_FILENAME);

		if (mPreviewImageBitmap != null)
		{
			try
			{
				BufferedOutputStream imgOut = new BufferedOutputStream(new FileOutputStream(
						imageFile));
				// Android ignores the quality argument for PNG, which is lossless.
				mPreviewImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, imgOut);

				imgOut.flush();
				imgOut.close();

				Log.d(TAG, "savePreviewImage");
			} catch (IOException e)
			{
				// failed to save image, do nothing
			}
		}
	}

	public void loadPreviewImage(Context context)
	{
		if (mPreviewImageBitmap == null)
		{
			SharedPreferences spref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
					Context.MODE_PRIVATE);

			// If the flag was never written, it counts as false and no file is read.
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
			// so the bitmap may stay null even when the flag is true.
			if (!spref.getBoolean(PREVIEW_IMAGE_KEY, false))
			{
				mPreviewImageBitmap = null;
			} else
			{
				// load image from file
				File imageFile = new File(context.getCacheDir(), TEST_PREVIEW_IMAGE_FILENAME);
				mPreviewImageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
		}
	}

	/**
	 * loadTest calls its steps in the same order, and each load step runs only where memory is
	 * still empty.
	 */
	public void saveTest(Context context)
	{
		saveQuestionSubject(context);
		saveQuestions(context);
		savePreviewImage(context);
	}

	public void loadTest(Context context)
	{
		loadQuestionSubject(context);
		loadQuestions(context);
		loadPreviewImage(context);
	}
}
