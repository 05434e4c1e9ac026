/*
 * Holds what one sitting of a test needs: a subject, its fixed and user questions, a start time
 * and a length in hours. Only the subject and the two question lists are required. The lists are
 * kept by reference and returned as they are.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;
import java.util.Date;

/**
 *	Represents the actual test object which the user will see when they choose to take a test
 */
public class Test {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "Test";
	
	private String mQuestionSubject;
	private ArrayList<SingleQuestionAnswerSet> mQuestions;
	
    private ArrayList<UserQuestionAnswerSet> mUserQuestions;
    
    private Date mStartTime;
    private int mHourLength;
    
    public Test(String questionSubject, ArrayList<SingleQuestionAnswerSet> questions,
			ArrayList<UserQuestionAnswerSet> userQuestions, Date startTime, int hourLength) {
		
        // A null start time passes this check, so getStartTime can return null. The message lists
        // each argument and prints NULL for any missing one.
        if (questionSubject == null || questions == null || userQuestions == null) {
            String exceptionMessage = new StringBuilder()
            		.append("questionSubject: ")
            		.append(questionSubject == null ? "NULL" : questionSubject)
            		.append("    questions: ")
            		.append(questions != null ? questions.toString() : "NULL")
            		.append("    userQuestions: ")
            		.append(userQuestions != null ? userQuestions.toString() : "NULL")
            		.toString();
            throw new IllegalArgumentException(exceptionMessage);
        }
		mQuestionSubject = questionSubject;
		mQuestions = questions;
		mUserQuestions = userQuestions;
		
		mStartTime = startTime;
		mHourLength = hourLength;
	}

	public String getQuestionSubject() {
		return mQuestionSubject;
	}

	public ArrayList<SingleQuestionAnswerSet> getQuestions() {
		return mQuestions;
	}
	
	public ArrayList<UserQuestionAnswerSet> getUserQuestions() {
		return mUserQuestions;
	}
	
	public Date getStartTime() {
		return mStartTime;
	}
	
	public int getHourLength() {
		return mHourLength;
	}
	
	/**
	 * Package-private, so only code in this package can change the length after construction. No
	 * range is enforced.
	 */
	void setHourLength(int newLength) {
		mHourLength = newLength;
	}
	
}
