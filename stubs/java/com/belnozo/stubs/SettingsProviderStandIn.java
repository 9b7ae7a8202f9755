/*
 * Stands in for the device's settings provider behind content://com.belnozo.provider.settings/settings
 * (another app on the device): a name/value table in an in-memory SQLite database, as read and
 * written by com.belnozo.service.internal.provider.Settings. A name inserted again replaces its
 * value; bulkInsert is ContentProvider's, one insert per row.
 */
package com.belnozo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SettingsProviderStandIn extends ContentProvider {

	/** Authority the provider is registered under. */
	public static final String AUTHORITY = "com.belnozo.provider.settings";

	private SQLiteDatabase mDb;

	/** Opens the database and creates the table. */
	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
		return true;
	}

	/** Rows of the table matching selection with its arguments. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("settings", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Writes the row's name and value, replacing an earlier value of that name. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mDb.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return Uri.withAppendedPath(uri, values.getAsString("name"));
	}

	/** Not used by the service. */
	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	/** Not used by the service. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/** Not used by the service. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
