package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.List;

/** The torch goes on and off, alone and across a decode. */
public class TorchTest extends ServiceTestBase {

	/** Engine property the driver writes 0 to for the torch and 1 to turn it off */
	private static final int ILLUMINATION_OFF = 7011;
	/** getNativeProp's answer while the engine is busy (lit or decoding) */
	private static final int BUSY = -65531;

	@Test
	public void torchOnAndOffAlsoDuringADecode() throws Exception {
		assertTrue(mCore.setNativeProp(ILLUMINATION_OFF, 0));
		assertEquals(0, mSdk.enableIllumination());
		assertEquals(BUSY, mCore.getNativeProp(ILLUMINATION_OFF));
		assertEquals(0, mSdk.disableIllumination());
		assertEquals(List.of("start", "stop"), mEvents);
		assertEquals(1, mCore.getNativeProp(ILLUMINATION_OFF));

		// turned on during a decode, the torch is lit again once the decode ends
		labels();
		mEvents.clear();
		mSdk.startDecode(300);
		mSdk.enableIllumination();
		await(() -> mEvents.size() == 4);
		assertEquals(List.of("start", "timeout", "stop", "start"), mEvents);
		assertEquals(BUSY, mCore.getNativeProp(ILLUMINATION_OFF));

		// a decode with the torch on, turned off during it, ends with the torch off
		mEvents.clear();
		mSdk.startDecode(300);
		mSdk.disableIllumination();
		await(() -> mEvents.size() == 4);
		assertEquals(List.of("stop", "start", "timeout", "stop"), mEvents);
		assertEquals(1, mCore.getNativeProp(ILLUMINATION_OFF));

		// disabling the service with the torch on releases the scanner
		mSdk.enableIllumination();
		assertTrue(mCore.enableService(false, false));
		assertFalse(mSdk.isInitialized());
		assertFalse(mCore.isScannerOpen());
	}
}
