package com.quaratra.survey.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the question set to and from the JSON strings kept in the cache and files directories.
 */
class QuestionModelDiskSerialization {
	private static final boolean DEBUG = false;
	private static final String TAG = "QuestionModelDiskSerialization";
	
	private static final String questionRevisionKey = "question_revision";
	private static final String popularIdsKey = "popular_ids";
	private static final String categoriesKey = "categories";
	private static final String categoryNameKey = "name";
	private static final String categoryQuestionsKey = "questions";
	private static final String questionIdKey = "id";
	private static final String questionTextKey = "text";
	private static final String questionAnswersKey = "answers";
	private static final String userQuestionsKey = "user_questions";


	
	/**
	 * Returns an empty string when building the top level fails; a category that fails is left out
	 * and the rest are still written.
	 */
	public static String questionsStringFromSet(QuestionAnswerSet _questions) {
		if (_questions == null) {
			throw(new IllegalArgumentException());
		}
		
		String result = "";
		
		try {
			JSONObject topLevelJson = new JSONObject();
			
			// The revision is written first; setFromStrings needs it and drops the whole question
			// string when it is missing.
			topLevelJson.put(questionRevisionKey, _questions.getQuestionRevision());
			
			ArrayList<SingleQuestionAnswerSet> popularQuestions = _questions.getPopularQuestions();
			JSONArray popularIdsJson = new JSONArray();
			for (int i = 0; i < popularQuestions.size(); i++) {
				// Only the ids of popular questions are stored; on reading they are matched back
				// to questions in the categories.
				popularIdsJson.put(popularQuestions.get(i).getId());
			}
			topLevelJson.put(popularIdsKey, popularIdsJson);
			
			JSONArray categoriesJson = new JSONArray();
			
			//for each category, get the json obj and add it to the categoriesJson array
			List<String> categories = _questions.getCategories();
			// Categories are written in index order, because reading gives each one its array
			// position as its index.
			for (int i = 0; i < categories.size(); i++) {
				try {
					JSONObject categoryJson = objectForCategory(categories.get(i), _questions.getQuestionsForCategory(i));
					categoriesJson.put(categoryJson);
				}
				catch (JSONException e) {
					// if we can't construct a category, just leave it
				}
			}
			topLevelJson.put(categoriesKey, categoriesJson);
			
			result = topLevelJson.toString();
		}
		catch (JSONException e) {
			// something bad happened
		}
		
		return(result);
	}
	
	private static JSONObject objectForCategory(String _name, ArrayList<SingleQuestionAnswerSet> _questions) throws JSONException {
		if (_name == null || _questions == null) {
			throw(new IllegalArgumentException());
		}
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(categoryNameKey, _name);
		
		JSONArray categoryQuestionsJson = new JSONArray();
		
		for (int i = 0; i < _questions.size(); i++) {
			try {
				SingleQuestionAnswerSet s = _questions.get(i);
				JSONObject questionAnswerJson = objectForQuestionAnswerSet(s);
				categoryQuestionsJson.put(questionAnswerJson);
			}
			catch (JSONException e) {
				// if we couldn't decode one, just continue...other questions might by okay though
			}
		}
		jsonObject.put(categoryQuestionsKey, categoryQuestionsJson);
		
		return(jsonObject);
	}
	
	/**
	 * Writes id, text and answers, the same fields questionAnswerSetFromJSONObject reads back.
	 */
	static JSONObject objectForQuestionAnswerSet(SingleQuestionAnswerSet _s) throws JSONException {
		if (_s == null) {
			throw(new IllegalArgumentException());
		}
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(questionIdKey, _s.getId());
		jsonObject.put(questionTextKey, _s.getQuestion());
		
		JSONArray answersJson = new JSONArray();
		List<String> answers = _s.getAnswers();
		for (int i = 0; i < answers.size(); i++) {
			answersJson.put(answers.get(i));
		}
		jsonObject.put(questionAnswersKey, answersJson);
		
		
		return(jsonObject);
	}
	
