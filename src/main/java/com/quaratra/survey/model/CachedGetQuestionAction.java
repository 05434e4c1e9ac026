/*
 * Runnable that, when run, reports a successful question update to its callback without doing any
 * work; with a null callback, run does nothing.
 */
package com.quaratra.survey.model;

import android.util.Log;

class CachedGetQuestionAction implements Runnable
{
	private static final boolean DEBUG = true;
	private static final String TAG = CachedGetQuestionAction.class.getSimpleName();

	private QuestionModel.UpdateQuestionCallback mCallback;

	public CachedGetQuestionAction(QuestionModel.UpdateQuestionCallback callback)
	{
		Log.e(TAG, "CachedGetQuestionAction-CachedGetQuestionAction");
		
		mCallback = callback;
	}

	public void run() {
		Log.e(TAG, "CachedGetQuestionAction-run");
		
		boolean updated = true;

		if (mCallback != null) {
			mCallback.updateCompleted(updated);
		}
	}
}
