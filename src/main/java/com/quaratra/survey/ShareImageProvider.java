package com.quaratra.survey;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

/**
 * Hands a result image written to the external cache to the app it is shared with, as a content
 * URI that the share intent grants it to read; other apps can't read the cache file itself.
 */
public class ShareImageProvider extends ContentProvider {

	private static final String AUTHORITY = "com.quaratra.survey.shareimage";

	public static Uri uriFor(File file) {
		// uriFor and file(Uri) match on the file name alone, so a file in a subfolder of the cache
		// will not be found.
		return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
	}

	// Only a file right in the external cache, by its name
	private File file(Uri uri) {
		// Only the last segment of the path is used, so a path like a/../b names b inside the
		// cache directory.
		return new File(getContext().getExternalCacheDir(), new File(uri.getPath()).getName());
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up; the cache directory is looked up on each request.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is always opened read-only, whatever mode is asked for. A missing file throws
		// FileNotFoundException.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is reported as PNG, whatever the file holds.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// Receivers query these two columns for an openable URI; the projection passed in is
		// ignored. File.length() is 0 for a missing file.
		cursor.addRow(new Object[] { file(uri).getName(), file(uri).length() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
