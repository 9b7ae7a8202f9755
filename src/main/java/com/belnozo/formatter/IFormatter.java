/*
 * Lets formatters read cached decoder properties and decode barcode bytes with the character set
 * for the symbology.
 */
package com.belnozo.formatter;

import com.belnozo.decode.BarcodeID;

public interface IFormatter {

    public int getPropertyint(int index);

    public String applySymbologyEnconding(BarcodeID barcodeID, byte[] byteData, int dataLength);

}