	public static String userQuestionsStringFromSet(QuestionAnswerSet _questions) {
		if (_questions == null) {
			throw(new IllegalArgumentException());
		}
		
		String result = "";
		
		try {
			JSONObject topLevelJson = new JSONObject();
			JSONArray userQuestionsJson = arrayForUserQuestions(_questions.getUserQuestions());
			topLevelJson.put(userQuestionsKey, userQuestionsJson);
			
			result = topLevelJson.toString();
			Log.d(TAG,"topLevelJson.toString()"+topLevelJson.toString());

		}
		catch (JSONException e) {
			// something bad happened
		}
		
		return(result);
	}
	
	private static JSONArray arrayForUserQuestions(List<UserQuestionAnswerSet> _questions) {
		if (_questions == null) {
			throw(new IllegalArgumentException());
		}
		
		JSONArray userQuestionsJson = new JSONArray();
		
		for (int i = 0; i < _questions.size(); i++) {
			try {
				JSONObject userQuestionJson = objectForUserQuestionAnswerSet(_questions.get(i));
				userQuestionsJson.put(userQuestionJson);
			}
			catch (JSONException e) {
				// if we aren't able to create the json from a user question, just drop it -- other questions might still work
			}
		}
		
		return(userQuestionsJson);
	}
	
	/**
	 * Writes the id (left out when there is none), the text and the answers array, the fields
	 * userQuestionAnswerSetFromJSONObject reads back.
	 */
	static JSONObject objectForUserQuestionAnswerSet(UserQuestionAnswerSet _s) throws JSONException {
		if (_s == null) {
			throw(new IllegalArgumentException());
		}
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(questionIdKey, _s.getQuestionIndex());
		jsonObject.put(questionTextKey, _s.getQuestion());
		jsonObject.put(questionAnswersKey, new JSONArray(_s.getAnswers()));
		
		return(jsonObject);
	}
	
