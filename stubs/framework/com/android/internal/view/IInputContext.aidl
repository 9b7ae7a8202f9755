/*
 * Stands in for the device vendor's framework (a host): the input context of the focused input,
 * which text is committed into.
 */
package com.android.internal.view;

/** The focused input's context. */
interface IInputContext {
	/** Commits text into the input, the cursor placed by newCursorPosition. */
	void commitText(CharSequence text, int newCursorPosition);
}
