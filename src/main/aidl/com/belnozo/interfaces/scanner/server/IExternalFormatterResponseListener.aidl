/*
 * Implemented by CustomFormatter: the external formatter's answers, to the standard formatter or
 * straight to delivery.
 */
package com.belnozo.interfaces.scanner.server;

import com.belnozo.interfaces.scanner.server.formatter.ExternalBarcode;

interface IExternalFormatterResponseListener {
	void notifyExternalFormattedBarcodeToStandardFormatter(in ExternalBarcode[] result);
	void notifyExternalFormattedBarcodeToController(in ExternalBarcode[] result);
	void disableSupportForSymbology(int barcodeType);
}
