/*
 * Plain holder for a test-making result: a numeric id, a link, a coin value and an error text,
 * kept in public fields that callers set directly.
 */
package com.quaratra.survey.model;

class MakeTestResult {

	/*======================================================================*\|*|| #Debugging
	 *|*======================================================================
	\*======================================================================*/
	
	private static final String	TAG						= "MakeTestResult";
	private static final boolean	DEBUG					= false;
	
	/*======================================================================*\|*|| #Public Data Nodes
	 *|*======================================================================
	\*======================================================================*/

	public long					testId					= 0;
	public String					generalLink				= null;
	public String					useCoin					= null;
	public String					error					= null;
	
	/**
	 * Leaves testId at 0 and every string null, so 0 and null mean not yet filled.
	 */
	public MakeTestResult() {
		this.testId = 0;
		this.generalLink = null;
	}
	
	/**
	 * Sets only the id and link; useCoin and error stay null until assigned.
	 */
	public MakeTestResult( long testId, String glink ) {
		this.testId = testId;
		this.generalLink = glink;
	}
}
