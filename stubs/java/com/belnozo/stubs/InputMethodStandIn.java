/*
 * Stands in for the device vendor's input method service "input_method" (the vendor's
 * IInputMethodManager): its current input context is the focused input, which keeps the text
 * committed into it so the host can read what was typed.
 */
package com.belnozo.stubs;

import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.view.inputmethod.InputBinding;

import com.android.internal.view.IInputContext;
import com.android.internal.view.IInputMethodManager;

public class InputMethodStandIn extends IInputMethodManager.Stub {

	/** The focused input: keeps the text committed into it. */
	private final IInputContext.Stub mFocused = new IInputContext.Stub() {
		@Override
		public void commitText(CharSequence text, int newCursorPosition) {
			synchronized (mTyped) {
				mTyped.append(text);
			}
		}
	};

	private final StringBuilder mTyped = new StringBuilder();

	/**
	 * Registers the stand-in as "input_method" once per run, as the device has it before the scanner
	 * service starts, and returns the registered one. Called by the tests and the launcher.
	 */
	public static InputMethodStandIn install() {
		IBinder b = ServiceManager.checkService("input_method");
		if (!(b instanceof InputMethodStandIn)) {
			b = new InputMethodStandIn();
			ServiceManager.addService("input_method", b);
		}
		return (InputMethodStandIn) b;
	}

	/** The focused input's context. */
	@Override
	public IInputContext getCurInputContext() {
		return mFocused;
	}

	/** The focused input's binding, its connection token the focused input's context. */
	@Override
	public InputBinding getCurInputBinding() {
		return new InputBinding(null, mFocused.asBinder(), Process.myUid(), Process.myPid());
	}

	/** The text committed into the focused input since the last call. */
	public String takeTyped() {
		synchronized (mTyped) {
			String s = mTyped.toString();
			mTyped.setLength(0);
			return s;
		}
	}
}
