/*
 * Stands in for the device vendor's framework (a host): the vendor's methods of the input method
 * service "input_method". The build adds them to android-all's own IInputMethodManager for the
 * Robolectric sandbox (see pom.xml, stubs/build/VendorFramework.java).
 */
package com.android.internal.view;

import android.view.inputmethod.InputBinding;
import com.android.internal.view.IInputContext;

/** The vendor's additions to the input method service. */
interface IInputMethodManager {
	/** The input context of the focused input, or null. */
	IInputContext getCurInputContext();
	/** The binding of the focused input, or null. */
	InputBinding getCurInputBinding();
}
