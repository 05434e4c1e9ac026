/*
 * Holds one question text, optionally with its answer choices and an index string. The
 * constructors differ in which of these they require, and any field a constructor leaves unset
 * stays null.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;

public class UserQuestionAnswerSet {
    
	private static final String TAG = "UserQuestionAnswerSet";
    
	private static final boolean DEBUG = false;
    
	private String mQuestion;
	private String mQuestionIndex;
	private ArrayList<String> mAnswers;

	public UserQuestionAnswerSet(String question, ArrayList<String> choices) {
	    
	    if (question == null || choices == null) {
	        throw new IllegalArgumentException();
	    }
	    
		mQuestion = question;
		mAnswers = choices;
	}
	
	/**
	 * Unlike the constructor below, this one does not check the index, so it may be null.
	 */
	public UserQuestionAnswerSet(String question, ArrayList<String> choices, String qindex) {
		//choices = favorite type
	    if (question == null || choices == null) {
	        throw new IllegalArgumentException();
	    }
	    
	    mQuestionIndex = qindex;
		mQuestion = question;
		mAnswers = choices;
	}
	
	/**
	 * This constructor leaves the answers null, so getAnswers returns null for sets built this
	 * way.
	 */
	public UserQuestionAnswerSet(String question, String qindex) {
	    if (question == null || qindex == null) {
	        throw new IllegalArgumentException();
	    }
	    
	    mQuestionIndex = qindex;
		mQuestion = question;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public ArrayList<String> getAnswers() {
		return mAnswers;
	}
	
	public String getQuestionIndex() {
		return mQuestionIndex;
	}
}
