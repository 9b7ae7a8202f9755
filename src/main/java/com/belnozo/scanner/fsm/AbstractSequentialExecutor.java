/*
 * Runs commands one at a time on a dedicated thread, with callers enqueueing messages under a
 * single fair lock. A caller appends a pooled message to the inbound queue and signals the worker.
 * The worker takes it, calls the subclass's handleMessage, and then either recycles it or moves it
 * to the outbound queue and wakes the waiting callers; each takes its own message, reads the
 * result and recycles it.
 */
package com.belnozo.scanner.fsm;

import com.belnozo.util.Logger;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSequentialExecutor extends Thread {

	private static final String TAG = "DL-AbsExec";
	/**
	 * The inbound queue holds messages waiting for the worker. The outbound queue holds handled
	 * messages whose result a blocked caller still has to collect.
	 */
	private ArrayDeque<RecyclableMessage> mMessageQueueIn = null, mMessageQueueOut = null;
	private Lock mSharedLock = null;
	private Condition mWaitingCallerCond = null, mSyncCondition = null;

	/**
	 * Only checked between messages, so a message being handled always finishes first.
	 */
	protected boolean mStopMe = false; 

	static {
		Logger.registerTag(TAG);
	}

	public AbstractSequentialExecutor(String name) {
		super(name);
		mMessageQueueIn = new ArrayDeque<RecyclableMessage>(30);
		mMessageQueueOut = new ArrayDeque<RecyclableMessage>(30);
		// A fair lock hands itself to waiting threads in arrival order, so callers' messages enter
		// the queue in the order they asked.
		mSharedLock = new ReentrantLock(true);

		mWaitingCallerCond = mSharedLock.newCondition();
		mSyncCondition = mSharedLock.newCondition();
	}

	private void prepareMsgLocked(int what, boolean skipRetVal) {
		mMessageQueueIn.addLast(RecyclableMessage.obtain(what, skipRetVal));
	}

	private RecyclableMessage prepareMsgLocked(int what, int arg1, Object obj, boolean skipRetVal) {
		RecyclableMessage msg = RecyclableMessage.obtain(what, arg1, obj, skipRetVal);
		mMessageQueueIn.addLast(msg);
		return msg;
	}

	/**
	 * Must be called with mSharedLock held, since Condition.signal requires owning the lock.
	 */
	protected void sendMessageLocked() {
		mSyncCondition.signal();
	}

	/**
	 * Takes the caller's own message off the outbound queue, found by identity since messages can
	 * be equal; returns false while the worker has not handled it yet.
	 */
	private boolean collectOutMessage(RecyclableMessage msg) {
		for (Iterator<RecyclableMessage> it = mMessageQueueOut.iterator(); it.hasNext();) {
			if (it.next() == msg) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	protected abstract void handleMessage(RecyclableMessage msg);

	/**
	 * Fire-and-forget: the message is recycled by the worker, and this method returns 1 whatever
	 * handleMessage does.
	 */
	public int sendCommand(int messageWhat) {
		mSharedLock.lock();
		try {
			prepareMsgLocked(messageWhat, true);
			sendMessageLocked();
		}
		finally {
			mSharedLock.unlock();
		}
		return 1;
	}

	public int sendCommandAndWait(int messageWhat) {
		return sendCommandAndWait(messageWhat, -1, null);
	}

	public int sendCommandAndWait(int messageWhat, Object obj) {
		return sendCommandAndWait(messageWhat, -1, obj);
	}

	public int sendCommandAndWait(int messageWhat, int arg1, Object obj) {
		int retVal = -1;
		RecyclableMessage msg = null;
		mSharedLock.lock();
		try {
			msg = prepareMsgLocked(messageWhat, arg1, obj, false);
			sendMessageLocked();
			// await releases the lock so the worker can take it. A caller can wake before its own
			// message is handled, so it waits until that message is on the outbound queue.
			while (!collectOutMessage(msg)) {
				mWaitingCallerCond.await();
			}
			retVal = msg.getReturnVal();
			msg.recycle();
		} catch (InterruptedException e) {
			// If interrupted, the method returns the initial -1, and the message is not left for
			// another caller: it is recycled here once handled, or by the worker when it is.
			if (collectOutMessage(msg)) msg.recycle(); else msg.skipRet = true;
			Logger.wtf(TAG, "sendCommandAndWait interrupted!", e);
		}
		finally {
			mSharedLock.unlock();
		}
		return retVal;
	}

	/**
	 * Sends a command(what) to the inner executor and waits for an Object to be returned.
	 * @param messageWhat
	 * @param arg1 optional, depending on messageWhat
	 * @param obj optional, depending on messageWhat
	 * @return the correct Object, as long as: <code>retVal > 0</code>
	 */
	public Object sendCommandAndWaitForObject(int messageWhat, int arg1, Object obj) {
		Object retObj = null;
		RecyclableMessage msg = null;
		mSharedLock.lock();
		try {
			msg = prepareMsgLocked(messageWhat, arg1, obj, false);
			sendMessageLocked();
			while (!collectOutMessage(msg)) {
				mWaitingCallerCond.await();
			}
			// A handler's object result is handed back only when its return value is positive;
			// otherwise the caller gets null.
			if(msg.getReturnVal() > 0) {
				retObj = msg.getObj();
			}
			else retObj = null;
			msg.recycle();
		} catch (InterruptedException e) {
			if (collectOutMessage(msg)) msg.recycle(); else msg.skipRet = true;
			Logger.wtf(TAG, "sendCommandAndWait interrupted!", e);
		}
		finally {
			mSharedLock.unlock();
		}
		return retObj;
	}

	@Override
	public void run() {
		super.run();
		while(!mStopMe) {
			mSharedLock.lock();
			try {
				// The loop re-checks the queue after each wakeup, so the worker never pops from an
				// empty queue.
				while (mMessageQueueIn.size() == 0) {
					mSyncCondition.await();
				}

				RecyclableMessage msg = mMessageQueueIn.pop();
				// handleMessage runs while the lock is held, so callers trying to enqueue block
				// until it returns.
				handleMessage(msg);
				if(!msg.skipRetValCollection()) {
					mMessageQueueOut.addLast(msg);
					mWaitingCallerCond.signalAll();
				}
				else {
					// No caller is waiting for this message, so the worker returns it to the pool
					// itself.
					msg.recycle();
				}
			} catch (InterruptedException e) {
				Logger.w(TAG, "run: maybe I have to stop!", e);
			}
			finally {
				// Checked after every message or interrupt, so setting mStopMe and interrupting
				// the thread makes the worker release the lock and exit.
				if(mStopMe) {
					mSharedLock.unlock();
					return;
				}
				else {
					mSharedLock.unlock();
				}
			}
		}
	}
}
