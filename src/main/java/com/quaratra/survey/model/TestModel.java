/*
 * Holds the app's stored test headers as a process-wide singleton and hands each server operation
 * to a worker thread. Building the singleton loads the saved account id and header list from disk,
 * prunes invalid test data, and saves the pruned list back, so initializeTestModel or
 * getSharedInstance must run before any instance method. Request methods wrap a server or cache
 * action in a new Thread, start it and return at once; outcomes come back through the nested
 * callback interfaces. Index-based methods check the index against the current header list, and
 * methods that change the list write it back with saveTestHeaders.
 */
package com.quaratra.survey.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class TestModel 
{
	private static final boolean DEBUG = false;
	private static final String TAG = "TestModel";

	// Members
	static Context pApp;
	/**
	 * These static handles, with pApp above, are set by initializeTestModel before the constructor
	 * runs, so they are already in place when the constructor reads from disk.
	 */
	static File pFilesDir;
	static File pCacheDir;
	/**
	 * Sync, import and create actions get this same TestSet, so their worker threads share it with
	 * this model.
	 */
	private TestSet mTests = new TestSet();
	/**
	 * Loaded by readFacebookId in the constructor; after that only internalSetFacebookId changes
	 * it, and that method also writes it to disk.
	 */
	private String mFacebookId = null;

	/**
	 * Returns at once with no result; the outcome is reported through the callback handed to the
	 * action running on the new thread.
	 */
	public void makeBillingRequest(BillingRequestCallback callback, String paymentType, String fbUserId, String ptrId)
	{
		ServerGetBillingRequestAction action = new ServerGetBillingRequestAction(callback, paymentType, fbUserId, ptrId);
		Thread resultThread = new Thread(action);
		resultThread.start();
	}
	
	public void makeNewTestRemove(NewTestRemoveCallback callback, String testId, String srl)
	{
		ServerGetNewTestRemoveAction action = new ServerGetNewTestRemoveAction(callback, testId, srl);
		Thread resultThread = new Thread(action);
		resultThread.start();
	}
	
	public void makeNewTestAnswerDetail(NewTestAnswerDetailCallback callback, String testId, String url)
	{
		ServerGetNewTestAnswerDetailAction action = new ServerGetNewTestAnswerDetailAction(callback, testId, url);
		Thread resultThread = new Thread(action);
		resultThread.start();
	}
		
	public void makeNewTestAnswer(NewTestAnswerCallback callback, String srl)
	{
		ServerGetNewTestAnswerAction action = new ServerGetNewTestAnswerAction(callback, srl);
		Thread resultThread = new Thread(action);
		resultThread.start();
	}
	
	
	public interface BillingRequestCallback
	{
		public void billingRequestCreated(boolean success, String orderId);
	}
	
	public interface NewTestRemoveCallback
	{
		public void newTestRemoveResultsCreated(boolean success, String testId );
	}
	
	public interface NewTestAnswerDetailCallback
	{
		public void newTestAnswerDetailResultsCreated(boolean success, ArrayList<AnswerDetail> answerDetails, String testUrl, String answerShareUrl);
	}
	
	public interface NewTestAnswerCallback
	{
		public void newTestAnswerResultsCreated(boolean success, ArrayList<Answer> answers);
	}

	public interface LinkFacebookCallback
	{
		public void linked(boolean success);
	}
	
	public interface SyncFacebookCallback
	{
		public void synced(boolean success, ArrayList<Long> purchases);
	}
	
	public interface ImportUrlCallback
	{
		public void imported(boolean success, boolean pastTestNotFutureTest);
	}
	
	public interface TestResultCallback
	{
		public void testResults(TestResults results, boolean synchronousCall, boolean failure);
	}
	
	public interface NewTestCallback
	{
		public void testCreated(boolean success, String generalLink, TestHeader testHeader, String useCoin);
	}
	
	public interface NewUserQuestionCallback
	{
		public void userQuestionCreated(boolean success, String userQuestionIndex, String userCoin, String[] answerArray);
	}
	
	public interface TestExtensionCallback
	{
		public void testExtended(boolean success, int newFinalResponseTimeLimitHours);
	}
	
	// Model methods
	private TestModel() 
	{
		// Order matters: the headers must be in mTests before the invalid-data sweep runs over
		// them, and the save afterwards persists whatever the sweep removed.
		readFacebookId();
		readTestHeaders();
		
		TestModelIo.clearInvalidTestFilesAndTestHeaderData(mTests);
		saveTestHeaders();
	}
	
	/**
	 * Only the first call with a non-null context builds the singleton, and later calls change
	 * nothing, though a null context still throws. The application context is stored, not the
	 * context passed in.
	 */
	public static void initializeTestModel( Context app) 
	{
		if (app == null) throw new IllegalArgumentException();
		if (pSingleton == null)
		{
			pApp = app.getApplicationContext();
			pFilesDir = app.getFilesDir();
			pCacheDir = app.getCacheDir();
			
			pSingleton = new TestModel();
		}
	}
	
	/**
	 * Lazily initializes on first use; with no instance yet and a null app, initializeTestModel
	 * throws IllegalArgumentException.
	 */
	public static TestModel getSharedInstance( Context app) 
	{
	    if (pSingleton == null) 
	    {
	    	TestModel.initializeTestModel(app);
	    }
	    
	    return pSingleton;             
	}
	
	/**
	 * Leaves mFacebookId unchanged: the action gets the current id and the new one, and the stored
	 * value moves only through internalSetFacebookId.
	 */
	public void setFacebookId( String id, LinkFacebookCallback callback)
	{
		Thread setIdThread = new Thread(new ServerLinkFacebookAction( mFacebookId, id, callback));
		setIdThread.start();
	}
	
	public void syncWithFacebook( String userId, SyncFacebookCallback callback)
	{
		Thread syncTestsThread = new Thread(new ServerSyncFacebookAction( userId, mTests, callback));
		syncTestsThread.start();
	}
	
	public void importTestFromUrl( String importUrl, ImportUrlCallback callback)
	{
		Thread importTestThread = new Thread(new ServerImportUrlAction( importUrl, mTests, callback));
		importTestThread.start();
	}
	
	/**
	 * Substitutes urlId for the %s placeholder to form the import address, then proceeds exactly
	 * as importTestFromUrl does.
	 */
	public void importTestFromUrlId( String urlId, ImportUrlCallback callback)
	{
		String importUrl = String.format("http://polls.example/answer.asp?id=%s", urlId);
		Thread importTestThread = new Thread(new ServerImportUrlAction( importUrl, mTests, callback));
		importTestThread.start();
	}
	
	public ArrayList<TestHeader> getStoredTests()
	{
		return mTests.getTestHeaders();
	}
	
	/**
	 * Ids come back in the same order as the stored headers; with no headers the list is empty.
	 */
	public ArrayList<Long> getAllStoredTestIds()
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		
		ArrayList<TestHeader> headers = getStoredTests();
		for(TestHeader test : headers)
		{
			ids.add(test.getId());
		}
		
		return ids;
	}
	
	/**
	 * When the test body can't be read, the header is dropped, the list saved, the test's files
	 * cleared and null returned. Later indexes shift down: with three headers, a failed read at
	 * index 1 moves the former index 2 to index 1.
	 */
	public Test getTestAtIndex( int index)
	{
		if ((index < 0) || (index >= getStoredTests().size())) throw new IllegalArgumentException();
		
		TestHeader testHeader = mTests.getTestHeaders().get(index);
		Test test = TestModelIo.readTestWithTestHeader( mTests.getTestHeaders().get(index));
		
		if( test == null)
		{
			mTests.removeTestHeaderAtIndex(index);
			saveTestHeaders();
			
			if( testHeader != null)
			{
				TestModelIo.clearTestFilesForTestWithTestHeader(testHeader);
			}
		}
		
		return test;
	}
	
	public void getTestResultsForTestAtIndex( int index, boolean forceUpdate, TestResultCallback theCallback)
	{
		if ((index < 0) || (index >= getStoredTests().size())) throw new IllegalArgumentException();
		
		/*  Logic details...
		 * 		if no cached results or forced update, then return server results
		 * 		else if test expired, then return cached results
		 * 		else if no cached update time, then return server results
		 * 		else if time to check for new results is past, then return server results
		 * 		else return cached results
		 */
		
		Runnable action;
		TestHeader testHeader = mTests.getTestHeaders().get(index);
		// Cached results and their update time are read from disk on the calling thread; only the
		// chosen action runs on the worker thread.
		TestResults testResults = TestModelIo.readResultsForTestWithTestHeader( testHeader);
		Date lastUpdateTime = TestModelIo.readTestResultUpdateTimeForTestWithTestHeader( testHeader);
		
		if( (testResults == null) || forceUpdate)
		{
			// This is the first time we've requested results for this sample, or we're forcing an update. We should connect to the server.
			action = new ServerGetTestResultAction( testHeader, testResults, theCallback);
		}
		else if( testHeader.isExpired())
		{
			// This test has expired. Just use the existing cache. No need to go to the server. 
			action = new CachedGetTestResultAction(testResults, theCallback);
		}
		else if( lastUpdateTime == null)
		{
			// This test hasn't expired, but we don't have a cached date. Connect to server. 
			action = new ServerGetTestResultAction( testHeader, testResults, theCallback);
		}
		else 
		{
			// Check the server for new results at most once a minute.
			double updateCheckTimeDiffMs = ServerConfiguration.TEST_RESULTS_CACHE_TIMEOUT;		
			
			Date timeNow = new Date();
			// The comparison below is strict, so an age equal to the timeout still uses the cache:
			// with a timeout of 60000, an age of 60000 ms stays cached and 60001 ms goes to the
			// server.
			double msSinceUpdate = timeNow.getTime() - lastUpdateTime.getTime();
			
			if (msSinceUpdate > updateCheckTimeDiffMs)
			{
				// We're ready to check for updates.
				action = new ServerGetTestResultAction( testHeader, testResults, theCallback);
			}
			else
			{
				// The test hasn't expired, but it's too soon to check for updates. 
				action = new CachedGetTestResultAction(testResults, theCallback);
			}
		}
		
		Thread resultThread = new Thread(action);
		resultThread.start();
	}
	
	public void makeNewTest( String srl, Test test, Bitmap picture, NewTestCallback theCallback)
	{
		if (test == null) throw new IllegalArgumentException();
		
		Thread createTestThread = new Thread(new ServerCreateTestAction( srl, test, picture, mTests, theCallback));
		createTestThread.start();
	}
	
	public void makeNewUserQuestion( String userQuestion, String[] choiceList, NewUserQuestionCallback callback, String srl)
	{
		if (callback == null) throw new IllegalArgumentException();
		
		Thread createUserTestThread = new Thread(new ServerCreateUserQuestionAction( userQuestion, choiceList, callback, srl));
		createUserTestThread.start();
	}
	
	public void requestExtensionForTest( TestHeader testHeader, int newFinalResponseTimeLimitHours, TestExtensionCallback callback)
	{
		// Hours must be at least 1; zero or a negative value throws before any thread starts.
		if ((testHeader == null) || (newFinalResponseTimeLimitHours <= 0)) throw new IllegalArgumentException();
		
		Thread extendTestThread = new Thread(new ServerExtendTestAction( testHeader, newFinalResponseTimeLimitHours, callback));
		extendTestThread.start();
	}
	
	public String getGeneralLinkForTest( TestHeader testHeader)
	{
		if (testHeader == null) throw new IllegalArgumentException();
		
		return TestModelIo.readGeneralLinkWithTestHeader( testHeader);
	}
	
	public int indexForTestHeader( TestHeader testHeader)
	{
		if (testHeader == null) throw new IllegalArgumentException();
		
		// TestHeader does not override equals, so this matches by identity and gives -1 for a
		// separately built header with the same fields.
		return mTests.getTestHeaders().indexOf(testHeader);
	}
	
	public void removeTestAtIndex( int index, String userId)
	{
		if ((index < 0) || (index >= getStoredTests().size())) throw new IllegalArgumentException();
		
		// The header for the unlink action is fetched before local removal; removing first would
		// make get(index) return the next test. Local removal and saving don't wait for the
		// server, and a null userId sends no unlink.
		if( userId != null)
		{
			Thread unlinkTestAction = new Thread(new ServerTestUnlinkAction( userId, mTests.getTestHeaders().get(index)));
			unlinkTestAction.start();
		}
		
		mTests.removeTestHeaderAtIndex( index);
		saveTestHeaders();
	}

	public void purchaseTest( long purchaseTestHash) 
	{
		ArrayList<Long> storedTestHashes = new ArrayList<Long>();
		storedTestHashes.add( purchaseTestHash);
		purchaseTests( storedTestHashes);
	}
	
	public void purchaseTests( ArrayList<Long> purchaseTestHashes)
	{
		Thread purchaseThread = new Thread(new ServerSendPurchasesAction( purchaseTestHashes));
		purchaseThread.start();
	}
	
	void internalSetFacebookId(String facebookid)
	{
		mFacebookId = facebookid;
		saveFacebookId();
	}
	
	// Disk methods
	private void readFacebookId() {
		mFacebookId = TestModelIo.readFacebookId();
	}
	
	private void saveFacebookId() {
    	TestModelIo.writeFacebookId(mFacebookId);
	}
	
	private void readTestHeaders() {
		TestModelIo.readTestHeaders(mTests);
	}
	
	/**
	 * Writes the whole current header list, replacing what was saved; this class calls it after
	 * each local change to the list.
	 */
	void saveTestHeaders() {
		TestModelIo.writeTestHeaders(mTests.getTestHeaders());
	}

	// Singleton object
	private static TestModel pSingleton;		// Singleton object
}
