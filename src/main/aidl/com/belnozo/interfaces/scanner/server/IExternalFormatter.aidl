/*
 * The external formatter app's service, bound by CustomFormatter (intent action = this interface's
 * name): told of scan sessions and handed the decoded barcodes, it answers through the listener.
 */
package com.belnozo.interfaces.scanner.server;

import com.belnozo.interfaces.scanner.server.IExternalFormatterResponseListener;
import com.belnozo.interfaces.scanner.server.formatter.ExternalBarcode;

interface IExternalFormatter {
	void notifyStartScanSession();
	void notifyStopScanSession();
	void notifyDecodingResult(in ExternalBarcode[] barcodes, IExternalFormatterResponseListener listener);
}
