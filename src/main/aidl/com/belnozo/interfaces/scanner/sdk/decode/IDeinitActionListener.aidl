/*
 * SDK client callback, told by the scanner service when the scanner is released (service disabled).
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface IDeinitActionListener {
	void onDeinit();
}
