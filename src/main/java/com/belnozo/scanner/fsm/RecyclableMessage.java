/*
 * A reusable command message carrying an opcode, an int argument, an object and a return value.
 * Instances come from obtain(), which reuses pooled ones, and go back through recycle(). The
 * executor reads the skip flag to decide whether a caller collects the result.
 */
package com.belnozo.scanner.fsm;

import java.util.ArrayList;

public class RecyclableMessage {

	/** Command: write one property (arg1 SINGLE_PROP) or an array of them (arg1 ARRAY_PROP). */
	public static final int SET_PROPERTY = 0;
	/** Command: read one property (arg1 SINGLE_PROP) or an array of them (arg1 ARRAY_PROP). */
	public static final int GET_PROPERTY = 1;
	/** Command: apply a map of configuration properties. */
	public static final int CONFIG_MAP = 2;
	/** Command: start the decode phase. */
	public static final int PHASE_ON = 3;
	/** Command: stop the decode phase. */
	public static final int PHASE_OFF = 4;
	/** Command: restore the engine's factory defaults. */
	public static final int RESTORE_FACTORY_DEF = 5;
	/** Command: enter low power. */
	public static final int LOW_POWER_ENABLE = 6;
	/** Command: leave low power. */
	public static final int LOW_POWER_DISABLE = 7;
	/** Command: switch the aimer on. */
	public static final int AIM_START = 8;
	/** Command: switch the aimer off. */
	public static final int AIM_STOP = 9;
	/** Command: enable (arg1 1) or disable (arg1 0) scanning. */
	public static final int SCAN_ENABLE = 10;
	/** Command: destroy the EVL manager. */
	public static final int DEINIT = 11;
	/** Command: close the configuration session. */
	public static final int CLOSE_CONFIG = 12;
	/** arg1 of SET_PROPERTY and GET_PROPERTY: obj is one EvlProperty. */
	public static final int SINGLE_PROP = 0;
	/** arg1 of SET_PROPERTY and GET_PROPERTY: obj is an EvlProperty array. */
	public static final int ARRAY_PROP = 1;

	/**
	 * Static and shared by every user, with no synchronization of its own. In the executor, obtain
	 * and recycle are called while the executor's lock is held.
	 */
	private static final ArrayList<RecyclableMessage> pool = new ArrayList<RecyclableMessage>();

	protected int what, arg1;
	protected Object obj;
	protected boolean skipRet;
	private int retVal;

	private RecyclableMessage(int what, int arg1, Object obj, boolean skipRetValCollection) {
		this.what = what;
		this.arg1 = arg1;
		this.obj = obj;
		this.skipRet = skipRetValCollection;
		this.retVal = -1;
	}

	public static RecyclableMessage obtain(int what, boolean skipRetValCollection) {
		return obtain(what, -1, null, skipRetValCollection);
	}

	public static RecyclableMessage obtain(int what, int arg1, Object obj,  boolean skipRetValCollection) {
		RecyclableMessage msg;
		final int poolSize;
		// Takes the last pooled instance, so the most recently recycled message is reused first.
		if((poolSize=pool.size()) > 0) {
			msg = pool.remove(poolSize-1);
			msg.what = what;
			msg.arg1 = arg1;
			msg.obj = obj;
			msg.skipRet = skipRetValCollection;
			// Reset to -1 so a handler that never sets a return value yields -1 to the caller.
			msg.retVal = -1;
		}
		else {
			msg = new RecyclableMessage(what, arg1, obj, skipRetValCollection);
		}
		return msg;
	}

	public void recycle() {
		this.what = -1;
		this.arg1 = -1;
		this.obj = null;
		this.skipRet = false;
		this.retVal = -1;
		// At most 30 instances are pooled; extra recycled ones are left for the garbage collector.
		if(pool.size() < 30)
			pool.add(this);
	}

	public void setReturnVal(int val) {
		this.retVal = val;
	}
	
	/**
	 * Lets a handler replace the request object with its result, which sendCommandAndWaitForObject
	 * then reads.
	 */
	public void setObject(Object obj) {
		this.obj = obj;
	}
	
	public int getReturnVal() {
		return this.retVal;
	}

	public int getWhat() {
		return what;
	}

	public int getArg1() {
		return arg1;
	}

	public Object getObj() {
		return obj;
	}

	boolean skipRetValCollection() {
		return this.skipRet;
	}

	/**
	 * Covers every mutable field, including retVal, so a message's hash changes as it is filled
	 * and recycled. Pooled instances should not be kept as keys in hash collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + arg1;
		result = prime * result + ((obj == null) ? 0 : obj.hashCode());
		result = prime * result + retVal;
		result = prime * result + (skipRet ? 1231 : 1237);
		result = prime * result + what;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RecyclableMessage other = (RecyclableMessage) obj;
		if (arg1 != other.arg1) {
			return false;
		}
		if (this.obj == null) {
			if (other.obj != null) {
				return false;
			}
		} else if (!this.obj.equals(other.obj)) {
			return false;
		}
		if (retVal != other.retVal) {
			return false;
		}
		if (skipRet != other.skipRet) {
			return false;
		}
		if (what != other.what) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// retVal is not included in this text.
		return "RecyclableMessage [what=" + what + ", arg1=" + arg1 + ", obj=" + obj + ", skipRet=" + skipRet + "]";
	}
}
