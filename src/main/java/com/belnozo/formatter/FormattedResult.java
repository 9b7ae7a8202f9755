/*
 * Holds one formatted barcode, the form handed to the controller: its BarcodeID type, a private
 * copy of the raw bytes, the encoded string and a trimmed form of that string. Equality and
 * hashing use the type, the data and the raw bytes, and ignore unformattedText.
 */
package com.belnozo.formatter;

import com.belnozo.decode.BarcodeID;

import java.util.Arrays;

/**
 * The class defines a "Barcode Dispatcher" object, so all elaboration of the
 * barcode will be centralized in a single place. This class is also used to
 * notify the result to the Controller.
 * 
 * */
public class FormattedResult {

	private BarcodeID barcodeType = null;
	private byte[] rawData = null;	
	private String data = null;
	private String unformattedText = null; 
	
    public FormattedResult(BarcodeID barcodeType, byte[] rawData, String data,
			String unformattedText) {
		this.barcodeType = barcodeType;
		// The copy keeps later changes to the caller's buffer from altering this result; a null
		// rawData throws NullPointerException here.
		this.rawData = Arrays.copyOf(rawData, rawData.length);
		this.data = data;
		this.unformattedText = unformattedText;
	}
	
	/**
	 * Resets the type, data and raw bytes to null but keeps unformattedText.
	 */
	public void clear() {
		this.barcodeType = null;
		this.data = null;
		rawData = null;
	}

	/**
	 * Get the barcode type {@link BarcodeID}
	 * */
	public BarcodeID getBarcodeType() {
		return barcodeType;
	}

	/**
	 * Set the barcode type {@link BarcodeID}
	 * @param 	barcodeType
	 * 			the passed value.
	 * */
	public void setBarcodeType(BarcodeID barcodeType) {
		this.barcodeType = barcodeType;
	}

	/**
	 * Get the barcode raw data
	 * */
	public byte[] getRawData() {
		// Returns the internal array itself, so writes through it change this result and its hash.
		return rawData;
	}

	/**
	 * Set the barcode raw data
	 * @param 	rawData
	 * 			the raw passed data.
	 * */
	public void setRawData(byte[] rawData) {
		// Copies like the constructor does; a null argument throws.
		this.rawData = Arrays.copyOf(rawData, rawData.length);
	}

	/**
	 * Get the data computed, after post processing
	 * */
	public String getData() {
		return data;
	}

	/**
	 * Set the data, after post processing
	 * @param 	data
	 * 			the processed data.
	 * */
	public void setData(String data) {
		this.data = data;
	}

	
	/**
	 * Get the unformatted text computed from the data.
	 * */
	public String getUnformattedText() {
		return unformattedText;
	}
	
	/**
	 * Set the unformatted text computed from the data.
	 * @param 	unformattedText
	 * 			the unformatted text.
	 * */
	public void setUnformattedText(String unformattedText) {
		this.unformattedText = unformattedText;
	}
	
	/**
	 * Uses the usual multiplier of 31. With all three fields null the result is
	 * 31*(31*(31*1+0)+0)+0 = 29791, since Arrays.hashCode(null) is 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((barcodeType == null) ? 0 : barcodeType.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + Arrays.hashCode(rawData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FormattedResult other = (FormattedResult) obj;
		// Types are compared by identity with !=, not with equals.
		if (barcodeType != other.barcodeType)
			return false;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		// Compares contents, so two results holding separate copies of the same bytes are equal.
		if (!Arrays.equals(rawData, other.rawData))
			return false;
		return true;
	}
}
