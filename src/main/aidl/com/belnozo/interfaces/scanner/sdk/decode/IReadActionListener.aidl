/*
 * SDK client callback, told by the scanner service with each delivered label: its text, its raw bytes and its symbology.
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface IReadActionListener {
	void onRead(String text, in byte[] rawData, int symbology);
}
