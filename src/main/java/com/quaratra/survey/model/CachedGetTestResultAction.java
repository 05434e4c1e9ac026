package com.quaratra.survey.model;

import android.util.Log;

/**
 * Runnable that gives the contained TestResults object to the end user when run.
 */
class CachedGetTestResultAction implements Runnable
{
	private static final boolean DEBUG = true;
	private static final String TAG = CachedGetTestResultAction.class.getSimpleName();

	private TestResults mTestResults;
	private TestModel.TestResultCallback mCallback;

	/** Throws an IllegalArgumentException if testResults is null.  */
	public CachedGetTestResultAction(TestResults testResults, TestModel.TestResultCallback callback)
	{
		Log.e(TAG, "CachedGetTestResultAction-CachedGetTestResultAction");
		
		if (testResults == null) {
			// Results must be non-null because run passes them straight to the callback.
			throw new IllegalArgumentException();
		} 
		
		mTestResults = testResults;
		mCallback = callback;
	}

	public void run() {
		Log.e(TAG, "CachedGetTestResultAction-CachedGetTestResultAction");
		
		boolean completed = true;
		
		if (mCallback != null) {
			mCallback.testResults(mTestResults, completed, false);
		}
	}
}
