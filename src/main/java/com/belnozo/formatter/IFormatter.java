/*
 * Lets formatters read cached decoder properties and decode barcode bytes with the character set
 * for the symbology.
 */
package com.belnozo.formatter;

import com.belnozo.decode.BarcodeID;

public interface IFormatter {

    public int getPropertyInt(int propertyID);

    public String applySymbologyEncoding(BarcodeID barcodeID, byte[] byteData, int dataLength);

}
