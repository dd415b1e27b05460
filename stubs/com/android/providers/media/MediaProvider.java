/*
 * Stand-in for Android's media provider, which the host has and Robolectric does not. Registered
 * for authority "media" by the start and the tests, never by the app's manifest. A query answers
 * _data (absolute path) and _display_name for each video file under the external storage
 * directory and its folders, ordered by the column that the sort order names.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private static final String[] COLUMNS = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME };
	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "avi", "ts", "rm", "rmvb");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String[]> rows = new ArrayList<String[]>();
		findVideos(Environment.getExternalStorageDirectory(), rows);
		int sortColumn = sortOrder == null ? -1 : Arrays.asList(COLUMNS).indexOf(sortOrder.trim().split("\\s+")[0]);
		if (sortColumn >= 0)
			rows.sort(Comparator.comparing(row -> row[sortColumn]));
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (String[] row : rows)
			cursor.addRow(row);
		return cursor;
	}

	private void findVideos(File dir, List<String[]> rows) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory())
				findVideos(file, rows);
			else if (VIDEO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))
				rows.add(new String[] { file.getAbsolutePath(), name });
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
