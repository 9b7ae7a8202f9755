/*
 * Stands in for the device vendor's input method service "input_method" (the vendor's
 * IInputMethodManager): its current input context is the focused input, which keeps the text
 * committed into it so the host can read what was typed. The platform's own input method calls go
 * on to the service Robolectric had under that name.
 */
package com.belnozo.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.view.inputmethod.InputBinding;

import com.android.internal.view.IInputContext;
import com.android.internal.view.IInputMethodManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class InputMethodStandIn extends Binder {

	private final StringBuilder mTyped = new StringBuilder();

	/** The focused input: keeps the text committed into it. */
	private final IInputContext.Stub mFocused = new IInputContext.Stub() {
		@Override
		public void commitText(CharSequence text, int newCursorPosition) {
			synchronized (mTyped) {
				mTyped.append(text);
			}
		}
	};

	private InputMethodStandIn() {
		IInputMethodManager platform = IInputMethodManager.Stub.asInterface(ServiceManager.getService("input_method"));
		IInputMethodManager imm = (IInputMethodManager) Proxy.newProxyInstance(IInputMethodManager.class.getClassLoader(),
				new Class<?>[] { IInputMethodManager.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder": return this;
					case "getCurInputContext": return mFocused;
					case "getCurInputBinding": return new InputBinding(null, mFocused.asBinder(), Process.myUid(), Process.myPid());
					default:
						try {
							return method.invoke(platform, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		attachInterface(imm, IInputMethodManager.class.getName());
	}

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

	/** The text committed into the focused input since the last call. */
	public String takeTyped() {
		synchronized (mTyped) {
			String s = mTyped.toString();
			mTyped.setLength(0);
			return s;
		}
	}
}
