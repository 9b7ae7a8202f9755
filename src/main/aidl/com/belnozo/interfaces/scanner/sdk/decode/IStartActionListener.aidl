/*
 * SDK client callback, told by the scanner service when a decode session starts.
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface IStartActionListener {
	void onStart();
}
