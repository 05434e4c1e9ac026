/*
 * Builds the JSON request strings sent to the survey server and turns its JSON responses into
 * model objects. Each request builder puts a request name under "type", adds its own fields and
 * returns the text, or an empty string if a JSONException occurs. Sync and import-url responses
 * are read in steps. First the question ids not yet known to QuestionModel are collected so they
 * can be requested with getQuestionDataStringFromIds. The question-data response then fills
 * caller-owned lists and maps, and the fill-tests methods use those maps to rebuild Test objects
 * and write them through TestModelIo. That order matters: a test whose question ids cannot be
 * resolved is dropped. All methods are static, and the class keeps no state besides its constant
 * keys.
 */
package com.quaratra.survey.model;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.quaratra.survey.utils.UrlShortener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class contains the message formats for all of the requests and the
// parsing for the response
public class TestModelNetSerialization {
	
	/**
	 * Tag for the Log.d call that prints the encoded preview image in makeTestStringFromTest.
	 */
	private static final String TAG = "TestModelNetSerialization";
	private static final boolean DEBUG = false;
	
	// general parsing keys
	private static final String requestTypeKey = "type";
	
	
	/**
	 * makeTestStringFromTest puts its srl argument under this key.
	 */
	private static final String srlTypeKey = "make_test_user_srl";
	

	/**
	 * The make-test keys that follow serve both the request and the reading of test_id and
	 * question_link from its response.
	 */
	private static final String makeTestRequestType = "makeTest";
	private static final String makeTestUserQuestionsKey = "custom_questions";
	private static final String makeTestUserQuestionsIndexKey = "custom_question_index";
	private static final String makeTestUserQuestionTextKey = "text";
	private static final String makeTestUserQuestionAnswersKey = "answers";
	private static final String makeTestStartTimeKey = "start_time";
	private static final String makeTestTimeLimitKey = "time_limit";
	private static final String makeTestQuestionSubjectKey = "question_subject";
	private static final String makeTestQuestionLinkKey = "question_link";
	private static final String makeTestPreviewImageKey = "picture_data";
	private static final String makeTestIdKey = "test_id";
	
	
	/**
	 * The time-extension request sends the test id and the number of hours to add.
	 */
	private static final String extensionRequestType = "time_extension";
	private static final String extensionTestIdKey = "test_id";
	private static final String extensionHoursToAddKey = "hours";
	
	
	/**
	 * getHoursFromServerResponse reads the new hour count from the extension response under this
	 * key.
	 */
	private static final String extensionLengthKey = "new_hours";
	
	
	/**
	 * The results request sends the test id under "id", not "test_id".
	 */
	private static final String resultRequestType = "result";
	private static final String getResultTestIdKey = "id";
	
	
	/**
	 * A result response holds one array of answer counts per question, plus a parallel array of
	 * objects that carry stdev and avg.
	 */
	private static final String getResultResponseDistributionsKey = "question_results";
	private static final String getResultStatisticsKey = "statistics";
	private static final String getResultStdDevKey = "stdev";
	private static final String getResultAverageKey = "avg";
	private static final String getResultTestPaidForKey = "paid";
	private static final String getResultTestExpiredKey = "test_expired";
	
	
	/**
	 * The link and unlink requests share this layout: type, facebook_id and an array of test ids.
	 */
	private static final String linkFacebookRequestType = "facebook_link";
	private static final String linkFacebookIdKey = "facebook_id";
	private static final String linkFacebookTestIdsKey = "test_ids";
	
	
	private static final String unlinkFacebookRequestType = "facebook_unlink";
	private static final String unlinkFacebookIdKey = "facebook_id";
	private static final String unlinkFacebookTestIdsKey = "test_ids";
	
	
	private static final String syncFacebookRequestType = "sync";
	private static final String syncFacebookIdKey = "facebook_id";
	
	/**
	 * In a sync response this array holds one object per test. The per-test keys below are read
	 * from each such object, and also from the single test object that makes up an import-url
	 * response.
	 */
	private static final String syncFacebookTestsKey = "tests";
	
	private static final String syncFacebookTestIdKey = "test_id";
	private static final String syncFacebookQuestionSubjectKey = "question_subject";
	private static final String syncFacebookTestStartTimeKey = "start_time";
	private static final String syncFacebookTestHourLengthKey = "time_limit";
	private static final String syncFacebookQuestionIdsKey = "question_ids";
	private static final String syncFacebookPaidKey = "paid";
	private static final String  syncFacebookTestLinkKey = "question_link";
	private static final String syncFacebookTestArrayKey = "tests";
	
	private static final String syncFacebookQuestionAnswersKey = "answers";
	private static final String syncFacebookQuestionTextKey = "text";
        
