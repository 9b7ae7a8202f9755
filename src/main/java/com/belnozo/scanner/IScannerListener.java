/*
 * Callbacks that a scanner uses to pass decoded results to its owner, report a failure code, start
 * or stop decoding, and disable one symbology.
 */
package com.belnozo.scanner;

import java.util.ArrayDeque;

public interface IScannerListener {
    public void scannerResultsReady(ArrayDeque<ScannerResult> results);
    public void onScannerFailure(int retcode);
    /** start the decoding operation */
    public void startDecode();
    /** stop the decoding */
    public void stopDecode();
    /** disable support for a bar code */
    public void disableSupportForSymbology(int barcodeID);
}
