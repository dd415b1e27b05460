/*
 * Opens the app's SQLite helper on Robolectric's application context and checks that it creates
 * kudouplayer.db with a playlist table whose columns come in a set order.
 */
package com.talnetor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySqliteOpenHelperTest {
	@Test
	public void openingCreatesTheDatabaseWithItsPlaylistTable() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new MySqliteOpenHelper(context).getWritableDatabase();
		assertTrue(context.getDatabasePath("kudouplayer.db").exists());
		List<String> columns = new ArrayList<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(playlist)", null);
		while (cursor.moveToNext())
			columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		cursor.close();
		assertEquals(Arrays.asList("id", "path", "name", "pic", "size"), columns);
	}
}
