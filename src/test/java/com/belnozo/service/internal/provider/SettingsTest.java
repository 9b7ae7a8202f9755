/*
 * Checks the guards of the settings helper. A null table or a URI other than the scanner table
 * makes writes return false and reads return null. A read from a URI with no provider behind it
 * returns null without throwing.
 */
package com.belnozo.service.internal.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.belnozo.stubs.PlatformStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Uri table = Settings.DBTable.SCANNER;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// Registers the platform services with reader type 6 and 0 before each test, then takes
		// the application's content resolver.
		PlatformStandIns.install(6, 0);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void otherTablesAreRefused() {
		assertFalse(Settings.System.putString(cr, null, "a", "1"));
		assertNull(Settings.System.getString(cr, null, "a"));
		// Even an empty bulk write to a null table is refused.
		assertFalse(Settings.System.putBulkStrings(cr, null, new ContentValues[0]));
		// Reading all values of a URI other than the scanner table gives null.
		assertNull(Settings.System.getAllDatabaseValues(cr, Uri.parse("content://other/settings")));
	}

	@Test
	public void unavailableProviderGivesNoValue() {
		assertNull(Settings.System.getString(cr, Uri.parse("content://other/settings"), "a"));
	}
}
