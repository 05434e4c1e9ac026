/*
 * Persists announcement data in two text files under AnnouncementModel.pCacheDir: "AN" holds the
 * serialized announcement set, and "AN_U" holds the last update time as a decimal count of
 * milliseconds. Each read method loads the whole file into a string with the same chunked loop,
 * then parses it with Long.parseLong or AnnouncementModelDiskSerialization.fillAnnouncements. Each
 * save method replaces the file with a single write. I/O and parse errors are swallowed, so
 * callers get null or an unchanged set instead of an exception.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class AnnouncementModelIo {
	private static final boolean DEBUG = true;
	private static final String TAG = AnnouncementModelIo.class.getSimpleName();

	/**
	 * Only the chunk size of the read loops; it puts no limit on how long a file can be.
	 */
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private static final String announcementFileName = "AN";
	private static final String announcementUpdateFileName = "AN_U";

	/** Gets a Date with the last update time or null.  On failure, this
	 *  returns null rather than throwing an exception.  */
	public static Date readLastUpdateTime()
	{
		Log.i(TAG, "-readLastUpdateTime");
		
		Date lastAnnouncementUpdate = null;

		File updateFile = new File(AnnouncementModel.pCacheDir, announcementUpdateFileName);

		try {
			BufferedReader updateReader = new BufferedReader(new FileReader(updateFile));
			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[AnnouncementModelIo.readBufferSize];
			
			// read returns -1 at end of stream, and only charsRead characters are appended because
			// the last chunk may be partial; for example, a 20-character file read with a buffer
			// of 8 appends 8, 8, then 4.
			for (int charsRead = updateReader.read(readBuffer); charsRead != -1; charsRead = updateReader.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			
			try {
				// An empty file, or text with whitespace or a non-digit, throws
				// NumberFormatException here and leaves the result null.
				long lastUpdateTimeMillis = Long.parseLong(readData.toString());
				lastAnnouncementUpdate = new Date(lastUpdateTimeMillis);
			} catch (NumberFormatException e) {
				
			}
			updateReader.close();

		} catch (IOException e) {
			
		}

		return lastAnnouncementUpdate;
	}

	/** Fills announcements with the announcements last written to file.  Read failures are ignored. */
	public static void readAnnouncements(AnnouncementSet announcements)
	{
		Log.i(TAG, "-readAnnouncements");
		
		if (announcements == null) {
			throw new IllegalArgumentException();
		}

		File announcementFile = new File(AnnouncementModel.pCacheDir, announcementFileName);

		try {
			BufferedReader announcementReader = new BufferedReader(new FileReader(announcementFile));
			StringBuilder readData = new StringBuilder();
			char[] readBuffer = new char[AnnouncementModelIo.readBufferSize];

			for (int charsRead = announcementReader.read(readBuffer); charsRead != -1; charsRead = announcementReader.read(readBuffer)) {
				readData.append(readBuffer, 0, charsRead);
			}
			Log.d(TAG, "-readData.toString():" + readData.toString());
			
			// A missing file throws FileNotFoundException (an IOException) while opening, so
			// execution never reaches this call and the set stays unchanged.
			AnnouncementModelDiskSerialization.fillAnnouncements(readData.toString(), announcements);

			announcementReader.close();
		} catch (IOException e) {

		}
	}

	/** Saves the last updated time of the announcement array to a file.*/
	public static void saveLastUpdateTime(Date lastUpdateTime) {
		Log.i(TAG, "-saveLastUpdateTime");
		
		// The check runs before the FileWriter is opened, so a null argument leaves the existing
		// file untouched instead of truncating it.
		if (lastUpdateTime == null) {
			throw new IllegalArgumentException();
		}

		File updateCacheFile = new File(AnnouncementModel.pCacheDir, announcementUpdateFileName);

		try {
			BufferedWriter updateWriter = new BufferedWriter(new FileWriter(updateCacheFile));

			// Written as plain decimal text, the same format that readLastUpdateTime parses back
			// with Long.parseLong.
			String dataToWrite = Long.valueOf(lastUpdateTime.getTime()).toString();
			updateWriter.write(dataToWrite);
			updateWriter.close();
		} catch (IOException e) {

		}
	}

	/** Saves all announcements to a file. */
	public static void saveAnnouncements(AnnouncementSet announcements) {
		Log.i(TAG, "-saveAnnouncements");
		
		if (announcements == null) {
			throw new IllegalArgumentException();
		}

		File announcementFile = new File(AnnouncementModel.pCacheDir, announcementFileName);

		try {
			// FileWriter truncates any existing file, so the new text replaces the old content
			// completely.
			BufferedWriter announcementWriter = new BufferedWriter(new FileWriter(announcementFile));

			// Produces the text that readAnnouncements later hands back to fillAnnouncements.
			String dataToWrite = AnnouncementModelDiskSerialization.stringFromAnnouncements(announcements);

			announcementWriter.write(dataToWrite);
			announcementWriter.close();
		} catch (IOException e) {

		}
	}

}
