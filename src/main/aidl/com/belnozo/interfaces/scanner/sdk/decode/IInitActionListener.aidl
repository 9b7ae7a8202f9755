/*
 * SDK client callback, told by the scanner service when the scanner has been initialised.
 */
package com.belnozo.interfaces.scanner.sdk.decode;

oneway interface IInitActionListener {
	void onInit();
}
