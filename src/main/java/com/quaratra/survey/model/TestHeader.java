package com.quaratra.survey.model;

import java.util.Date;

/**
 * Keeps the id, subject and start time fixed once built. The expired flag, sync flag and hours
 * length change only through package-private setters.
 */
public class TestHeader
{
	private static final boolean DEBUG = false;
	private static final String TAG = "TestHeader";

	private long mId;
	private String mQuestionSubject;		// the theme for the group of questions in this test
	private Date mStartTime;				// the time when this test was created
	private int mHoursLength;				// the length of time for which the test is open for responses before we stop counting responses
	private boolean mExpired;
	private boolean mSynced;

	/**
	 * Subject and start time must be non-null. The id and hours length are not checked. theFlag
	 * sets the initial expired state.
	 */
	public TestHeader(long theId, String theSubject, Date theStartTime, int theHoursLength, boolean theFlag)
	{
		if ((theSubject == null) || (theStartTime == null)) 
		{
			throw new IllegalArgumentException();
		}

		mId = theId;
		mQuestionSubject = theSubject;
		mStartTime = theStartTime;
		mHoursLength = theHoursLength;
		mExpired = theFlag;
		mSynced = true; 	// New headers start out synced.
	}

	public String getQuestionSubject()
	{
		return mQuestionSubject;
	}

	public Date getStartTime()
	{
		return mStartTime;
	}

	public int getHoursLength()
	{
		return mHoursLength;
	}

	public long getId()
	{
		return mId;
	}

	boolean isExpired()
	{
		return mExpired;
	}

	/**
	 * Expiry only ever goes one way here: this class has no call that clears it.
	 */
	void setExpired()
	{
		mExpired = true;
	}

	public boolean isSynced()
	{
		return mSynced;
	}

	void setSynced(boolean sync)
	{
		mSynced = sync;
	}

	void setHoursLength(int newLength)
	{
		mHoursLength = newLength;
	}

}
