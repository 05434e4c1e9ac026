/*
 * Builds JSON request strings and parses JSON responses for test answers: listing a user's
 * answered tests, fetching per-question detail for one test, and removing a result. Each builder
 * puts a "type" value plus its parameters into a JSONObject and returns the object's text, or ""
 * if a put fails. Each list parser returns null on a malformed response instead of throwing. The
 * only argument check throws IllegalArgumentException on null input.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerModelNetSerialization {
	private static final boolean DEBUG = false;
	private static final String TAG = AnswerModelNetSerialization.class.getSimpleName();

	private static final String typeKey = "type";
	
	private static final String testIdTypeKey = "test_id";
	private static final String answerCountTypeKey = "answer_count";
	private static final String answerURLTypeKey = "result_url";
	private static final String answerUserSrlTypeKey = "result_user_srl";
	/**
	 * Used as the value of the "type" field, not as a key; answerTypeKey and answerDetailTypeKey
	 * are used the same way.
	 */
	private static final String answerRemoveTypeKey = "resultDel";
	private static final String answerRemoveIdTypeKey = "result_del_test_id";
	private static final String answerRemoveSrlTypeKey = "result_del_user_srl";
	private static final String testNameTypeKey = "test_name";
	
	private static final String answerDetailIdTypeKey = "id";
	
	private static final String answerDetailQuestionTypeKey = "questions";
	private static final String answerDetailQuestionTextTypeKey = "text";
	private static final String answerDetailQuestionAnswerTypeKey = "answer";
	private static final String answerDetailQuestionResponseTypeKey = "response";
	private static final String answerDetailQuestionWebAnswerTypeKey = "webanswer";
	
	private static final String answerTypeKey = "resultList";
	private static final String answerDetailTypeKey = "result";
	
	private static final String answerIdsKey = "result_list";
	
	
	public static String getTestRemoveFromServerResponse(String serverResponse)
	{
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		String errorMsg = null;
		
		try {
			JSONObject responseJson = new JSONObject(serverResponse);
			// optString gives "" when "error" is absent; for example, {"ok":1} returns "". Null is
			// returned only when the response is not valid JSON.
			errorMsg = responseJson.optString("error");
		} catch (JSONException e) {
			
		}
		
		return errorMsg;
	}
	
	public static String testRemoveStringFromIdAndSrl(String id, String srl)
	{
		if (id == null) {
			throw new IllegalArgumentException();
		}
		
		String requestString = "";
		
		try {
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(typeKey, answerRemoveTypeKey);
			topLevelObject.put(answerRemoveIdTypeKey, id);
			// srl is not checked; org.json's put with a null value removes the key, so the request
			// then has no "result_del_user_srl".
			topLevelObject.put(answerRemoveSrlTypeKey, srl);
			
			requestString = topLevelObject.toString();
		} catch (JSONException e) {
			
		}
		
		return requestString;
	}
	
	public static String testAnswerDetailStringFromId(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException();
		}
		
		String requestString = "";
		
		try {
			JSONObject topLevelObject = new JSONObject();

			// For id "42" this produces {"type":"result","id":"42"}, though JSONObject does not
			// guarantee key order.
			topLevelObject.put(typeKey, answerDetailTypeKey);
			topLevelObject.put(answerDetailIdTypeKey, id);

			requestString = topLevelObject.toString();
		} catch (JSONException e) {
			
		}
		
		return requestString;
	}
	
	public static ArrayList<AnswerDetail> getTestAnswerDetailFromServerResponse(String serverResponse)
	{
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		ArrayList<AnswerDetail> answers;
		
		try {
			JSONObject topLevelObject = new JSONObject(serverResponse);
			answers = new ArrayList<AnswerDetail>();
			
			// If any element lacks one of its four fields, getString throws and the whole result
			// becomes null rather than a partial list.
			JSONArray jsonArray = topLevelObject.getJSONArray(answerDetailQuestionTypeKey);
			
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject detailObject = jsonArray.getJSONObject(i);
				
				AnswerDetail element = new AnswerDetail();
				element.text = detailObject.getString(answerDetailQuestionTextTypeKey);
				element.answer = detailObject.getString(answerDetailQuestionAnswerTypeKey);
				element.response = detailObject.getString(answerDetailQuestionResponseTypeKey);
				element.webanswer = detailObject.getString(answerDetailQuestionWebAnswerTypeKey);
				
				answers.add(element);
			}
		} catch (JSONException e) {
			answers = null;
		}

		return answers;
	}
	
	public static String testAnswersStringFromUserSrl(String srl) {
		if (srl == null) {
			throw new IllegalArgumentException();
		}
		
		String requestString = "";

		try {
			JSONObject topLevelObject = new JSONObject();
			// The result has two fields, "type":"resultList" and "result_user_srl" set to the
			// given serial.
			topLevelObject.put(typeKey, answerTypeKey);
			topLevelObject.put(answerUserSrlTypeKey, srl);
			
			requestString = topLevelObject.toString();
		} catch(JSONException e) {

		}
		
		return requestString;
	}
	
	public static ArrayList<Answer> getTestAnswersFromServerResponse(String serverResponse)
	{
		if (serverResponse == null) {
			throw new IllegalArgumentException();
		}

		ArrayList<Answer> answers;
		
		try {
			JSONObject topLevelObject = new JSONObject(serverResponse);
			answers = new ArrayList<Answer>();
			
			// Each entry needs test_id, test_name, answer_count and result_url; Android's
			// getString turns numbers into text, so an answer_count of 3 is stored as "3".
			JSONArray jsonArray = topLevelObject.getJSONArray(answerIdsKey);
			
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Answer element = new Answer();
				element.test_id = jsonObject.getString(testIdTypeKey);
				element.test_name = jsonObject.getString(testNameTypeKey);
				element.answer_count = jsonObject.getString(answerCountTypeKey);
				element.url = jsonObject.getString(answerURLTypeKey);
				answers.add(element);
			}
		} catch (JSONException e) {
			answers = null;
		}
		
		return answers;
	}

}
