/*
 * Reads and writes three text files that back QuestionModel: the last update time and the
 * downloaded question JSON in the cache directory, and the user question JSON in the files
 * directory. Reads collect each file whole into a string and pass it to
 * QuestionModelDiskSerialization for parsing; saves get a string from that class and write it out.
 * Failures to open, read or write are swallowed, so a missing file just reads as no data.
 */
package com.quaratra.survey.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class QuestionModelIo {
	private static final boolean DEBUG = false;
	private static final String TAG = "QuestionModelIo";
	
	/**
	 * Chunk size in chars; the loops append only the count read returns, so a short last chunk
	 * adds no leftover chars.
	 */
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final String questionCacheFileName = "QU";
	private static final String updateCacheFileName = "UP";
	private static final String userQuestionFileName = "U";
	
	// Read Section
	public static Date readLastUpdateTime() {
		Date lastUpdateTime = null;
		
		// The file holds only the decimal milliseconds saveLastUpdateTime writes; content "1000"
		// gives a Date 1000 ms after the epoch.
		File updateCacheFile = new File(QuestionModel.pCacheDir, updateCacheFileName);
		
        BufferedReader updateReader;
		try {
			updateReader = new BufferedReader(new FileReader(updateCacheFile));
			StringBuilder readData = new StringBuilder();
	        char[] readBuffer = new char[readBufferSize];
	        
	        int bytesRead = updateReader.read(readBuffer);
	        while (bytesRead != -1) {
	        	readData.append(readBuffer, 0, bytesRead);
	        	bytesRead = updateReader.read(readBuffer);
	        }
	        
	        // An empty file or any non-digit text makes parseLong fail and leaves the result null.
	        try {
	        	long updateTime = Long.parseLong(readData.toString());
        		lastUpdateTime = new Date(updateTime);
	        }
	        catch (NumberFormatException e) {
	        	// we don't have a valid date, so we just give up
	        }
	        
	        updateReader.close();
		}
		catch (IOException e) {
			// we couldn't read the cached last update time
		}
		
		return(lastUpdateTime);
	}
	
	/**
	 * Each file is read on its own so one missing file does not stop the other; an unread file
	 * leaves its string null, and setFromStrings then skips that part, keeping existing user
	 * questions when the user string is null.
	 */
	public static void readAllQuestions(QuestionAnswerSet _questionsToFill) {
		String questionData = null;
		String userQuestionData = null;

		File questionCacheFile = new File(QuestionModel.pCacheDir, questionCacheFileName);
		
        BufferedReader questionReader;
		try {
			questionReader = new BufferedReader(new FileReader(questionCacheFile));
			StringBuilder readData = new StringBuilder();
	        char[] readBuffer = new char[readBufferSize];
	        
	        int bytesRead = questionReader.read(readBuffer);
	        while (bytesRead != -1) {
	        	readData.append(readBuffer, 0, bytesRead);
	        	bytesRead = questionReader.read(readBuffer);
	        }
	        
	        questionData = readData.toString();
	        questionReader.close();
		}
		catch (IOException e) {
			// we couldn't read the cached question data
		}
		
		File userQuestionFile = new File(QuestionModel.pFilesDir, userQuestionFileName);
		
        try {
			questionReader = new BufferedReader(new FileReader(userQuestionFile));
			StringBuilder readData = new StringBuilder();
	        char[] readBuffer = new char[readBufferSize];
	        
	        int bytesRead = questionReader.read(readBuffer);
	        while (bytesRead != -1) {
	        	readData.append(readBuffer, 0, bytesRead);
	        	bytesRead = questionReader.read(readBuffer);
	        }
	        
	        userQuestionData = readData.toString();
	        questionReader.close();
		}
		catch (IOException e) {
			// we couldn't read the saved user question data
		}
		
		QuestionModelDiskSerialization.setFromStrings(questionData, userQuestionData, _questionsToFill);
	}
	
	// Save Section
	public static void saveLastUpdateTime(Date _lastUpdateTime) {
		if (_lastUpdateTime == null) {
			throw(new IllegalArgumentException());
		}
		
		File updateCacheFile = new File(QuestionModel.pCacheDir, updateCacheFileName);
		
        BufferedWriter updateWriter;
		try {
			// FileWriter opened without append truncates the file, so each save replaces the whole
			// content.
			updateWriter = new BufferedWriter(new FileWriter(updateCacheFile));
			
			String dataToWrite = Long.valueOf(_lastUpdateTime.getTime()).toString();
			updateWriter.write(dataToWrite);
			
			updateWriter.close();
		}
		catch (IOException e) {
			// we couldn't write the cached last update time
			// so just don't do it
		}
	}
	
	public static void saveQuestions(QuestionAnswerSet _questions) {
		if (_questions == null) {
			throw(new IllegalArgumentException());
		}

		File questionCacheFile = new File(QuestionModel.pCacheDir, questionCacheFileName);
		
        BufferedWriter questionWriter;
		try {
			questionWriter = new BufferedWriter(new FileWriter(questionCacheFile));
			
			// An empty string comes back when the top-level JSON cannot be built; written out, it
			// later fails to parse and adds no questions.
			String dataToWrite = QuestionModelDiskSerialization.questionsStringFromSet(_questions);
			questionWriter.write(dataToWrite);
			
			questionWriter.close();
		}
		catch (IOException e) {
			// we couldn't write the cached question data
			// so just don't do it
		}
	}
	
	public static void saveUserQuestions(QuestionAnswerSet _questions) {
		if (_questions == null) {
			throw(new IllegalArgumentException());
		}
		
		File userQuestionFile = new File(QuestionModel.pFilesDir, userQuestionFileName);
		
        BufferedWriter questionWriter;
		try {
			questionWriter = new BufferedWriter(new FileWriter(userQuestionFile));
			
			String dataToWrite = QuestionModelDiskSerialization.userQuestionsStringFromSet(_questions);
			questionWriter.write(dataToWrite);
			
			questionWriter.close();
		}
		catch (IOException e) {
			// we couldn't write the cached user question data
			// so just don't do it
		}
	}

}
