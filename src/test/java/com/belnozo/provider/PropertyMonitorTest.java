package com.belnozo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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

	/** A reader type with no default table loads and resets to defaults; its properties stay unset. */
	@Test
	public void readerTypeWithoutDefaultTableLoadsAndResets() {
		PlatformStandIns.install(11, 0);
		assertTrue(pm.init(ctx, 11, 0));
		pm.loadPropertiesFromDataBase();
		pm.updateCacheToDefault();
		assertEquals(-1, pm.getPropertyInt(47));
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
