/*
 * Builds the JSON request strings for the survey server and parses its JSON replies into question
 * data. The two request builders return a JSON object's text, or an empty string if building
 * fails. The revision readers add question ids to lists the caller passes in and return the
 * question revision, with 0 meaning failure. fillNormalQuestionsFromServerResponse rebuilds a
 * QuestionAnswerSet one category at a time through fillNormalQuestionsWithCategoryObject, which
 * turns each question object into a SingleQuestionAnswerSet with questionAnswerSetFromJSONObject.
 * A bad entry is skipped at the smallest level that fails, so one unreadable id, question or
 * category does not drop the rest.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//부스트랩에서 서버로 부터 받은 JSON형태의 문자열을 파싱하여 질문들의 정보를 저장한다.
class QuestionModelNetSerialization {
	
	private static final String TAG = "QuestionModelNetSerialization"; 
	private static final boolean DEBUG = true; 
	
	/**
	 * Keys of one question object, plus question_revision, which the replies carry at their top
	 * level.
	 */
	private static final String questionIdKey = "id";
	private static final String questionTextKey = "text"; 
	private static final String questionAnswersKey = "answers"; 
	private static final String questionRevisionKey = "question_revision"; 	
	
	/**
	 * The full question reply holds a categories array, and each category object holds a name and
	 * a questions array.
	 */
	private static final String categoriesKey = "categories"; 	
	private static final String categoryNameKey = "category_name"; 
	private static final String categoryQuestionsKey = "questions"; 
	
	/**
	 * Outgoing requests use type and lang; popular_ids and new_ids are the id arrays in the
	 * popular reply.
	 */
	private static final String requestTypeKey = "type"; 
	private static final String popularRequestType = "popular"; 
	private static final String allQuestionsRequestType = "questions"; 
	private static final String popularIdsKey = "popular_ids"; 	
	private static final String languageCodeKey = "lang"; 	
	private static final String newIdsKey = "new_ids"; 
	
    /**
     * The result is an object whose type is "popular"; if building throws, the initial empty
     * string is returned, so callers should treat "" as failure.
     */
    public static String getPopularQuestionsString() {
    	if (DEBUG) Log.i(TAG, "-getPopularQuestionsString");
    	
        String requestData = ""; 
        try{
        	JSONObject requestObject = new JSONObject(); 
            requestObject.put(requestTypeKey, popularRequestType); 
            requestData = requestObject.toString();         
        } catch(JSONException e){
        	//requestData는 빈 문자열
        }
        return requestData; 
    }	
    
    //서버가 리턴한 질문 데이터를 파싱하여 아이디를 저장하고 질문 개정번호를 저장.
	public static long getPopularQuestionsAndRevisionFromServerResponse(String jsonString, ArrayList<Long> popularQuestionsIds){
    	// Appends the ids in popular_ids to the caller's list without clearing it, and returns
    	// question_revision. Unparsable text, a missing or non-numeric revision, or a missing
    	// popular_ids array makes the method return 0 before any id is added.
    	if (DEBUG) Log.i(TAG, "-getPopularQuestionsAndRevisionFromServerResponse");
    	
    	if(jsonString==null||popularQuestionsIds==null){
    		throw new IllegalArgumentException(); 
    	}
    	
    	long questionRevision = 0; 
    	try{
    		JSONObject surveyObject = new JSONObject(jsonString); 
    		questionRevision = surveyObject.getLong(questionRevisionKey); 
    		JSONArray questionIdsJson = surveyObject.getJSONArray(popularIdsKey);    		
    		//파싱하여 질문의 아이디만 저장
			for (int i = 0; i < questionIdsJson.length(); i++) {
    			long questionId;
				try {
					questionId = questionIdsJson.getLong(i);
        			popularQuestionsIds.add(questionId);
				} catch (JSONException e1) {
					//이 큐레스션 아이디는 보내지 않는다.
				}    			
    		}        	
    	}catch(JSONException e){
        	//빈 결과를 리턴(0)
    		questionRevision = 0; 
		}
    	return questionRevision; 
    }	
	
	/**
	 * Works like the two-list reader and also appends new_ids to newQuestionsIds.
	 */
	public static long getPopularQuestionsAndRevisionFromServerResponse(String jsonString, ArrayList<Long> popularQuestionsIds, ArrayList<Long> newQuestionsIds){
    	if (DEBUG) Log.i(TAG, "-getPopularQuestionsAndRevisionFromServerResponse");
    	
    	if(jsonString==null||popularQuestionsIds==null||newQuestionsIds==null){
    		throw new IllegalArgumentException(); 
    	}
    	
    	long questionRevision = 0; 
    	try{
    		JSONObject surveyObject = new JSONObject(jsonString); 
    		questionRevision = surveyObject.getLong(questionRevisionKey); 
    		JSONArray questionIdsJson = surveyObject.getJSONArray(popularIdsKey);    		
    		//파싱하여 질문의 아이디만 저장
			for (int i = 0; i < questionIdsJson.length(); i++) {
    			long questionId;
				try {
					questionId = questionIdsJson.getLong(i);
        			popularQuestionsIds.add(questionId);
				} catch (JSONException e1) {
					//이 큐레스션 아이디는 보내지 않는다.
				}    			
    		}

			// new_ids is read only after the popular ids have been copied, so a reply without it
			// returns 0 while popularQuestionsIds already holds them.
			JSONArray newQuestionIdsJson = surveyObject.getJSONArray(newIdsKey);
			for (int i = 0; i < newQuestionIdsJson.length(); i++) {
    			long questionId;
				try {
					questionId = newQuestionIdsJson.getLong(i);
					newQuestionsIds.add(questionId);
				} catch (JSONException e1) {
					//이 큐레스션 아이디는 보내지 않는다.
				}    			
    		}    		
    		
    	}catch(JSONException e){
        	//빈 결과를 리턴(0)
    		questionRevision = 0; 
		}
    	return questionRevision; 
    }	
    
    /**
     * The result has type "questions" and lang set to the code, e.g. "kr"; a null code throws.
     */
    public static String getAllQuestionsStringWithLanguage(String languageCode){
    	if (DEBUG) Log.i(TAG, "-getAllQuestionsStringWithLanguage");
    	
    	if(languageCode==null){
    		throw new IllegalArgumentException(); 
    	}    	
    	
        String requestData = ""; 
        try{
        	JSONObject requestObject = new JSONObject(); 
            requestObject.put(requestTypeKey, allQuestionsRequestType); 
            requestObject.put(languageCodeKey, languageCode);
            requestData = requestObject.toString();         
        } catch(JSONException e){
        	//requestData는 빈 문자열
        }
        return requestData; 
    }     
    
    //서버에서 받은 질문 데이터 객체를 해석하여 질문 객체를 구성한다. 
	public static void fillNormalQuestionsFromServerResponse(String jsonString, QuestionAnswerSet questionSet){
    	// question_revision and categories are both read before removeQuestions runs, so a reply
    	// lacking either leaves the set as it was; after removal, only the categories that parse
    	// are added back.
    	if (DEBUG) Log.i(TAG, "-fillNormalQuestionsFromServerResponse");    		
    	
    	if(jsonString==null||questionSet==null){
    		throw new IllegalArgumentException(); 
    	}
    	
    	try{
    		JSONObject questionJsonObject = new JSONObject(jsonString); 
    		long questionRevision = questionJsonObject.getLong(questionRevisionKey);
    		JSONArray categoriesJson = questionJsonObject.getJSONArray(categoriesKey); 

    		questionSet.removeQuestions(false, false);
    		if(DEBUG) Log.d(TAG, "categoriesJson:"+categoriesJson.toString());
    		if(DEBUG) Log.d(TAG, "categoriesJson.length():"+categoriesJson.length());
    		for (int i = 0; i < categoriesJson.length(); i++) {
    			try{
    				JSONObject categoryJson = categoriesJson.getJSONObject(i); 
    				fillNormalQuestionsWithCategoryObject(categoryJson, questionSet); 
				}catch(JSONException e){
	  				//해당 카테고리는 건너 뜀.
				}    		
    		}    		
    		// The revision is stored only after every category has been processed, so a reply that
    		// fails to parse never changes it.
    		questionSet.setQuestionRevision(questionRevision); 
    		
    	}catch(JSONException e){
				//파싱 실패 시 아무것도 하지 않는다.
		}
	}    
    	
    //서버에서 받은 질문 데이터 객체를 해석하여 질문 객체를 구성한다. 
	private static void fillNormalQuestionsWithCategoryObject(JSONObject categoryJson, QuestionAnswerSet questionSet){
    	// Questions are attached at index getCategories().size()-1, read right after addCategory,
    	// e.g. index 2 when the set then holds three categories.
    	if (DEBUG) Log.i(TAG, "-fillNormalQuestionsWithCategoryObject");    		
    	
    	if(categoryJson==null||questionSet==null){
    		throw new IllegalArgumentException(); 
    	}
    
    	try {
    		// Without a name, nothing is added for this category; if the name reads but questions
    		// is missing, the category stays in the set with no questions.
    		String categoryName = categoryJson.getString(categoryNameKey); 
    		questionSet.addCategory(categoryName);
    		JSONArray questionsJson; 
				questionsJson = categoryJson.getJSONArray(categoryQuestionsKey);
			if (DEBUG)Log.d(TAG,"-questionsJson" + questionsJson.toString());
			if (DEBUG)Log.d(TAG,"-questionsJson.length()" + questionsJson.length());
			for (int i = 0; i < questionsJson.length(); i++) {
				// A question whose object, id, text or answers can't be read is skipped, and the
				// rest of the category still loads.
				try {
					JSONObject questionJson = questionsJson.getJSONObject(i);
	    			SingleQuestionAnswerSet singleQuestionAnswerSet = questionAnswerSetFromJSONObject(questionJson);
					questionSet.addQuestionToCategory(questionSet.getCategories().size()-1, singleQuestionAnswerSet);
				} catch (JSONException e1) {
					//해당 질문 아이디는 건너 뜀.  예외처리 필요.
				}
			}    		
    			
		} catch (JSONException e) {
			//parsing중 발생한 문제는 무시한다.
		}
    }     
     
    //서버에서 받은 질문 데이터 객체를 해석하여 질문 객체를 구성한다. 
	private static SingleQuestionAnswerSet questionAnswerSetFromJSONObject(JSONObject questionJsonObject) throws JSONException{
    	// A missing id, text or answers throws JSONException to the caller, which drops that
    	// question.
    	if (DEBUG) Log.i(TAG, "-questionAnswerSetFromJSONObject");    		
        
    	if(questionJsonObject==null){
    		throw new IllegalArgumentException(); 
    	}
    	
		long questionId= questionJsonObject.getLong(questionIdKey);
		String questionText = questionJsonObject.getString(questionTextKey);
		JSONArray answersJson = questionJsonObject.getJSONArray(questionAnswersKey);
		
		ArrayList<String> answerArray = new ArrayList<String>();
        // An unreadable answer is left out, so the list can be shorter than the array, and the
        // other answers keep their order.
        for(int i = 0; i < answersJson.length (); i++){
            try {
				String answerText = answersJson.getString(i);
	        	answerArray.add(answerText);										
			} catch (JSONException e) {
				//해당 답변은 건너 뜀.  예외처리 필요.
			}
        }
		SingleQuestionAnswerSet singleQuestionAnswerSet = new SingleQuestionAnswerSet(questionId, questionText, answerArray);
		return singleQuestionAnswerSet;    			
    }     	

}