        /**
         * The make-test request sends the ids of the test's standard questions under this key.
         */
        private static final String makeTestQuestionIdsKey = "question_ids";
        private static final String makeTestFacebookIdKey = "facebook_id";
                            
                              
	// IMPORT URL
	private static final String importTestUrlRequestType = "import_url";
	
	/**
	 * importTestFromUrl sends the URL itself under this key.
	 */
	private static final String importUrlKey = "question_id";

	// GET QUESTION DATA
	private static final String getOldQuestionsRequestType = "sync_questions";
	/**
	 * The question-data request sends the language code alongside the question ids.
	 */
	private static final String oldQuestionsLanguageKey = "lang";
	private static final String oldQuestionsIdsKey = "question_ids";
	/**
	 * The question-data response holds an array under this key, with one object per question
	 * carrying id, text, type and answers.
	 */
	private static final String oldQuestionsQuestionsKey = "questions";
	private static final String oldQuestionsIdKey = "id";
	private static final String oldQuestionsTextKey = "text";
	private static final String oldQuestionsTypeKey = "type";
	/**
	 * A question object whose type equals this string is read as a custom user question; any other
	 * or missing type is read as a standard question.
	 */
	private static final String oldQuestionCustomType = "custom";
	private static final String oldQuestionsAnswersKey = "answers";
	
	// PURCHASED TESTS 

	private static final String sendPurchasesRequestType = "purchase_tests";
	/**
	 * The purchase request sends its id list under this key.
	 */
	private static final String purchasesTestIdsKey = "tests";
        /**
         * getMakeTestResultFromServerResponse copies these two keys into MakeTestResult.useCoin
         * and MakeTestResult.error.
         */
        private static final String useCoinKey = "UseCoin";
        private static final String errorKey = "error";

        
	
