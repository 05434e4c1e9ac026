package com.quaratra.survey.model;

import java.util.ArrayList;

/**
 * Holds the result lists for one test. The lists are kept by reference, not copied.
 */
public class TestResults {
    
    private static final String TAG = "TestResults";
    
    private static final boolean DEBUG = false;
    
    // ===============================
    // ====== Fundamental Data =======
    // ===============================
    
	// -- Favorite response: mResponseDistributions [0]~[mResponseDistributions.size -1] : ArrayList<Integer>
	// -- Standard Deviations: mStdDevs [0]~[mStdDevs.size -1] : Double
	// -- Averages: mAverages [0]~[mAverages.size -1] : Double
	private ArrayList<ArrayList<Integer>> mResponseDistributions;//mArrayList<Integer> for favorite response
	private ArrayList<Double> mStdDevs;									//depend on mResponseDistributions number.
	private ArrayList<Double> mAverages;								//depend on mResponseDistributions number.
	
    
	// -- intiialize constructure - mResponseDistributions,&mStdDevs,&mAverages
	public TestResults(ArrayList<ArrayList<Integer>> responseDistros, ArrayList<Double> stdDevs, ArrayList<Double> averages) {

	    if (responseDistros == null) {
		    throw new IllegalArgumentException();
		}
		mResponseDistributions = responseDistros;
		// stdDevs and averages are not null-checked and may be null.
		mStdDevs = stdDevs;
		mAverages = averages;
	}
	

	/**
	 * This constructor sets only the distributions, so getStandardDeviations and getAverages
	 * return null for objects built this way.
	 */
	public TestResults(ArrayList<ArrayList<Integer>> responseDistros) {
		
	    if (responseDistros == null) {
	        throw new IllegalArgumentException();
	    }
	    
	    mResponseDistributions = responseDistros;
	}
	
	// -- getter 
	public ArrayList<ArrayList<Integer>> getResponseDistributions() {
		// This returns the internal list itself, so changes made by the caller are visible inside
		// this object.
		return mResponseDistributions;
	}
	
	public ArrayList<Double> getStandardDeviations() {
		return mStdDevs;
	}
	
	public ArrayList<Double> getAverages() {
		return mAverages;
	}

}
