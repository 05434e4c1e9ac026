/*
 * Converts test headers, tests and result sets to and from JSON text with org.json for storage on
 * disk. Each reader pairs with a writer through the same key constants, so the two must change
 * together. Readers swallow JSONException: the header-list reader skips bad entries and returns
 * whatever it parsed, while the test and results readers return null on any error. Writers return
 * the JSON text, or an empty string if building it fails.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TestModelDiskSerialization
{
	private static final boolean DEBUG = false;
	private static final String TAG = "TestModelDiskSerialization";

	/**
	 * These key strings define the stored format; renaming one means data written before the
	 * change no longer yields that field, and a required header key then drops the whole header.
	 */
	private static final String testHeaderIdKey = "id";
	private static final String testHeaderAskTimeKey = "ask_time";
	private static final String testHeaderTimeLimitKey = "time_limit";
	private static final String testHeaderSubjectKey = "test_subject";
	private static final String testHeaderExpiredKey = "expired";
	private static final String testHeaderSyncKey = "sync";

	private static final String testQuestionsKey = "questions";
	private static final String testUserQuestionsKey = "user_questions";
	private static final String testResultDistributionsKey = "response_distributions";
	private static final String testResultStatisticsKey = "statistics";

	private static final String testResultStdDevKey = "stdev";
	private static final String testResultAverageKey = "avg";
	
	// JSON Parsing objects
	public static ArrayList<TestHeader> testHeadersFromString(String theString) 
	{
		if (theString == null) throw new IllegalArgumentException();
		
		ArrayList<TestHeader> testHeaders = new ArrayList<TestHeader>();
		
		try 
		{
			JSONArray testHeadersJSONArray = new JSONArray(theString);
			
			for (int i = 0; i < testHeadersJSONArray.length(); i++) 
			{
				try 
				{
					JSONObject testHeaderJSONObject = testHeadersJSONArray.getJSONObject(i);
					TestHeader testHeader = testHeaderFromObject(testHeaderJSONObject);
					if (testHeader != null) testHeaders.add(testHeader);
				}
				catch (JSONException e) 
				{
				}
			}
			
		}
		catch (JSONException e) 
		{
		}
		
		return testHeaders;
	}
	
	/**
	 * Returns null when any required key is missing or has the wrong type; sync is optional and
	 * defaults to true when absent.
	 */
	private static TestHeader testHeaderFromObject(JSONObject jsonObject) 
	{
		if (jsonObject == null) throw new IllegalArgumentException();
		
		TestHeader testHeaderObject = null;
		
		try 
		{
			long theId = jsonObject.getLong(testHeaderIdKey);
			long theAskTimeDate = jsonObject.getLong(testHeaderAskTimeKey);
			int theTimeLimitNumber = jsonObject.getInt(testHeaderTimeLimitKey);
			String theTestSubject = jsonObject.getString(testHeaderSubjectKey);
			boolean theExpired = jsonObject.getBoolean( testHeaderExpiredKey);
			boolean theSync = true;
			if( jsonObject.has(testHeaderSyncKey))
			{
				theSync = jsonObject.getBoolean(testHeaderSyncKey);
			}
			
			// ask_time holds epoch milliseconds as written by objectFromTestHeader; setSynced must
			// follow construction because the constructor always sets synced to true.
			testHeaderObject = new TestHeader(theId, theTestSubject, new Date(theAskTimeDate), theTimeLimitNumber, theExpired);
			testHeaderObject.setSynced(theSync);
		}
		catch (JSONException e) 
		{
		}					

		return testHeaderObject;
	}
	
	/**
	 * Subject, start time and length come from the header, not the JSON; the string holds only the
	 * two question lists. A missing questions or user_questions key, or a non-object in questions,
	 * makes the whole result null rather than a partial test.
	 */
	public static Test testFromStringAndHeader(String theString, TestHeader theTestHeader) 
	{
		if ((theString == null) || (theTestHeader == null)) throw new IllegalArgumentException();
		
		Test testObject = null;
		
		try 
		{
			JSONObject topLevelObject = new JSONObject(theString);
			
			JSONArray questionsArray = topLevelObject.getJSONArray(testQuestionsKey);
			ArrayList<SingleQuestionAnswerSet> questionObjectsArray = new ArrayList<SingleQuestionAnswerSet>();
			
			for (int i = 0; i < questionsArray.length(); i++) 
			{
				JSONObject questionJSONObject = questionsArray.getJSONObject(i);
				SingleQuestionAnswerSet thisQuestion = QuestionModelDiskSerialization.questionAnswerSetFromJSONObject(questionJSONObject);
				
				questionObjectsArray.add(thisQuestion);
			}
			
			JSONArray userQuestionsArray = topLevelObject.getJSONArray(testUserQuestionsKey);
			ArrayList<UserQuestionAnswerSet> userQuestionObjectsArray = new ArrayList<UserQuestionAnswerSet>();
			
			QuestionModelDiskSerialization.fillUserQuestionData( userQuestionsArray, userQuestionObjectsArray);
			
			testObject = new Test(theTestHeader.getQuestionSubject(), questionObjectsArray, userQuestionObjectsArray, theTestHeader.getStartTime(), theTestHeader.getHoursLength());
		}
		catch (JSONException e) 
		{
		}
		
		return testObject;
	}
	
	public static TestResults testResultsFromString(String theString)
	{
		if (theString == null) throw new IllegalArgumentException();
		
		TestResults theResults = null;
		
		try
		{
			JSONObject topLevelObject = new JSONObject(theString);
			
			// An array of integer arrays; outer and inner order are kept exactly as stored, and a
			// non-integer count makes the whole result null.
			JSONArray responseCountsArray = topLevelObject.getJSONArray(testResultDistributionsKey);
			ArrayList<ArrayList<Integer>> responseCountsArrayTop = new ArrayList<ArrayList<Integer>>();
			for (int i = 0; i < responseCountsArray.length(); i++)
			{
				JSONArray responseCountsArrayMiddle = responseCountsArray.getJSONArray(i);
				ArrayList<Integer>responseCountsArrayBottom = new ArrayList<Integer>();
				
				for (int j = 0; j < responseCountsArrayMiddle.length(); j++)
				{
					int thisCount = responseCountsArrayMiddle.getInt(j);
					responseCountsArrayBottom.add(thisCount);
				}
				
				responseCountsArrayTop.add(responseCountsArrayBottom);
			}
			
			JSONArray statisticsArrayTop = topLevelObject.getJSONArray(testResultStatisticsKey);
			ArrayList<Double> stdDevTopArray = new ArrayList<Double>();
			ArrayList<Double> averageTopArray = new ArrayList<Double>();

			for (int i = 0; i < statisticsArrayTop.length(); i++)
			{
				// Each statistics entry supplies one stdev and one avg, so the two lists stay the
				// same length and share indexes; an entry missing either key makes the whole
				// result null.
				JSONObject thisStatistic = statisticsArrayTop.getJSONObject(i);
				double stdDev = thisStatistic.getDouble(testResultStdDevKey);
				double average = thisStatistic.getDouble(testResultAverageKey);
				
				stdDevTopArray.add(stdDev);
				averageTopArray.add(average);
			}
			
			theResults = new TestResults(responseCountsArrayTop, stdDevTopArray, averageTopArray);
		}
		catch (JSONException e) 
		{
		}
		
		return theResults;
	}
	
	/**
	 * An empty list gives an empty JSON array; a header whose JSON can't be built is left out
	 * instead of failing the whole list.
	 */
	public static String stringFromTestHeaders(ArrayList<TestHeader> theTestHeaders) 
	{
		if (theTestHeaders == null) throw new IllegalArgumentException();
		
		JSONArray jsonArray = new JSONArray();
		
		for (int i = 0; i < theTestHeaders.size(); i++) 
		{
			try 
			{
				JSONObject thisJsonObject = objectFromTestHeader(theTestHeaders.get(i));
				
				jsonArray.put(thisJsonObject);
			}
			catch (JSONException e) 
			{
			}
		}
		
		return jsonArray.toString();
	}
	
	private static JSONObject objectFromTestHeader(TestHeader theTestHeader) throws JSONException 
	{
		if (theTestHeader == null) throw new IllegalArgumentException();
		
		JSONObject testHeaderJSONObject = new JSONObject();
		
		testHeaderJSONObject.put(testHeaderIdKey, theTestHeader.getId());
		
		// Stored as epoch milliseconds so testHeaderFromObject can rebuild the Date with new
		// Date(long).
		testHeaderJSONObject.put(testHeaderAskTimeKey, theTestHeader.getStartTime().getTime());
		testHeaderJSONObject.put(testHeaderTimeLimitKey, theTestHeader.getHoursLength());
		testHeaderJSONObject.put(testHeaderSubjectKey, theTestHeader.getQuestionSubject());
		testHeaderJSONObject.put(testHeaderExpiredKey, theTestHeader.isExpired());
		testHeaderJSONObject.put(testHeaderSyncKey, theTestHeader.isSynced());
		
		return testHeaderJSONObject;
	}
	
	public static String stringFromTest(Test theTest) 
	{
		if (theTest == null) throw new IllegalArgumentException();
		
		// If any put fails, the catch leaves this initial value in place, so callers get empty
		// text instead of partial JSON.
		String theString = "";
		JSONObject topLevelJSONObject = new JSONObject();
		
		try 
		{
			JSONArray questionJSONArray = new JSONArray();
			ArrayList<SingleQuestionAnswerSet> questionsArray = theTest.getQuestions();
			
			for (int i = 0; i < questionsArray.size(); i++) 
			{
				JSONObject questionObject = QuestionModelDiskSerialization.objectForQuestionAnswerSet(questionsArray.get(i));
				questionJSONArray.put(questionObject);
			}
			
			topLevelJSONObject.put(testQuestionsKey, questionJSONArray);
			
			JSONArray userQuestionJSONArray = new JSONArray();
			ArrayList<UserQuestionAnswerSet> userQuestionsArray = theTest.getUserQuestions();
			for (int i = 0; i < userQuestionsArray.size(); i++) 
			{
				JSONObject questionObject = QuestionModelDiskSerialization.objectForUserQuestionAnswerSet(userQuestionsArray.get(i));
				userQuestionJSONArray.put(questionObject);
			}
			
			topLevelJSONObject.put(testUserQuestionsKey, userQuestionJSONArray);
			
			theString = topLevelJSONObject.toString();
		}
		catch (JSONException e) 
		{
		} 
		
		return theString;
	}

	public static String stringFromTestResults(TestResults theResults)
	{
		if (theResults == null) throw new IllegalArgumentException();
		
		String theString = "";
		JSONObject topLevelObject = new JSONObject();
		
		try 
		{			
			JSONArray responseCountsArray = new JSONArray();
			ArrayList<ArrayList<Integer>> responseCountsArrayTop = theResults.getResponseDistributions();
			
			for (int i = 0; i < responseCountsArrayTop.size(); i++)
			{
				JSONArray responseCountsArrayMiddle = new JSONArray();
				
				ArrayList<Integer> responseCountsArrayBottom = responseCountsArrayTop.get(i);
				for (int j = 0; j < responseCountsArrayBottom.size(); j++)
				{
					int thisCount = responseCountsArrayBottom.get(j);
					responseCountsArrayMiddle.put(thisCount);
				}
				
				responseCountsArray.put(responseCountsArrayMiddle);
				
			}
			topLevelObject.put(testResultDistributionsKey, responseCountsArray);
			
			JSONArray statisticsArrayTop = new JSONArray();
			// The loop length comes from the averages list, and the standard deviation is read at
			// the same index, so the deviations list must hold at least as many entries.
			// JSONObject.put rejects NaN and infinite doubles with JSONException, which makes the
			// method return empty text.
			for (int i = 0; i < theResults.getAverages().size(); i++)
			{
				JSONObject thisStatistic = new JSONObject();
				thisStatistic.put(testResultStdDevKey, theResults.getStandardDeviations().get(i).doubleValue());
				thisStatistic.put(testResultAverageKey, theResults.getAverages().get(i).doubleValue());
				statisticsArrayTop.put(thisStatistic);
			}
			topLevelObject.put(testResultStatisticsKey, statisticsArrayTop);
			
			theString = topLevelObject.toString();
		}
		catch (JSONException e)
		{
		}
		
		return theString;
	}
}
