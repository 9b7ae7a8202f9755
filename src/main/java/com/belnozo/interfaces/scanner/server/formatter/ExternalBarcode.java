/*
 * One decoded barcode as it crosses the binder to and from the external formatter: raw data, AIM
 * identifier, barcode type as its user property id, and length.
 */
package com.belnozo.interfaces.scanner.server.formatter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable barcode exchanged with the external formatter service.
 */
public class ExternalBarcode implements Parcelable {

	private final byte[] rawData;
	private final byte[] AIMid;
	private final int barcodeType;
	private final int length;

	/**
	 * @param rawData the raw barcode bytes
	 * @param AIMid the AIM symbology identifier bytes
	 * @param barcodeType the barcode type as its user property id
	 * @param length the barcode length
	 */
	public ExternalBarcode(byte[] rawData, byte[] AIMid, int barcodeType, int length) {
		this.rawData = rawData;
		this.AIMid = AIMid;
		this.barcodeType = barcodeType;
		this.length = length;
	}

	/** @return the raw barcode bytes */
	public byte[] getRawData() {
		return rawData;
	}

	/** @return the AIM symbology identifier bytes */
	public byte[] getAIMid() {
		return AIMid;
	}

	/** @return the barcode type as its user property id */
	public int getBarcodeType() {
		return barcodeType;
	}

	/** @return the barcode length */
	public int getLength() {
		return length;
	}

	/** @see Parcelable#describeContents() */
	@Override
	public int describeContents() {
		return 0;
	}

	/** @see Parcelable#writeToParcel(Parcel, int) */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(rawData);
		dest.writeByteArray(AIMid);
		dest.writeInt(barcodeType);
		dest.writeInt(length);
	}

	/** Rebuilds an ExternalBarcode in the order writeToParcel wrote it. */
	public static final Parcelable.Creator<ExternalBarcode> CREATOR = new Parcelable.Creator<ExternalBarcode>() {
		@Override
		public ExternalBarcode createFromParcel(Parcel in) {
			return new ExternalBarcode(in.createByteArray(), in.createByteArray(), in.readInt(), in.readInt());
		}

		@Override
		public ExternalBarcode[] newArray(int size) {
			return new ExternalBarcode[size];
		}
	};
}