	/**
	 * Clears the stored questions first, and the user questions only when a user string is given.
	 * A null question string leaves the set empty.
	 */
	public static void setFromStrings(String _questions, String _userQuestions, QuestionAnswerSet _questionsToFill) {
		if (_questionsToFill == null) {
			throw(new IllegalArgumentException());
		}
		
		// User questions are cleared only when user data was read; the last update time is kept.
		_questionsToFill.removeQuestions((_userQuestions != null), false);
		
		//for each category, get the data and fill in a category set
		if (_questions != null) {
			try {
				JSONObject topLevelJson = new JSONObject(_questions);
				
				//fill in basic data
				long questionRevision = topLevelJson.getLong(questionRevisionKey);
				
				//get popular list
				JSONArray popularIdsJson = topLevelJson.getJSONArray(popularIdsKey);
				ArrayList<Long> popularIds = new ArrayList<Long>();
				for (int i = 0; i < popularIdsJson.length(); i++) {
					try {
						popularIds.add(popularIdsJson.getLong(i));
					}
					catch (JSONException e) {
						//if we don't have a value for this key, just skip
					}
				}
				
				//get categories
				JSONArray categoriesJson = topLevelJson.getJSONArray(categoriesKey);
				//populate popular questions and categories
				fillCategoryDataAndPopularQuestions(categoriesJson, popularIds, _questionsToFill);
				
				//fill in the question revision number after the questions have been added
				_questionsToFill.setQuestionRevision(questionRevision);
			}
			catch (JSONException e) {
				//something really bad happened here
				//probably the json string was not well formed
			}
		}
		
		// User questions are parsed on their own, so a bad question string does not stop them
		// loading.
		if (_userQuestions != null) {
			try {
				//fill in user questions
				JSONArray userQuestionsJson = new JSONObject(_userQuestions).getJSONArray(userQuestionsKey);
				fillUserQuestionData(userQuestionsJson, _questionsToFill.getUserQuestions());
			}
			catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * Each category is added before its questions, so addQuestionToCategory(i) meets a category at
	 * index i.
	 */
	private static void fillCategoryDataAndPopularQuestions(JSONArray _categoriesJson, ArrayList<Long> _popularIds, QuestionAnswerSet _questionsToFill) {
		if (_categoriesJson == null || _popularIds == null || _questionsToFill == null) {
			throw(new IllegalArgumentException());
		}
		
		// A category whose name or question list cannot be read is skipped, but its array position
		// i is still passed on for later categories.
		for (int i = 0; i < _categoriesJson.length(); i++) {
			try {
				JSONObject categoryJson = _categoriesJson.getJSONObject(i);
				String categoryName = categoryJson.getString(categoryNameKey);
				_questionsToFill.addCategory(categoryName);
				//fill up the questions
				JSONArray questionsJson = categoryJson.getJSONArray(categoryQuestionsKey);
				for (int j = 0; j < questionsJson.length(); j++) {
					try {
						JSONObject questionJson = questionsJson.getJSONObject(j);
						SingleQuestionAnswerSet question = questionAnswerSetFromJSONObject(questionJson);
						_questionsToFill.addQuestionToCategory(i, question);
					} 
					catch (JSONException e) {
						// something went wrong, so continue and hope the problem is short-lived
					}
				}
			}
			catch (JSONException e) {
				//something really bad happened while trying to make these... bail but check the next object so we can get as many as possible
			}
		}
		
		// Popular ids are applied only after every category is filled, so ids can find their
		// questions.
		for (int i = 0; i < _popularIds.size(); i++) {
			_questionsToFill.addPopularQuestionWithId(_popularIds.get(i));
		}
	}
	
	/**
	 * Throws when the id, text or answers array is missing; answer entries that cannot be read are
	 * skipped.
	 */
	static SingleQuestionAnswerSet questionAnswerSetFromJSONObject(JSONObject _questionJson) throws JSONException {
		if (_questionJson == null) {
			throw(new IllegalArgumentException());
		}
		
		long id = _questionJson.getLong(questionIdKey);
		String question = _questionJson.getString(questionTextKey);
		JSONArray answersJson = _questionJson.getJSONArray(questionAnswersKey);
		
		ArrayList<String> answers = new ArrayList<String>();
		for (int i = 0; i < answersJson.length(); i++) {
			try {
				answers.add(answersJson.getString(i));
			}
			catch (JSONException e) {
				//something went wrong, so continue and hope the problem is short-lived
			}
		}
		
		SingleQuestionAnswerSet result = new SingleQuestionAnswerSet(id, question, answers);
		return(result);
	}

	static void fillUserQuestionData(JSONArray _userQuestionsJson, ArrayList<UserQuestionAnswerSet> _userQuestionsToFill) {
		if (_userQuestionsJson == null || _userQuestionsToFill == null) {
			throw(new IllegalArgumentException());
		}
		
		for (int i = 0; i < _userQuestionsJson.length(); i++) {
			try {
				JSONObject userQuestionJson = _userQuestionsJson.getJSONObject(i);
				_userQuestionsToFill.add(userQuestionAnswerSetFromJSONObject(userQuestionJson));
			}catch (JSONException e) {
				// probably the user question didn't come encoded properly -- skip it for now
			}
		}
	}

	/**
	 * Needs text and an answers array, or it throws and fillUserQuestionData skips the entry; a
	 * missing id gives a null id.
	 */
	private static UserQuestionAnswerSet userQuestionAnswerSetFromJSONObject(JSONObject _userQuestionJson) throws JSONException {
		if (_userQuestionJson == null) {
			throw(new IllegalArgumentException());
		}
		
		//get the question information out of the json obj
		String id = _userQuestionJson.optString(questionIdKey, null);
		String question = _userQuestionJson.getString(questionTextKey);
		ArrayList<String> answers = new ArrayList<String>();
		Log.d(TAG, "id"+id);
        Log.d(TAG, "question"+question);
		JSONArray answersJson = _userQuestionJson.getJSONArray(questionAnswersKey);
		Log.d(TAG, "answersJson"+answersJson.toString());

		//put the answers into a string array
		for (int i = 0; i < answersJson.length(); i++) {
			try {
				answers.add(answersJson.getString(i));
			}
			catch (JSONException e) { 
				//this means something we expected to be there was not -- just continue and hope the problem goes away
			}
		}
		
		UserQuestionAnswerSet result = new UserQuestionAnswerSet(question, answers, id);
		
		return(result);
	}
}
