/*
 * Checked exception that the shortener classes throw when shortening or lookup fails, optionally
 * carrying a message.
 */
package com.quaratra.survey.util.shorteners;

public class ShortenUrlException extends Exception {

	private static final long serialVersionUID = 523058793021492029L;
	
	public ShortenUrlException() {
		
	}
	
	public ShortenUrlException(String errorMessage) {
		
		super(errorMessage);
		
	}

}
