package com.belnozo.framework.os;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLServiceManagerTest {

	@Test
	public void addKeepsTheFirstServiceOfAName() {
		Binder first = new Binder();
		DLServiceManager.addService("dl_test", first);
		DLServiceManager.addService("dl_test", new Binder());
		assertSame(first, DLServiceManager.getService("dl_test"));
		assertNotNull(DLServiceManager.getService("power"));
	}
}
