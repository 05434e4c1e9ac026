package com.quaratra.survey.model;

public final class ServerConfiguration {
	
	static final String SERVER_URL = "https://api-host.example/api/index.asp";
	static final String SERVER_ANSWER_URL_FORMAT = "http://api-host.example/answer.asp?id=%s";
	/**
	 * Public and not final, so it can be reassigned at runtime. Each request reads it when its run
	 * starts.
	 */
	public static String TEST_SERVER_URL = "https://test-host.example/test_en/app/api_test.php";
	public static String SERVER_URL_SHARE = "https://test-host.example/test_en/app/";
	
	static final boolean RESULTS_FREE = true; 
	static final boolean RESULTS_FREE_NOTIFY_SERVER = true; 
	static final boolean RESULTS_FREE_IMPORT_UNPAID = true; //결과가 무료일때 참여한 유저가 결제하지 않았지만 공유된 결과를 보여 주어야 하는 경우 
	/**
	 * Always returns DEFAULT_LANGUAGE_CODE. No language is chosen at runtime.
	 */
	public static final String getLanguageCode(){
		return DEFAULT_LANGUAGE_CODE; 
	}
	
	//file의 경우 2k 
	static final int DEFAULT_READ_BUFFER_SIZE = 2*1024; 
	//값의 읽어올 때 64바이트로 한다. 
	static final int DEFAULT_READ_BUFFER_SIZE_SMALL = 64; 
	/**
	 * In milliseconds, as setConnectTimeout expects: 7500 ms is 7.5 s.
	 */
	static final int DEFAULT_SERVER_CONNECTION_TIMEOUT = 7500; //7.5초 
	static final String DEFAULT_LANGUAGE_CODE = "kr"; 
	
	// 20 hours; in ms
	static final long QUESTION_CACHE_TIMEOUT = 20 * 60 * 60 * 1000;
	
	// 20 hours; in ms
	static final long ANNOUNCEMENT_CACHE_TIMEOUT = 20 * 60 * 60 * 1000;
	
	// 1 minute; in ms
	static final long TEST_RESULTS_CACHE_TIMEOUT = 1 * 60 * 1000;
}
