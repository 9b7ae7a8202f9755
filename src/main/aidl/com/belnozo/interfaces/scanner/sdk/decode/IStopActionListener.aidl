/*
 * SDK client callback, told by the scanner service when a decode session stops.
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface IStopActionListener {
	void onStop();
}
