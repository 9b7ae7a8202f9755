/*
 * Reads and writes name/value rows in a content-provider settings table, with the scanner table
 * URI as the one named target. Every method takes a ContentResolver and a table Uri, and a null
 * Uri is logged and yields the failure value (false or null) without touching the resolver. Single
 * writes go through the platform name/value helper and bulk writes through bulkInsert. Single
 * reads filter on the name column, and the full dump is limited to the scanner table.
 */
package com.belnozo.service.internal.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class Settings {

	/**
	 * Columns requested from the provider by both reads, which then locate them by name rather
	 * than by position.
	 */
	private static final String[]	sSettingsProjection	= new String[] {"name", "value"};

	/**
	 * Data Table
	 */
	public static class DBTable{
		/**
		 * Scanner settings table.
		 */
		public static final Uri	SCANNER	= Uri.parse("content://com.belnozo.provider.settings/settings");
	}

	/**
	 * Class that encapsulate high level method to get and set values to the
	 * Settings DataBase.
	 */
	public static class System extends android.provider.Settings.NameValueTable {

		/**
		 * Set a value on one of the scanner's DB:
		 * 
		 * @param cr used resolver
		 * @param whichDBTable {@link Uri} of the table, e.g. {@link DBTable#SCANNER}
		 * @param name used for the look up.
		 * @param value value to put.
		 */
		public static boolean putString(ContentResolver cr, Uri whichDBTable, String name, String value) {

			boolean result = false;

			if (whichDBTable == null) {
				Log.e("DatalogicSettings", "putString called with null DBTable");
			} else {
				// Delegates to the name/value helper inherited through the platform
				// Settings.System, so the returned boolean is that helper's outcome.
				result = android.provider.Settings.System.putString(cr, whichDBTable, name, value);
			}

			return result;
		}

		/**
		 * Get a value from one of the scanner's DB:
		 * 
		 * @param cr used resolver
		 * @param whichDBTable {@link Uri} of the table, e.g. {@link DBTable#SCANNER}
		 * @param name used for the look up.
		 */
		public static String getString(ContentResolver cr, Uri whichDBTable, String name) {

			String outVal = null;

			if (whichDBTable == null) {
				Log.e("DatalogicSettings", "getString called with null DBTable");
			} else {
				// The selection binds name as an argument, so every row whose name equals it
				// exactly is returned.
				Cursor cursor = cr.query(whichDBTable, sSettingsProjection, "name=?", new String[] {name}, null);
				// A null cursor, e.g. with the provider unavailable, leaves null.
				if (cursor == null)
					return outVal;
				try {
					int column = cursor.getColumnIndexOrThrow(VALUE);
					// Every matching row is visited and each non-null value replaces the previous
					// one, so rows holding "1", null, "3" give "3"; no matching row, or only null
					// values, leaves null.
					while (cursor.moveToNext()) {
						String value = cursor.getString(column);
						if (value != null)
							outVal = value;
					}
				} catch (IllegalArgumentException e) {
					// Reached when the cursor has no value column; the method then returns null.
					Log.w("DatalogicSettings", "Value column not found", e);
				} finally {
					if (null != cursor)
						cursor.close();
				}
			}

			return outVal;
		}

		/**
		 * Retrieve all name/value pairs of a table from the device's settings DB.
		 * 
		 * @param cr used resolver
		 * @param whichDBTable {@link Uri} of the table, the only allowed one is {@link DBTable#SCANNER}
		 */
		public static HashMap<String, String> getAllDatabaseValues(ContentResolver cr, Uri whichDBTable) {

			HashMap<String, String> outVal = null;

			// Any table other than the scanner table, null included, gets null instead of a map.
			if (null != whichDBTable && whichDBTable.equals(Settings.DBTable.SCANNER)) {
				final int max_elements = 200;
				final float load_factor = 1.0f;

				// Capacity 206 with load factor 1.0 makes HashMap use 256 buckets, and with this
				// factor it does not resize until more than 256 names are stored.
				outVal = new HashMap<String, String>(max_elements + 6, load_factor);

				Cursor cursor = cr.query(whichDBTable, sSettingsProjection, null, null, null);
				try {
					// A null cursor leaves the map empty rather than null.
					if (cursor != null) {
						int columnKey = cursor.getColumnIndexOrThrow(NAME);
						int columnValue = cursor.getColumnIndexOrThrow(VALUE);
						// On an empty cursor moveToFirst leaves it after the last row, so the loop
						// body never runs.
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String key = cursor.getString(columnKey);
							String value = cursor.getString(columnValue);
							// A name that appears twice keeps the value from its later row.
							outVal.put(key, value);
							cursor.moveToNext();
						}
					}
				} catch (IllegalArgumentException e) {
					Log.w("DatalogicSettings", "Value column not found", e);
				} finally {
					if (null != cursor)
						cursor.close();
				}
			} else {
				Log.e("DatalogicSettings", "getAllDatabaseValues called with incompatible DB Table");
			}

			return outVal;
		}

		/**
		 * Bulk insert a set of parameters on the Settings DataBase.
		 * 
		 * @param cr, the {@link ContentResolver} to be used for accessing the
		 * DB
		 * @param whichDBTable {@link Uri} of the table, e.g. {@link DBTable#SCANNER}
		 * @param data, {@link ContentValues[]} of values to be inserted.
		 */
		public static boolean putBulkStrings(ContentResolver cr, Uri whichDBTable, ContentValues[] data) {

			boolean result = false;

			if (whichDBTable == null) {
				Log.e("DatalogicSettings", "putBulkStrings called with null DBTable");
			} else {
				try {
					// The row count from bulkInsert is not checked: true only means no
					// SQLException was thrown, and such an exception turns into false.
					cr.bulkInsert(whichDBTable, data);
					result = true;
				} catch (SQLException ignore) {}
			}

			return result;
		}
	}
}
