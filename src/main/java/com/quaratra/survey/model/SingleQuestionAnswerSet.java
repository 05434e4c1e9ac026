/*
 * Holds one question's id, text and answer list. The constructor rejects a null question or a null
 * answer list. The getter hands out the same list object it stored, so changes made through it
 * show in this set.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;

/**
 *	Represents a particular question with a specified number of answers.
 */
public class SingleQuestionAnswerSet {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "SingleQuestionAnswerSet";
	
	/**
	 * Not private, so other classes in this package can read or reassign the id directly.
	 */
	long mId;
	private String mQuestion;
	private ArrayList<String> mAnswers;
	
	public SingleQuestionAnswerSet(long id, String question, ArrayList<String> answers) {
        
        if (question == null || answers == null) {
            throw new IllegalArgumentException();
        }
        
		mId = id;
		mQuestion = question;
		mAnswers = answers;
	}
	
	public long getId() {
		return mId;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public ArrayList<String> getAnswers() {
		return mAnswers;
	}

}
