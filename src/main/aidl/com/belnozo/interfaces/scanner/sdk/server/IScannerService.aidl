/*
 * The scanner SDK service, published as "scanner" by ScannerServiceSDK. Every call returns a status
 * int (or the value asked for); arrays the service fills are out, arrays it reads are in.
 */
package com.belnozo.interfaces.scanner.sdk.server;

import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IInitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;

interface IScannerService {
	int getVersion();
	boolean isInitialized();

	int addStartActionListener(IStartActionListener listener);
	int addStopActionListener(IStopActionListener listener);
	int addTimeoutActionListener(ITimeoutActionListener listener);
	int addReadActionListener(IReadActionListener listener);
	int addInitActionListener(IInitActionListener listener);
	int addDeinitActionListener(IDeinitActionListener listener);
	int removeStartActionListener(IStartActionListener listener);
	int removeStopActionListener(IStopActionListener listener);
	int removeTimeoutActionListener(ITimeoutActionListener listener);
	int removeReadActionListener(IReadActionListener listener);
	int removeInitActionListener(IInitActionListener listener);
	int removeDeinitActionListener(IDeinitActionListener listener);

	int startDecode(int length);
	int stopDecode();
	int pressTrigger();
	int releaseTrigger();
	int enableIllumination();
	int disableIllumination();
	int release();

	boolean isPropertySupported(int prop);
	int commitProperties();
	int setDefaults();
	int setPropertyInt(int property, int value);
	int setPropertyInts(in int[] properties, int prop_length, in int[] values, int val_length);
	int setPropertyString(int property, String value);
	int setPropertyStrings(in int[] properties, int prop_length, in String[] values, int val_length);
	int getPropertyInt(int property);
	int getPropertyInts(in int[] properties, int prop_length, out int[] values, int val_length);
	String getPropertyString(int property);
	int getPropertyStrings(in int[] properties, int prop_length, out String[] values, int val_length);
	int getDefaultPropertyStrings(in int[] properties, int prop_length, out String[] values, int val_length);
	int getDefaultPropertyInts(in int[] properties, int prop_length, out int[] values, int val_length);
	Map getScannerInfo();
	int getPropertyRange(int property_id, out int[] property_range);
}
