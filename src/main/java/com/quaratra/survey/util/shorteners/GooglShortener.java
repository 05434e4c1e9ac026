package com.quaratra.survey.util.shorteners;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglShortener {

	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
	private static final String BASE_URL = "https://www.googleapis.com/";
	/**
	 * The key is carried as a query parameter on every request, not as a header.
	 */
	private static final String CREATION_URL = BASE_URL + "urlshortener/v1/url?key=" + API_KEY;
	private static final String LOOKUP_URL_FORMAT = BASE_URL + "urlshortener/v1/url?key=" + API_KEY + "&shortUrl=%s";
	
	private static final String URL_LOOKUP_REGEX = "goo.gl/";
	private static final String HTTP_URL_LOOKUP_REGEX = "http://goo.gl/";
	private static final String originalUrlKey = "longUrl";
	private static final String shortUrlKey = "id";
	
	// Connection attributes
	private static final int connectTimeout = 7500; // In milliseconds
	private static final int readBufferSize = 256;
	
	/***
	 * Shortens a given URL using Google
	 * @param url - The given URL
	 * @return - The shortened URL
	 * @throws ShortenUrlException
	 */
	public static String shortenUrl(String url) throws ShortenUrlException {

		// Validate param
		if(url == null)
			throw new IllegalArgumentException("URL expected");
		
		try {
			
			// Create URL object
			URL serverUrl = new URL(CREATION_URL);
			HttpURLConnection serverConnection = (HttpURLConnection) serverUrl.openConnection();
	        
			// Set connection parameters
			serverConnection.setRequestMethod("POST");
			// The body is JSON of the form {"longUrl": url}, so the content type must say JSON.
			serverConnection.addRequestProperty("Content-type", "application/json");
			serverConnection.setConnectTimeout(connectTimeout);
	        serverConnection.setDoInput(true);
	        serverConnection.setDoOutput(true);
	        
	        JSONObject requestObject = new JSONObject();
	        requestObject.put(originalUrlKey, url);
	        String dataToSend = requestObject.toString();
	        
	        // Write data to server
	        BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(serverConnection.getOutputStream(), "UTF8"));
	        httpOut.write(dataToSend);
	        // The writer must be closed before getInputStream, so the full body is sent before the
	        // reply is read.
	        httpOut.close();
			
			// Get reply stream
			BufferedReader httpIn = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "UTF8"));
			StringBuilder readData = new StringBuilder();
			
			// Read response from server
			char[] readBuffer = new char[readBufferSize];
			// The loop reads until end of stream (-1), appending only the chars actually read each
			// time. A 600-char reply takes three reads: 256, 256 and 88.
			int readLen = httpIn.read(readBuffer);
			while(readLen != -1) {
				readData.append(readBuffer, 0, readLen);
				readLen = httpIn.read(readBuffer);
			}
			
			httpIn.close();
				
			JSONObject responseObject = new JSONObject(readData.toString());
			// A reply without "id" is treated as a service error, not a parse error, so callers
			// get a message.
			if(!responseObject.has(shortUrlKey))
				throw new ShortenUrlException("goo.gl RATE_LIMIT_EXCEEDED or error contacting Google servers");
			
			return responseObject.getString(shortUrlKey);
			
		}
		catch (MalformedURLException e) {
			// Every transport and parse failure turns into a ShortenUrlException with no message.
			// Callers cannot tell these causes apart.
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
	 * Gets the original URL from a given a shortened goo.gl URL
	 * @param shortUrl - The shortened goo.gl URL
	 * @return - The original URL
	 * @throws ShortenUrlException
	 */
	public static String lookupShortUrl(String shortUrl) throws ShortenUrlException {

		// Validate param
		if(shortUrl == null)
			throw new IllegalArgumentException("goo.gl URL expected");

		// Validate that this is a goo.gl URL
		if(!validateShortUrl(shortUrl))
			throw new ShortenUrlException("Not a valid goo.gl short URL");
		
		// Convert URL to http:// protocol
		String lowerShortUrl = shortUrl.toLowerCase();
		if(!lowerShortUrl.contains(HTTP_URL_LOOKUP_REGEX)) {
			
			// Take the short code that follows goo.gl/
			int baseUrlIndex = lowerShortUrl.indexOf(URL_LOOKUP_REGEX);
			// validateShortUrl already guaranteed "goo.gl/" is present, so this branch only guards
			// the index arithmetic below.
			if(baseUrlIndex < 0)
				throw new IllegalArgumentException("goo.gl URL expected");
			
			// The index comes from the lowercased copy but is applied to the original string. This
			// relies on lowercasing keeping the same length, which holds for ASCII URLs.
			String shortCode = shortUrl.substring(baseUrlIndex + URL_LOOKUP_REGEX.length());
			shortUrl = HTTP_URL_LOOKUP_REGEX + shortCode;
			
		}
		
		try {
			
			// Format URL (the short URL is passed encoded)
			shortUrl = URLEncoder.encode(shortUrl, "utf-8");
			String formattedUrl = String.format(LOOKUP_URL_FORMAT, shortUrl);
				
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
			if(!responseObject.has(originalUrlKey))
				throw new ShortenUrlException("goo.gl RATE_LIMIT_EXCEEDED or error contacting Google servers");
			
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
	 * Checks whether a given URL is a valid goo.gl URL
	 * @param url - The given URL
	 * @return - Whether it's a valid goo.gl URL
	 */
	public static Boolean validateShortUrl(String url) {
		
		if(url == null)
			return false;
		
		return (url.toLowerCase().contains(URL_LOOKUP_REGEX));
		
	}
	
}
