package com.quaratra.survey.util.shorteners;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class IsgdShortener {
	
	private static final String BASE_URL = "http://is.gd/";
	/**
	 * The long URL is URL-encoded before insertion, because it is sent as a query parameter value.
	 */
	private static final String CREATION_URL_FORMAT = BASE_URL + "create.php?format=json&url=%s";
	private static final String LOOKUP_URL_FORMAT = BASE_URL + "forward.php?format=json&shorturl=%s";
	
	private static final String URL_LOOKUP_REGEX = "is.gd/";
	private static final String originalUrlKey = "url";
	private static final String shortUrlKey = "shorturl";
	private static final String errorMessageKey = "errormessage";

	// Connection attributes
	private static final int connectTimeout = 7500; // In milliseconds
	/**
	 * This is the char chunk size for reading replies. It does not limit reply length.
	 */
	private static final int readBufferSize = 256;

	/***
	 * Shortens a given URL using IS.GD
	 * @param url - The given URL
	 * @return - The shortened URL
	 * @throws ShortenUrlException
	 */
	public static String shortenUrl(String url) throws ShortenUrlException {
		
		// Validate param
		if(url == null)
			throw new IllegalArgumentException("URL expected");
	
		try {
			
			// Format URL
			String encodedUrl = URLEncoder.encode(url, "utf-8");
			String formattedUrl = String.format(CREATION_URL_FORMAT, encodedUrl);
			
			// Get server URL
			URL serverUrl = new URL(formattedUrl);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
	        
			// Set connection parameters
			serverConnection.setRequestMethod("GET");
			serverConnection.setConnectTimeout(connectTimeout);
	        serverConnection.setDoInput(true);
			
			// Get reply stream
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));
			StringBuilder readData = new StringBuilder();
			
			// Read response from server
			char[] readBuffer = new char[readBufferSize];
			int readLen = httpIn.read(readBuffer);
			while(readLen != -1) {
				readData.append(readBuffer, 0, readLen);
				readLen = httpIn.read(readBuffer);
			}
			
			httpIn.close();
				
			JSONObject responseObject = new JSONObject(readData.toString());
			// On failure is.gd replies with "errormessage" instead of "shorturl". That text
			// becomes the exception message. If that key is also absent, getString throws
			// JSONException, which ends in a message-less exception.
			if(!responseObject.has(shortUrlKey)) {
				
				String errorMessage = responseObject.getString(errorMessageKey);
				throw new ShortenUrlException(errorMessage);
				
			}
			
			return responseObject.getString(shortUrlKey);
			
		}
		catch (MalformedURLException e) {
			throw new ShortenUrlException();
		}
		catch (IOException e) {
			throw new ShortenUrlException();
		}
		catch(JSONException jsonEx) {
			throw new ShortenUrlException();
		}
		
	}
	
	/***
	 * Gets the original URL from a given a shortened is.gd URL
	 * @param shortUrl - The shortened is.gd URL
	 * @return - The original URL
	 * @throws ShortenUrlException
	 */
	public static String lookupShortUrl(String shortUrl) throws ShortenUrlException {
		
		// Validate param
		if(shortUrl == null)
			throw new IllegalArgumentException("is.gd URL expected");
		
		// Validate that this is a is.gd URL
		if(!shortUrl.toLowerCase().contains(URL_LOOKUP_REGEX))
			throw new ShortenUrlException("Not a valid is.gd short URL");
		
		try {
			
			// Format URL
			String encodedUrl = URLEncoder.encode(shortUrl, "utf-8");
			String formattedUrl = String.format(LOOKUP_URL_FORMAT, encodedUrl);
			
			// Get server URL
			URL serverUrl = new URL(formattedUrl);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
	        
			// Set connection parameters
			serverConnection.setRequestMethod("GET");
			serverConnection.setConnectTimeout(connectTimeout);
	        serverConnection.setDoInput(true);
			
			// Get reply stream
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));
			StringBuilder readData = new StringBuilder();
			
			// Read response from server
			char[] readBuffer = new char[readBufferSize];
			int readLen = httpIn.read(readBuffer);
			while(readLen != -1) {
				readData.append(readBuffer, 0, readLen);
				readLen = httpIn.read(readBuffer);
			}
			
			httpIn.close();
				
			JSONObject responseObject = new JSONObject(readData.toString());
			// This mirrors shortenUrl: a missing "url" key means is.gd reported an error in
			// "errormessage".
			if(!responseObject.has(originalUrlKey)) {
				
				String errorMessage = responseObject.getString(errorMessageKey);
				throw new ShortenUrlException(errorMessage);
				
			}
			
			return responseObject.getString(originalUrlKey);
			
		}
		catch (MalformedURLException e) {
			throw new ShortenUrlException();
		}
		catch (IOException e) {
			throw new ShortenUrlException();
		}
		catch(JSONException jsonEx) {
			throw new ShortenUrlException();
		}
		
	}
	
	/***
	 * Checks whether a given URL is a valid IS.GD URL
	 * @param url - The given URL
	 * @return - Whether it's a valid IS.GD URL
	 */
	public static Boolean validateShortUrl(String url) {
		
		if(url == null)
			return false;
		
		return (url.toLowerCase().contains(URL_LOOKUP_REGEX));
		
	}
	

}
