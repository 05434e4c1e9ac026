package com.quaratra.survey.util.shorteners;

import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.BitlyException;
import com.rosaloves.bitlyj.ShortenedUrl;
import com.rosaloves.bitlyj.Url;

public class BitlyShortener {
	
	/**
	 * This is matched as a plain substring after lowercasing, not as a regex, so the dot is
	 * literal. Any URL containing "bit.ly/", including in a query string, passes.
	 */
	private final static String URL_LOOKUP_REGEX = "bit.ly/";
	
	private final static String bitlyUsername = "YOUR_BITLY_USERNAME";
	private final static String bitlyApiKey = "YOUR_BITLY_API_KEY";
	
	/***
	 * Shortens a given URL using Bit.ly
	 * @param url - The given URL
	 * @return - The shortened URL
	 * @throws ShortenUrlException
	 */
	public static String shortenUrl(String url) throws ShortenUrlException {

		// Validate param
		if(url == null)
			throw new IllegalArgumentException("URL expected");
		
		String shortUrl = null;
		
		try {
			// A new client is built per call with the fixed credentials. No connection state is
			// kept between calls.
			ShortenedUrl shortUrlObj = Bitly.as(bitlyUsername, bitlyApiKey).call(Bitly.shorten(url));
			shortUrl = shortUrlObj.getShortUrl();
		}
		catch (BitlyException e) {
			// Any library failure is reported with this one message. The original exception is
			// dropped.
			throw new ShortenUrlException("bit.ly RATE_LIMIT_EXCEEDED or error contacting bit.ly servers");
		}
		
		// Check that we got a legit short URL
		if(shortUrl == null)
			throw new ShortenUrlException();

		return shortUrl;

	}

	/***
	 * Gets the original URL from a given a shortened bit.ly URL
	 * @param shortUrl - The shortened bit.ly URL
	 * @return - The original URL
	 * @throws ShortenUrlException
	 */
	public static String lookupShortUrl(String shortUrl) throws ShortenUrlException {

		// Validate param
		if(shortUrl == null)
			throw new IllegalArgumentException("bit.ly URL expected");
		
		// Validate that this is a bit.ly URL
		if(!shortUrl.toLowerCase().contains(URL_LOOKUP_REGEX))
			throw new ShortenUrlException("Not a valid bit.ly short URL");
		
		Url lookupObj = null;
		
		try {
			lookupObj = Bitly.as(bitlyUsername, bitlyApiKey).call(Bitly.expand(shortUrl));
		}
		catch (BitlyException e) {
			throw new ShortenUrlException("bit.ly RATE_LIMIT_EXCEEDED or error contacting bit.ly servers");
		}
		
		if(lookupObj == null)
			throw new ShortenUrlException();
		
		String longUrl = lookupObj.getLongUrl();
		// An empty long URL is rejected as well as a null result object.
		if(longUrl.length() <= 0)
			throw new ShortenUrlException();
		
		return longUrl;

	}
	
	/***
	 * Checks whether a given URL is a valid bit.ly URL
	 * @param url - The given URL
	 * @return - Whether it's a valid bit.ly URL
	 */
	public static Boolean validateShortUrl(String url) {
		
		if(url == null)
			return false;
		
		// This returns false for null rather than throwing, unlike the lookup and shorten methods.
		return (url.toLowerCase().contains(URL_LOOKUP_REGEX));
		
	}

}
