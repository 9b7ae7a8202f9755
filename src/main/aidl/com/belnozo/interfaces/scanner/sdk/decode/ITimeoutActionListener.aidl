/*
 * SDK client callback, told by the scanner service when a decode session ends without a label.
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface ITimeoutActionListener {
	void onTimeout();
}
