/*
 * Keeps one shared, lazily built store of survey questions, user-written questions and Facebook
 * user and friends data. The first initializeQuestionModel or getSharedInstance call stores the
 * application context and its files and cache directories in static fields, then builds the
 * instance, whose constructor loads the last update time and saved questions through
 * QuestionModelIo. Server and cache work is handed to Runnable actions, each started on a new
 * thread, which report through the nested callback interfaces. User question changes are written
 * back through QuestionModelIo, which reads the same static directories.
 */
package com.quaratra.survey.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class QuestionModel {
	private static final boolean DEBUG = false;
	private static final String TAG = "QuestionModel";
	
	public interface UpdateQuestionCallback {
		public void updateCompleted(boolean didUpdate);
	}
	public interface UpdateUserQuestionCallback {
		public void updateUserQuestionCompleted(boolean didUPdate);
	}
	public interface DeleteUserQuestionCallback {
		public void deleteUserQuestionCompleted(boolean didUPdate);
	}
	public interface facebookUnregisterUserDataCallback {
		public void facebookUnregisterUserDataCreated(boolean didUPdate);
	}
	/**
	 * Set once in initializeQuestionModel and used by QuestionModelIo to place its files, so they
	 * must be set before any read or save.
	 */
	static Context pApp;
	static File pFilesDir;
	static File pCacheDir;
	private static QuestionModel pSingleton;

	
	private QuestionAnswerSet mQuestionsAnswerSet;
	private FacebookUserModel mFacebookUserModel;
	private ArrayList<FacebookFriendsModel> mFacebookFriendsModel;
	
	/**
	 * Static and independent of the singleton; both the id and token must be non-null, and this
	 * returns as soon as the thread is started.
	 */
	public static void makeUnregisterFacebook(facebookUnregisterUserDataCallback _callback, String _facebookId,String _accessToken)
	{
	    if (_facebookId==null || _accessToken==null ) {
	        throw(new IllegalArgumentException());
	    }
	    Thread createUnregisterFacebookDataThread = new Thread(new ServerCreateUnregisterFacebook(_callback,_facebookId,_accessToken));
	    createUnregisterFacebookDataThread.start();
	}

	public void deleteUserQuestions(DeleteUserQuestionCallback _callback, String _id)
	{
	   Runnable action = new ServerDeleteUserQuestionAction(_callback,_id);
	    Thread updateThread = new Thread(action);
	    updateThread.start();
	 }
	public void updateUserQuestions(UpdateUserQuestionCallback _callback, String _srl)
	{
	    Runnable action = new ServerGetUserQuestionAction(mQuestionsAnswerSet, _callback,_srl);

	    Thread updateThread = new Thread(action);
	    updateThread.start();


	}
	
	/**
	 * The answer set is created first because both reads fill it in place.
	 */
	private QuestionModel() {
		mQuestionsAnswerSet = new QuestionAnswerSet();
		
		readLastUpdateTime();
		readAllQuestions();
		mFacebookFriendsModel = new ArrayList<FacebookFriendsModel>();
		mFacebookUserModel = new FacebookUserModel();
		
	}
	
	public FacebookUserModel getFacebookUserModel() {
		return mFacebookUserModel;
	}

	public void setFacebookUserModel(FacebookUserModel facebookUserModel) {
		mFacebookUserModel = facebookUserModel;
	}

	public ArrayList<FacebookFriendsModel> getFacebookFriendsModel() {
		return mFacebookFriendsModel;
	}

	public void setFacebookFriendsModel(ArrayList<FacebookFriendsModel> facebookFriendsModel) {
		mFacebookFriendsModel = facebookFriendsModel;	
	}
	
	
	public static void initializeQuestionModel(Context _context) {
		if (_context == null) {
			throw(new IllegalArgumentException());
		}
		// Only the first call does anything; later calls, even with another context, keep the
		// first directories. The directories are assigned before the constructor runs because its
		// disk reads use them.
		if (pSingleton == null) {
			pApp = _context.getApplicationContext();
			pFilesDir = _context.getFilesDir();
			pCacheDir = _context.getCacheDir();
			pSingleton = new QuestionModel();
		}
	}

	/**
	 * The context is used only while no instance exists; afterwards any context, even null,
	 * returns the same instance.
	 */
	public static QuestionModel getSharedInstance(Context _context) {
		if (pSingleton == null) {
			initializeQuestionModel(_context);
		}
		return (pSingleton);
	}
	
	public void updateQuestions(boolean _forceUpdate, UpdateQuestionCallback _callback) {
		Runnable action;
		if (_forceUpdate || mQuestionsAnswerSet.getLastUpdateTime() == null) {
			action = new ServerGetQuestionAction(mQuestionsAnswerSet, _callback);
		}
		else {	// check if we have updated in the last 20 hours
			Date now = new Date();
			// Elapsed milliseconds since the last update are compared with the timeout; an age
			// exactly equal to it already counts as stale and fetches again.
			if (now.getTime() - mQuestionsAnswerSet.getLastUpdateTime().getTime() >= ServerConfiguration.QUESTION_CACHE_TIMEOUT) {
				action = new ServerGetQuestionAction(mQuestionsAnswerSet, _callback);
			}
			else {	// don't need to update
				action = new CachedGetQuestionAction(_callback);
			}
				
		}
		Thread updateThread = new Thread(action);
		updateThread.start();
	}
	
	public ArrayList<String> getCategories() {
		return(mQuestionsAnswerSet.getCategories());
	}
	
	public ArrayList<SingleQuestionAnswerSet> getQuestionsForCategory(int _categoryIndex) {
		// Index 0 is the popular list, 1 the new list, and from 2 on the categories shifted by
		// two, so with 3 categories valid indexes run 0 to 4 and index 4 reads category 2.
		if (_categoryIndex < 0 || _categoryIndex > getCategories().size() + 1) {
			throw(new IllegalArgumentException());
		}
		if (_categoryIndex == 0) {
			return(mQuestionsAnswerSet.getPopularQuestions());
		}
		else if (_categoryIndex == 1){
			return(mQuestionsAnswerSet.getNewQuestions());
		}
		else {
			return(mQuestionsAnswerSet.getQuestionsForCategory(_categoryIndex - 2));
		}
	}
	
	public ArrayList<SingleQuestionAnswerSet> getModelNewQuestions() {
		if (mQuestionsAnswerSet == null) {
			throw(new IllegalArgumentException());
		}
        return(mQuestionsAnswerSet.getNewQuestions());
	}
	public ArrayList<UserQuestionAnswerSet> getUserQuestions() {
		return(mQuestionsAnswerSet.getUserQuestions());
	}
	
	public void addUserQuestion(UserQuestionAnswerSet _question) {
		if (_question == null) {
			throw(new IllegalArgumentException());
		}
		// New questions go to the front, then the whole user question list is rewritten to its
		// file.
		mQuestionsAnswerSet.getUserQuestions().add(0, _question);
		saveUserQuestions();
	}
	
	public void removeUserQuestion(UserQuestionAnswerSet _question) {
		if (_question == null) {
			throw(new IllegalArgumentException());
		}
		mQuestionsAnswerSet.getUserQuestions().remove(_question);
	}
	
	public void removeUserQuestionAtIndex(int _index) {
		if (_index < 0 || _index >= getUserQuestions().size()) {
			throw(new IllegalArgumentException());
		}
		mQuestionsAnswerSet.getUserQuestions().remove(_index);
		saveUserQuestions();
	}
	
	public SingleQuestionAnswerSet getQuestionForId(long _id) {
		return(mQuestionsAnswerSet.getQuestionForId(_id));
	}
	
	private void readLastUpdateTime() {
		mQuestionsAnswerSet.setLastUpdateTime(QuestionModelIo.readLastUpdateTime());
	}
	
	private void readAllQuestions() {
		QuestionModelIo.readAllQuestions(mQuestionsAnswerSet);

	}
	
	/**
	 * saveLastUpdateTime throws IllegalArgumentException when no update time is set, which would
	 * also skip saving the questions, so a time must be stamped first.
	 */
	void saveQuestionsToDisk() {
		saveLastUpdateTime();
		saveQuestions();
	}
	
	private void saveLastUpdateTime() {
		QuestionModelIo.saveLastUpdateTime(mQuestionsAnswerSet.getLastUpdateTime());
	}
	
	private void saveQuestions() {
		QuestionModelIo.saveQuestions(mQuestionsAnswerSet);
	}
	
	private void saveUserQuestions() {
		QuestionModelIo.saveUserQuestions(mQuestionsAnswerSet);
	}
}