	/**
	 * Builds the facebook_link request. Only tests whose stored header is synced are listed; for
	 * example, stored tests 5 (synced) and 9 (not synced) give test_ids [5].
	 */
	public static String linkFacebookStringFromId(String id){
		if(id == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, linkFacebookRequestType);
			topLevelObject.put(linkFacebookIdKey, id);
			
                        // link the ids of all synced local tests
                                                
			JSONArray testIds = new JSONArray();
			// The shared TestModel supplies every stored header, and the loop below filters them
			// by their synced flag.
			TestModel model = TestModel.getSharedInstance(TestModel.pApp);
			ArrayList<TestHeader> testHeaders = model.getStoredTests();
			for(int i = 0; i < testHeaders.size(); i++){
				TestHeader header = testHeaders.get(i);
				if(header.isSynced()){
					long testId = header.getId();
					testIds.put(testId);
				}
			}
			topLevelObject.put(linkFacebookTestIdsKey, testIds);
			
			toReturn = topLevelObject.toString();
		} catch(JSONException e){
			// do nothing
		}
		return toReturn;
	}
	/**
	 * Sends the unlink request with an empty test_ids array, whereas
	 * unlinkTestStringFromIdAndHeader sends the same request type with exactly one id.
	 */
	public static String unlinkFacebookStringFromId(String id){
		if(id == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, unlinkFacebookRequestType);
			topLevelObject.put(unlinkFacebookIdKey, id);
			JSONArray testIds = new JSONArray();
			topLevelObject.put(unlinkFacebookTestIdsKey, testIds);
			
			toReturn = topLevelObject.toString();
		} catch(JSONException e){
			// do nothing
		}
		return toReturn;
	}
	/**
	 * Builds an unlink request that names just one test, given by testId, for the account id.
	 */
	public static String unlinkTestStringFromIdAndHeader(String id, long testId){
		if(id == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, unlinkFacebookRequestType);
			topLevelObject.put(unlinkFacebookIdKey, id);
			JSONArray testIds = new JSONArray();
			testIds.put(testId);
			
			topLevelObject.put(unlinkFacebookTestIdsKey, testIds);
			
			toReturn = topLevelObject.toString();
		} catch(JSONException e){
			// do nothing
		}
		return toReturn;
	}
	/**
	 * The sync request carries only the type and the account id. Its response is read by
	 * questionsToFetchFromSyncFacebookServerResponse and then by
	 * fillTestsFromSyncFacebookServerResponse.
	 */
	public static String syncFacebookStringFromId(String id){
		if(id == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, syncFacebookRequestType);
			topLevelObject.put(syncFacebookIdKey, id);
			
			toReturn = topLevelObject.toString();
		} catch(JSONException e){
			// do nothing
		}
		return toReturn;
	}
	/**
	 * Its response is a single test object, read by questionsToFetchFromImportUrlServerResponse
	 * and fillTestsFromImportUrlServerResponse.
	 */
	public static String importTestFromUrl(String url){
		if(url == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, importTestUrlRequestType);
			topLevelObject.put(importUrlKey, url);
			
			toReturn = topLevelObject.toString();
		} catch(JSONException e){
			// do nothing
		}
		return toReturn;
	}

	/**
	 * Walks every test in the sync response and collects the question ids that QuestionModel
	 * cannot resolve yet. It returns an empty list when all ids are known, and null when the
	 * response or any test fails to parse. Ids are not de-duplicated, so an id shared by two tests
	 * appears twice.
	 */
	public static ArrayList<Long> questionsToFetchFromSyncFacebookServerResponse(String serverResponse){
		if(serverResponse == null) throw new IllegalArgumentException();
		ArrayList<Long> toReturn = null;
		
		try{
			toReturn = new ArrayList<Long>();
			JSONObject topLevelObject = new JSONObject(serverResponse);
			JSONArray tests = topLevelObject.getJSONArray(syncFacebookTestsKey);
			for(int i = 0; i < tests.length(); i++){
				JSONObject test = tests.getJSONObject(i);
				JSONArray questionIds = test.getJSONArray(syncFacebookQuestionIdsKey);
				for(int j = 0; j < questionIds.length(); j++){
					long id = questionIds.getLong(j);
					// only add it if it does not exist in the question model
					if(QuestionModel.getSharedInstance(QuestionModel.pApp).
							getQuestionForId(id) == null) toReturn.add(id);
				}
			}
		} catch(JSONException e){
			toReturn = null;
		}
		
		return toReturn;
	}

	/**
	 * Works like the sync version, but reads question_ids from the top level, because an
	 * import-url response is one test object rather than a tests array.
	 */
	public static ArrayList<Long> questionsToFetchFromImportUrlServerResponse
	(String serverResponse){
		if(serverResponse == null) throw new IllegalArgumentException();
		ArrayList<Long> toReturn = null;
		
		try{
			toReturn = new ArrayList<Long>();
			JSONObject topLevelObject = new JSONObject(serverResponse);
			JSONArray questionIds = topLevelObject.getJSONArray(syncFacebookQuestionIdsKey);
			for(int j = 0; j < questionIds.length(); j++){
				long id = questionIds.getLong(j);
				// only add it if it does not exist in the question model
				if(QuestionModel.getSharedInstance(QuestionModel.pApp).
						getQuestionForId(id) == null) toReturn.add(id);
				
			}
		} catch(JSONException e){
			toReturn = null;
		}
		
		return toReturn;
	}

	
	/**
	 * Adds to testSet every test in the sync response that is not stored yet, writes its data and
	 * link, and marks tests that are already stored as synced. Ids of paid tests are appended to
	 * idsPaidFor. It returns false only when the top-level object or its tests array fails to
	 * parse; a failure in a single test leaves the result true.
	 */
	public static boolean fillTestsFromSyncFacebookServerResponse(String serverResponse,
			TestSet testSet, HashMap<Long, SingleQuestionAnswerSet> idQuestions, 
			HashMap<Long, UserQuestionAnswerSet> userIdQuestions, ArrayList<Long> idsPaidFor){
		if(serverResponse == null || testSet == null || idQuestions == null || 
				userIdQuestions == null || idsPaidFor == null) throw new IllegalArgumentException();
		boolean operationDidSucceed = true;
		try{
			JSONObject topLevelObject = new JSONObject(serverResponse);
			
			JSONArray tests = topLevelObject.getJSONArray(syncFacebookTestsKey);
			for(int i = 0; i < tests.length(); i++){
				try{
					JSONObject test = tests.getJSONObject(i);
					long testId = idForTestJSONObject(test);
					// The paid id is recorded before the existence check, so tests that are
					// already stored locally are reported as well.
					if(testJSONObjectIsPaidFor(test)) idsPaidFor.add(testId);
					// A test already held in the set is only flagged as synced; its files are not
					// rewritten.
					if(testSet.testExistsWithId(testId)){
						
						// already stored locally: mark it as synced
						ArrayList<TestHeader> headers = testSet.getTestHeaders();
						for(int j = 0; j < headers.size(); j++){
							TestHeader header = headers.get(j);
							if(header.getId() == testId){
								header.setSynced(true);
								break;
							}
						}
						
						continue;
					}
					// The header and Test are built before the header is added. An
					// IllegalStateException here, from an unresolved question id or a non-numeric
					// start time, reaches the catch below and drops the test before its header
					// joins the set.
					TestHeader header = testHeaderFromTestJSONObject(test);
					Test toAdd = testFromTestHeaderAndTestJSONObject(idQuestions, 
							userIdQuestions, header, test);
					// The header joins the set once the link is read and before the files are
					// written, so a failure in the writes still leaves it in the in-memory set and
					// in the headers written at the end of the method.
					String urlString = testLinkForTestJSONObject(test);
					testSet.addTestHeader(header);

					// The link is shortened before either write, so the stored general link is the
					// shortened form; a JSONException from the link lookup skips the test before
					// its header is added to the set.
					urlString = UrlShortener.shortenUrl(urlString);
					
					// The test body and the shortened link are stored under the new header.
					TestModelIo.writeTestWithTestHeader(header, toAdd);
					TestModelIo.writeGeneralLinkWithTestHeader(header, urlString);
				} catch(JSONException e){
					// skip this test
					operationDidSucceed = true;
				} catch (IllegalStateException e){
					// no error
				}
			}
		} catch(JSONException e){
			// Nothing was processed in this case, yet the headers are still written below.
			operationDidSucceed = false;
		}
		
		// The headers are written on every path, including after a parse failure, so the stored
		// header list matches the in-memory set.
		TestModelIo.writeTestHeaders(testSet.getTestHeaders());
		return operationDidSucceed;
	}

	/**
	 * Imports one test object. It returns null if the test is unpaid or fails to parse, returns
	 * the existing header if the id is already in testSet, and otherwise stores the new test and
	 * returns its header.
	 */
	public static TestHeader fillTestsFromImportUrlServerResponse(String serverResponse,
			TestSet testSet, HashMap<Long, SingleQuestionAnswerSet> idQuestions, 
			HashMap<Long, UserQuestionAnswerSet> userIdQuestions){
		if(serverResponse == null || testSet == null || idQuestions == null || 
				userIdQuestions == null) throw new IllegalArgumentException();
		TestHeader toReturn = null;
		try{
			JSONObject testAsJSON = new JSONObject(serverResponse);
			
			
			long testId = idForTestJSONObject(testAsJSON);
			// make sure it was paid for
			if(!testJSONObjectIsPaidFor(testAsJSON)) throw new IllegalStateException();
			
			
			if(testSet.testExistsWithId(testId)){
				ArrayList<TestHeader> headers = testSet.getTestHeaders();
				for(TestHeader header : headers){
					if(header.getId() == testId){
						toReturn = header;
						break;
					}
				}
			} else {
				TestHeader header = testHeaderFromTestJSONObject(testAsJSON);
				toReturn = header;
				// Imported tests start unsynced, so linkFacebookStringFromId leaves them out until
				// a sync response lists them and marks them synced.
				header.setSynced(false);
				Test test = testFromTestHeaderAndTestJSONObject(idQuestions, 
						userIdQuestions, header, testAsJSON);
				String urlString = testLinkForTestJSONObject(testAsJSON);
				testSet.addTestHeader(header);
				
				urlString = UrlShortener.shortenUrl(urlString);
				
				TestModelIo.writeTestWithTestHeader(header, test);
				TestModelIo.writeGeneralLinkWithTestHeader(header, urlString);
				
				// Unlike the sync path, the header list is rewritten only when a new test was
				// actually added.
				TestModelIo.writeTestHeaders(testSet.getTestHeaders());
			}
		} catch (IllegalStateException e){
			// no error
			toReturn = null;
		} catch (JSONException e){
			toReturn = null;	
		}
		
		return toReturn;	
	}
	
	
	/**
	 * Returns true when id, question_subject, a numeric start_time and time_limit all parse. It
	 * does not check the paid flag or the question ids. testHeaderFromTestJSONObject either
	 * returns a new header or throws, so reaching the null check always yields true.
	 */
	public static boolean validateImportUrlServerResponse
	(String validateImportUrlServerResponse){
		boolean toReturn = false;
		try{
			JSONObject testAsJSON = new JSONObject(validateImportUrlServerResponse);
			TestHeader header = testHeaderFromTestJSONObject(testAsJSON);
			if(header != null) toReturn = true;
		} catch (IllegalStateException e){
			// no error
			toReturn = false;
		} catch (JSONException e){
			toReturn = false;	
		}
		return toReturn;
	}
	

	/**
	 * Like the two helpers below, this throws JSONException when the key is missing or holds the
	 * wrong type, and callers treat that as a bad test object.
	 */
	private static long idForTestJSONObject(JSONObject testObject) throws JSONException{
		if(testObject == null) throw new IllegalArgumentException();
		return testObject.getLong(syncFacebookTestIdKey);
	}

	private static String testLinkForTestJSONObject(JSONObject testObject) throws JSONException{
		if(testObject == null) throw new IllegalArgumentException();
		return testObject.getString(syncFacebookTestLinkKey);
	}

	private static boolean testJSONObjectIsPaidFor(JSONObject testObject) throws JSONException{
		if(testObject == null) throw new IllegalArgumentException();
		return testObject.getBoolean(syncFacebookPaidKey);
	}
	
	/**
	 * Builds a header from a test object. start_time is read as text and parsed as epoch
	 * milliseconds; for example "1400000000000" becomes new Date(1400000000000L). Text that does
	 * not parse raises IllegalStateException instead of JSONException, so callers need both
	 * catches.
	 */
	private static TestHeader testHeaderFromTestJSONObject(JSONObject testObject) 
			throws JSONException{
		if(testObject == null) throw new IllegalArgumentException();
		
		long id = testObject.getLong(syncFacebookTestIdKey);
		
		String questionSubject = testObject.getString(syncFacebookQuestionSubjectKey);
		Date startTime;
		try{
			String startTimeString = testObject.getString(syncFacebookTestStartTimeKey);
			long timeValue = Long.parseLong(startTimeString);
			startTime = new Date(timeValue); 
			
		} catch (NumberFormatException e){
			throw new IllegalStateException();
		}
		
		
		int hoursLength = testObject.getInt(syncFacebookTestHourLengthKey);
		// Headers built from server data always start out as not expired.
		boolean expired = false;
		
		return new TestHeader(id, questionSubject, startTime, hoursLength, expired);	
	}

	/**
	 * Resolves each question id by looking first in QuestionModel, then in idQuestions, then in
	 * userIdQuestions, and sorts the results into standard and custom lists. For example, ids [3,
	 * 8], with 3 known to QuestionModel and 8 only in userIdQuestions, give questions [q3] and
	 * userQuestions [u8].
	 */
	private static Test testFromTestHeaderAndTestJSONObject(HashMap<Long, 
			SingleQuestionAnswerSet> idQuestions, 
			HashMap<Long, UserQuestionAnswerSet> userIdQuestions,
			TestHeader header, JSONObject testObject) throws JSONException{
		if(idQuestions == null || userIdQuestions == null || header == null || 
				testObject == null) throw new IllegalArgumentException();
		
		String questionSubject = header.getQuestionSubject();
		ArrayList<UserQuestionAnswerSet> userQuestions = new ArrayList<UserQuestionAnswerSet>();
		ArrayList<SingleQuestionAnswerSet> questions = new ArrayList<SingleQuestionAnswerSet>();
		
		JSONArray questionIds = testObject.getJSONArray(syncFacebookQuestionIdsKey);
		for(int i = 0; i < questionIds.length(); i++){
			long id = questionIds.getLong(i);
			

			SingleQuestionAnswerSet toAdd = 
					QuestionModel.getSharedInstance(QuestionModel.pApp).
					getQuestionForId(id);
			UserQuestionAnswerSet toAddUser = null;
			
			
			if(toAdd == null) toAdd = idQuestions.get(id);
			// The user map is consulted only when both standard sources miss, so an id found in a
			// standard source is always treated as standard.
			if(toAdd == null) toAddUser = userIdQuestions.get(id);
			
			if(toAdd != null){
				questions.add(toAdd);
			} else if(toAddUser != null){
				userQuestions.add(toAddUser);
			} else {
				// This means that we don't have the question info for getting questions
				throw new IllegalStateException();
			}
		}
		
		Date startTime = header.getStartTime();
		int hourLength = header.getHoursLength();
		
		Test toReturn = new Test(questionSubject, questions, userQuestions, startTime, hourLength);
		return toReturn;
	}
	
	
	
	/**
	 * Reads a custom question's text and answers. Unlike questionAnswerSetFromJSONObject, an
	 * answer that getString rejects makes the whole question throw instead of being skipped.
	 */
	private static UserQuestionAnswerSet userQuestionAnswerSetFromJSONObject
	(JSONObject jsonObject) throws JSONException{
		if(jsonObject == null) throw new IllegalArgumentException();
		
		String question = jsonObject.getString(syncFacebookQuestionTextKey);

		ArrayList<String> answers = new ArrayList<String>();
		JSONArray answersJSON = jsonObject.getJSONArray(syncFacebookQuestionAnswersKey);
		for(int i = 0; i < answersJSON.length(); i++){
			String toAdd = answersJSON.getString(i);
			answers.add(toAdd);
		}
		
		UserQuestionAnswerSet questionSet = new UserQuestionAnswerSet(question, answers);
		return questionSet;
		
	}
	
	
	// questions
	public static String getQuestionDataStringFromIds(ArrayList<Long> idsToFetch, 
			String languageCode){
		// Lists the ids in their given order next to the language code. The lists returned by the
		// questionsToFetch methods fit the idsToFetch argument directly.
		if(idsToFetch == null || languageCode == null) throw new IllegalArgumentException();
		String toReturn = "";
		
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, getOldQuestionsRequestType);
			topLevelObject.put(oldQuestionsLanguageKey, languageCode);
			
			JSONArray questionsIdsJsonArray = new JSONArray();
			for(int i = 0; i < idsToFetch.size(); i++){
				Long toAdd = idsToFetch.get(i);
				
				questionsIdsJsonArray.put(toAdd);
			}
			topLevelObject.put(oldQuestionsIdsKey, questionsIdsJsonArray);
			toReturn = topLevelObject.toString();
		} catch (JSONException e){
			// do nothing
		}
		return toReturn;	
	}
	
	/**
	 * Adds custom questions to userQuestions and userIdQuestions, and standard ones to questions
	 * and idQuestions. The first object that fails to parse ends the loop: entries added before it
	 * stay, and the caller is not told of the failure.
	 */
	public static void fillQuestionsFromQuestionDataServerResponse
	(String serverResponse, ArrayList<SingleQuestionAnswerSet> questions,
			HashMap<Long, SingleQuestionAnswerSet> idQuestions,
			ArrayList<UserQuestionAnswerSet> userQuestions,
			HashMap<Long, UserQuestionAnswerSet> userIdQuestions){
		if(serverResponse == null || questions == null || idQuestions == null || 
				userQuestions == null || userIdQuestions == null) 
			throw new IllegalArgumentException();
		
		try{
			JSONObject topLevelObject = new JSONObject(serverResponse);
			JSONArray questionsJSON = topLevelObject.getJSONArray(oldQuestionsQuestionsKey);
			for(int i = 0; i < questionsJSON.length(); i++){
				JSONObject questionObject = questionsJSON.getJSONObject(i);
				boolean isCustomUserQuestion = JSONObjectIsCustomUserQuestion(questionObject);
				if(isCustomUserQuestion){
					// A custom question without a readable id is stored under key -1, and a later
					// one like it replaces that map entry while both remain in the list.
					long id = userQuestionIdFromJSONObject(questionObject);
					UserQuestionAnswerSet userQuestion = 
							userQuestionAnswerSetFromJSONObject(questionObject);
					userQuestions.add(userQuestion);
					userIdQuestions.put(id, userQuestion);
				} else {
					SingleQuestionAnswerSet question = 
							questionAnswerSetFromJSONObject(questionObject);
					idQuestions.put(question.getId(), question);
					questions.add(questionAnswerSetFromJSONObject(questionObject));
				}
			}
		} catch(JSONException e){
			// error from parsing, too bad
		}
	}
	

	/**
	 * A missing or non-string type yields false, so that object is parsed as a standard question,
	 * which then requires an id.
	 */
	private static boolean JSONObjectIsCustomUserQuestion(JSONObject questionObject)
	{
		if(questionObject == null) throw new IllegalArgumentException();
		boolean toReturn = false;
		try{
			String type = questionObject.getString(oldQuestionsTypeKey);
			if(type.equals(oldQuestionCustomType)) toReturn = true;
		} catch (JSONException e){
			
		}
		return toReturn;
	}
	
	/**
	 * Returns -1 when the id is missing or not a number, rather than throwing.
	 */
	private static long userQuestionIdFromJSONObject(JSONObject questionObject){
		if(questionObject == null) throw new IllegalArgumentException();
		long toReturn = -1;
		try{
			toReturn = questionObject.getLong(oldQuestionsIdKey);
		} catch (JSONException e){
			toReturn = -1;
		}
		return toReturn;
	}

	/**
	 * Requires id, text and an answers array. An answer that getString rejects is dropped and
	 * later answers move up, so answer positions can shift.
	 */
	private static SingleQuestionAnswerSet questionAnswerSetFromJSONObject
			(JSONObject jsonObject) throws JSONException{
		
		if(jsonObject == null) throw new IllegalArgumentException();
		
		long questionId = jsonObject.getLong(oldQuestionsIdKey);
		String question = jsonObject.getString(oldQuestionsTextKey);
		
		JSONArray answersJSON = jsonObject.getJSONArray(oldQuestionsAnswersKey);
		ArrayList<String> answers = new ArrayList<String>();
		for(int i = 0; i < answersJSON.length(); i++){
			try{
				String toAdd = answersJSON.getString(i);
				answers.add(toAdd);
			} catch (JSONException e){
				// don't care about fixing just add next answer
			}
		}
		
		SingleQuestionAnswerSet questionSet = new SingleQuestionAnswerSet(questionId, question, 
				answers);
		return questionSet;
	}

	
	
	// make test
	public static String makeTestStringFromTest(String srl, Test newTest, Bitmap previewImage){
		// Only newTest must be non-null; srl and previewImage may be null. JSONObject.put with a
		// null value removes the mapping, so a null srl leaves its key out of the request.
		if(newTest == null) throw new IllegalArgumentException();
		
		String toReturn = "";
		try{
			JSONObject dataObject = new JSONObject();
			dataObject.put(srlTypeKey, srl);
			dataObject.put(requestTypeKey, makeTestRequestType);
			dataObject.put(makeTestQuestionSubjectKey, newTest.getQuestionSubject());
                        
                        // Without a preview image, picture_data is still sent, as an empty string.
                        String encodedImageString = "";
			
			if(previewImage != null){
                            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                            // The compressed bytes are Base64 encoded with NO_WRAP, so the string
                            // carries no line breaks inside the JSON value.
                            previewImage.compress(Bitmap.CompressFormat.PNG, 30, imageStream);
                            encodedImageString = Base64.encodeToString(imageStream.toByteArray(), Base64.NO_WRAP);
                            
                            Log.d(TAG, "encodedPreviewImage:" + encodedImageString);
                            try {
                                        imageStream.close();
                            } catch (IOException e) {
                                // ignore
                            }
			}
			
                        dataObject.put(makeTestPreviewImageKey, encodedImageString);
			
			JSONArray questionArray = new JSONArray();
			// Standard questions go out as ids in test order, while custom questions go out as
			// full objects under custom_questions.
			ArrayList<Long> questionIds = getIdsForQuestionsInTest(newTest);
			for(int i = 0; i < questionIds.size(); i++){
				long questionId = questionIds.get(i);
				questionArray.put(questionId);
			}
			dataObject.put(makeTestQuestionIdsKey, questionArray);
			
			JSONArray customArray = arrayForUserQuestions(newTest.getUserQuestions());
			dataObject.put(makeTestUserQuestionsKey, customArray);
			
			// ADD TIME LENGTH AND START TIME
			dataObject.put(makeTestTimeLimitKey, newTest.getHourLength());
			// The start time is sent as epoch milliseconds, the same value
			// testHeaderFromTestJSONObject parses back from start_time.
			dataObject.put(makeTestStartTimeKey, newTest.getStartTime().getTime());
			
			toReturn = dataObject.toString();
		} catch (JSONException e){
			// error
		}
		return toReturn;
	}
	
	/**
	 * Collects the ids of the test's standard questions in their order, for the question_ids
	 * array.
	 */
	private static ArrayList<Long> getIdsForQuestionsInTest(Test newTest){
		if(newTest == null) throw new IllegalArgumentException();
		ArrayList<Long> idList = new ArrayList<Long>();
		ArrayList<SingleQuestionAnswerSet> questions = newTest.getQuestions();
		for(int i = 0; i < questions.size(); i++){
			SingleQuestionAnswerSet question = questions.get(i);
			long id = question.getId();
			idList.add(id);
		}
		return idList;
	}
	
	/**
	 * A question whose object cannot be built is left out, so the array can be shorter than the
	 * list.
	 */
	private static JSONArray arrayForUserQuestions(ArrayList<UserQuestionAnswerSet> questionList){
		if(questionList == null) throw new IllegalArgumentException();
		JSONArray toReturn = new JSONArray();
		for(int i = 0; i < questionList.size(); i++){
			try{
				UserQuestionAnswerSet questionSet = questionList.get(i);
				
				JSONObject questionObject = objectForUserQuestionAnswerSet(questionSet);
				toReturn.put(questionObject);
			} catch (JSONException e){
				// don't care just put in next item
			}
		}
		return toReturn;
	}
	
	/**
	 * Each custom question is sent with its text, its index and an answers entry.
	 */
	private static JSONObject objectForUserQuestionAnswerSet(UserQuestionAnswerSet questionSet) 
			throws JSONException{
		if(questionSet == null) throw new IllegalArgumentException();
		JSONObject toReturn = new JSONObject();
		toReturn.put(makeTestUserQuestionTextKey, questionSet.getQuestion());
		toReturn.put(makeTestUserQuestionsIndexKey, questionSet.getQuestionIndex());
                toReturn.put(makeTestUserQuestionAnswersKey, "");
		return toReturn;
	}
	
	/**
	 * Returns null if test_id or question_link is missing. Once both are read the result object
	 * exists, so a missing error or UseCoin key still returns it, with those fields left unset by
	 * this method.
	 */
	public static MakeTestResult getMakeTestResultFromServerResponse(String response){
		if(response == null) throw new IllegalArgumentException();
		MakeTestResult toReturn = null;
		
		try{
			JSONObject topLevelObject = new JSONObject(response);
			long id = topLevelObject.getLong(makeTestIdKey);
			String generalLink = topLevelObject.getString(makeTestQuestionLinkKey);
			
			toReturn = new MakeTestResult();
			toReturn.testId = id;
			toReturn.generalLink = generalLink;
			
                        toReturn.error = topLevelObject.getString(errorKey);
                        
                        toReturn.useCoin = topLevelObject.getString(useCoinKey);
		} catch (JSONException e){
			// do nothing
		}
		
		return toReturn;
	}
	
	
	// time extension
	public static String extendTestStringFromExtendTime(TestHeader header, int timeToExtend){
		// Sends the header's test id with the number of hours to add; timeToExtend is not
		// range-checked.
		if(header == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, extensionRequestType);
			topLevelObject.put(extensionTestIdKey, header.getId());
			topLevelObject.put(extensionHoursToAddKey, timeToExtend);
			toReturn = topLevelObject.toString();
		} catch (JSONException e){
			// do nothing
		}
		return toReturn;
	}
	
	public static int getHoursFromServerResponse(String response){
		if(response == null) throw new IllegalArgumentException();
		// -1 is returned when new_hours is missing or the response does not parse, so any
		// non-negative value comes from the server.
		int toReturn = -1;
		try{
			JSONObject topLevelObject = new JSONObject(response);
			toReturn = topLevelObject.getInt(extensionLengthKey);
		} catch (JSONException e){
			// do nothing
		}
		return toReturn;
	}
	
	
	// get test results
	public static String testResultsStringFromTestHeader(TestHeader header){
		// Builds the result request, which needs only the header's test id.
		if(header == null) throw new IllegalArgumentException();
		String toReturn = "";
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, resultRequestType);
			topLevelObject.put(getResultTestIdKey, header.getId());
			toReturn = topLevelObject.toString();
		} catch (JSONException e){
			// do nothing
		}
		return toReturn;
	}
	
	
	/**
	 * Builds TestResults from the per-question answer counts and the statistics array. A missing
	 * key or a bad entry in either part makes the whole result null.
	 */
	public static TestResults getTestResultsFromServerResponse(String response){
		if(response == null) throw new IllegalArgumentException();
		TestResults toReturn = null;
		
		try{
			JSONObject topLevelObject = new JSONObject(response);
			ArrayList<ArrayList<Integer>> responseDistributions = 
					new ArrayList<ArrayList<Integer>>();
			
			JSONArray distros = topLevelObject.getJSONArray(getResultResponseDistributionsKey);
			for(int i = 0; i < distros.length(); i++){
				ArrayList<Integer> responseDistribution = new ArrayList<Integer>();
				
				JSONArray responseDistributionJSON = distros.getJSONArray(i);
				for(int j = 0; j < responseDistributionJSON.length(); j++){
					int numResponses = responseDistributionJSON.getInt(j);
					responseDistribution.add(numResponses);
				}
				responseDistributions.add(responseDistribution);
			}
			
			ArrayList<Double> standardDeviations = new ArrayList<Double>();
			ArrayList<Double> averages = new ArrayList<Double>();
			// Standard deviations and averages are kept in parallel lists at the same index. For
			// example, [{"stdev":0.5,"avg":1.2}] gives [0.5] and [1.2]; their length is not
			// compared with the number of distributions.
			JSONArray statistics = topLevelObject.getJSONArray(getResultStatisticsKey);
			for(int i = 0; i < statistics.length(); i++){
				JSONObject statisticObject = statistics.getJSONObject(i);
				double std = statisticObject.getDouble(getResultStdDevKey);
				double avg = statisticObject.getDouble(getResultAverageKey);
				standardDeviations.add(std);
				averages.add(avg);
			}
			
			toReturn = new TestResults(responseDistributions, standardDeviations, averages);
		} catch (JSONException e) {
			// do nothing
		}
		
		return toReturn;
	}

	public static boolean areTestResultsPaidFor(String response){
		if(response == null) throw new IllegalArgumentException();
		// A missing or unreadable paid flag reads as not paid.
		boolean toReturn = false;
		
		try{
			JSONObject topLevelObject = new JSONObject(response);
			toReturn = topLevelObject.getBoolean(getResultTestPaidForKey);
		} catch(JSONException e){
			// do nothing
		}
		
		return toReturn;
	}
	
	public static boolean isTestExpiredFromServerResponse(String response){
		if(response == null) throw new IllegalArgumentException();
		// A missing or unreadable test_expired flag reads as not expired.
		boolean toReturn = false;
		
		try{
			JSONObject topLevelObject = new JSONObject(response);
			toReturn = topLevelObject.getBoolean(getResultTestExpiredKey);
		} catch(JSONException e){
			// do nothing
		}
		
		return toReturn;
	}
	
	// send purchases
	public static String sendPurchasesStringWithIds(ArrayList<Long> idsToSend){
		// The ids are copied into the JSON array in list order under the tests key.
		String toReturn = "";
		
		try{
			JSONObject topLevelObject = new JSONObject();
			topLevelObject.put(requestTypeKey, sendPurchasesRequestType);
			JSONArray ids = new JSONArray(idsToSend);
			topLevelObject.put(purchasesTestIdsKey, ids);
			toReturn = topLevelObject.toString();
		} catch (JSONException e){
			// do nothing
		}
		return toReturn;
	}
}
