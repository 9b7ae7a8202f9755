/*
 * Holds one decode result: symbology, AIM identifier bytes, raw data bytes and a length. The
 * setters copy incoming arrays while the getters return the stored arrays, and equals and hashCode
 * compare all four fields by content.
 */
package com.belnozo.scanner;

import com.belnozo.decode.BarcodeID;

import java.util.Arrays;

/**
 * Scanner result class holding decoding results
 * 
 */
public class ScannerResult {

	/**
	 * barcode identifier
	 */
	private BarcodeID barcodeType;
	/**
	 * AIM symbology identifier
	 */
	private byte[] AIMid;
	/**
	 * raw barcode data
	 */
	private byte[] rawData;
	/**
	 * barcode length
	 */
	private int length;

	/**
	 * Get barcode type
	 * 
	 * @return BarcodeID
	 */
	public BarcodeID getBarcodeType(){
		return barcodeType;
	}

	/**
	 * Set barcode type for result object
	 * 
	 * @param id
	 *            type of barcode encoded in the result
	 */
	public void setBarcodeType(final BarcodeID id) {
		barcodeType = id;
	}

	/**
	 * Set barcode AIM for result object
	 * 
	 * @param id
	 *            AIM ID of barcode encoded in the result
	 */
	public void setAIMid(final byte[] id){
		// Copying means later changes to the caller's array do not affect this result; a null id
		// throws NullPointerException when id.length is read.
		AIMid = Arrays.copyOf(id, id.length);
	}

	/**
	 * Return the AIM ID of barcode encoded in the result
	 * 
	 * @return AIM barcode ID
	 */
	public byte[] getAIMid(){
		// Returns the stored array itself, so a caller that modifies it also changes what equals
		// and hashCode see.
		return AIMid;
	}
	
	/**
	 * Return the barcode raw data as a byte array
	 * 
	 * @return byte array barcode raw data
	 */
	public byte[] getRawData(){
		return rawData;
	}

	/**
	 * Set barcode data for result object
	 * 
	 * @param data
	 *            barcode raw data
	 */
	public void setRawData(final byte[] data){
		rawData = Arrays.copyOf(data, data.length);
	}
	
	/**
	 * Return the barcode data length
	 * 
	 * @return barcode data length
	 */
	public int getBarcodeLength(){
		// The length is stored separately from rawData and never derived from it, so the two can
		// disagree unless the caller sets both.
		return length;
	}

	/**
	 * Set the barcode data length
	 * 
	 * @param length
	 *            barcode data length
	 */
	public void setBarcodeLength(final int length) {
		this.length = length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode mixes the same four fields that equals compares, with Arrays.hashCode treating
		// a null array as 0, so equal results always hash alike.
		result = prime * result + Arrays.hashCode(AIMid);
		result = prime * result
				+ ((barcodeType == null) ? 0 : barcodeType.hashCode());
		result = prime * result + length;
		result = prime * result + Arrays.hashCode(rawData);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing getClass() rather than using instanceof means a subclass instance never equals
		// a plain ScannerResult.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ScannerResult other = (ScannerResult) obj;
		if (!Arrays.equals(AIMid, other.AIMid)) {
			return false;
		}
		// barcodeType is compared by reference, not with equals.
		if (barcodeType != other.barcodeType) {
			return false;
		}
		if (length != other.length) {
			return false;
		}
		if (!Arrays.equals(rawData, other.rawData)) {
			return false;
		}
		return true;
	}

}
