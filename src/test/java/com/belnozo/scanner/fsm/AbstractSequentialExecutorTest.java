/*
 * Checks that a synchronous send made while the calling thread is already interrupted returns -1,
 * and that the command's result does not carry over: the next call gets its own answer. Echo
 * returns each command's code, so any stale result would show up as the wrong number.
 */
package com.belnozo.scanner.fsm;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The executor that the drivers' command thread is built on. */
@RunWith(RobolectricTestRunner.class)
public class AbstractSequentialExecutorTest {

	/** Answers each command with its own code. */
	static class Echo extends AbstractSequentialExecutor {
		Echo() {
			super("echo");
			// Daemon, so a worker still alive after the test cannot keep the JVM running.
			setDaemon(true);
		}

		@Override
		protected void handleMessage(RecyclableMessage msg) {
			msg.setReturnVal(msg.getWhat());
		}
	}

	private final Echo executor = new Echo();

	@After
	public void tearDown() {
		// Runs after each test: it sets the stop flag and interrupts the worker started by the
		// test.
		executor.mStopMe = true;
		executor.interrupt();
	}

	@Test
	public void aCallerInterruptedWhileWaitingLeavesNoResultForTheNextCaller() {
		executor.start();
		// The interrupt is pending before the call, so the wait inside sendCommandAndWait is
		// interrupted and -1 comes back.
		Thread.currentThread().interrupt();
		assertEquals(-1, executor.sendCommandAndWait(1));
		// A leftover result from command 1 would make this call return 1 instead of 2.
		assertEquals(2, executor.sendCommandAndWait(2));
	}
}
