package com.belnozo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belnozo.stubs.PlatformStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PropertyMonitorTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PropertyMonitor pm = PropertyMonitor.getInstance();

	@Before
	public void setUp() {
		// the first-boot store of the defaults runs at once; its end is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Each reader type, as its own device id, loads all 218 properties on a first boot. */
	@Test
	public void everyReaderTypeLoadsItsDefaults() {
		for (int type : new int[] {4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18}) {
			PlatformStandIns.install(type, type);
			assertTrue(pm.init(ctx, type, type));
			pm.loadPropertiesFromDataBase();
			assertEquals(218, pm.getDbCache().size());
			assertEquals(type == 9 || type == 10 || type == 14 ? 1 : 0, pm.getPropertyInt(65536));
			assertEquals(type >= 13 && type <= 15 ? 80 : 100, pm.getPropertyInt(47));
			assertEquals(type >= 17 ? 1 : 0, pm.getPropertyInt(19));
		}
	}

	@Test
	public void defaultStagedAndStoredValues() {
		PlatformStandIns.install(6, 0);
		pm.init(ctx, 6, 0);
		pm.loadPropertiesFromDataBase();
		assertEquals(5000, pm.getPropertyInt(45));
		assertEquals('A', pm.getPropertyInt(291));
		assertEquals("com.belnozo.scanner.action.DECODE", pm.getPropertyString(200001));

		pm.fillTempValues(45, 3000);
		pm.fillTempValues(291, (int) 'Z');
		pm.fillTempValues(200001, "x.SCAN");
		assertEquals(3000, pm.getPropertyInt(45));
		assertEquals('Z', pm.getPropertyInt(291));
		assertEquals("x.SCAN", pm.getPropertyString(200001));

		shadowOf(Looper.getMainLooper()).idle();
		pm.toStorage();
		pm.init(ctx, 6, 0);
		pm.loadPropertiesFromDataBase();
		assertEquals(3000, pm.getPropertyInt(45));
		assertEquals('Z', pm.getPropertyInt(291));
		assertEquals("x.SCAN", pm.getPropertyString(200001));
		assertEquals("5000", pm.getDefaultValue(45));
	}

	@Test
	public void valuesOutsideTheRangeAreRefused() {
		pm.init(ctx, 6, 0);
		assertTrue(pm.isPropertyValueValid(37, 5));
		assertFalse(pm.isPropertyValueValid(37, 6));
		assertFalse(pm.isPropertyValueValid(291, 256));
		assertFalse(pm.isPropertyValueValid(38, 0));
	}
}
