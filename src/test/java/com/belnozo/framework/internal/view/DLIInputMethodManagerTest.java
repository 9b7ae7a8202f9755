package com.belnozo.framework.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnozo.stubs.InputMethodStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLIInputMethodManagerTest {

	@Test
	public void commitsIntoTheFocusedInput() {
		InputMethodStandIn ime = InputMethodStandIn.install();
		DLIInputMethodManager imm = new DLIInputMethodManager();
		assertTrue(imm.getMostRecentCurrentIInputContext());
		imm.commitTextOnInputContext("0123456789", 1);
		assertEquals("0123456789", ime.takeTyped());
	}
}
