/*
 * Sets property 262144 through the test base's SDK, commits it, and reads the stored
 * external_formatting_enable value back from the SCANNER table of the settings provider to check
 * that it was reset.
 */
package com.belnozo.formatter;

import static org.junit.Assert.assertEquals;

import com.belnozo.service.ServiceTestBase;
import com.belnozo.service.internal.provider.Settings;
import com.belnozo.stubs.ExternalFormatterStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** External formatting: a formatter app without the permission is refused and 262144 goes back to 0. */
public class CustomFormatterRefusedTest extends ServiceTestBase {

	@Test
	public void formatterAppWithoutThePermissionIsRefused() throws Exception {
		ExternalFormatterStandIn.install(false);
		mSdk.setPropertyInt(262144, 1);
		mSdk.commitProperties();
		assertEquals("0", Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.DBTable.SCANNER, "external_formatting_enable"));
	}
}
