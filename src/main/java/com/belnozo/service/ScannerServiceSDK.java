/*
 * Exposes the scanner to SDK clients as a binder stub that holds one ScannerServer, forwards each
 * call to it and returns the server's result unchanged. Listener registration, decode and trigger
 * control, illumination, and property reads and writes all pass through this class without checks,
 * copying or locking, so argument validation and error codes come from the server. Capture
 * registers the stub under the "scanner" name next to the core stub, and both hold the same server
 * object.
 */
package com.belnozo.service;

import android.os.RemoteException;

import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IInitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;
import com.belnozo.interfaces.scanner.sdk.server.IScannerService;
import com.belnozo.server.ScannerServer;
import com.belnozo.util.Logger;

import java.util.Map;

public class ScannerServiceSDK extends IScannerService.Stub {

	static {
		Logger.registerTag("DL-SSDK");
	}

	private ScannerServer mService;

	/**
	 * A null server is refused here with a logged NullPointerException; mService is not reassigned
	 * afterwards, so every method can forward without a null check.
	 */
	public ScannerServiceSDK(ScannerServer realServer) {
		if (realServer == null) {
			Logger.wtf("DL-SSDK", "Cannot accept a null server!");
			throw new NullPointerException("Cannot accept a null server!");
		}
		mService = realServer;
	}

	@Override
	public int getVersion() throws RemoteException {
		// Reports the fixed value 1 without consulting the server.
		return 1;
	}

	@Override
	public boolean isInitialized() throws RemoteException {
		// The answer comes from the server; this stub holds no initialization flag of its own.
		return mService.isInitialized();
	}

	@Override
	public int addStartActionListener(IStartActionListener listener)
			throws RemoteException {
		// Each add method has a matching remove method below that takes the same listener type;
		// both pass the listener proxy to the server as received, and the int result is the
		// server's status.
		return mService.addStartActionListener(listener);
	}

	@Override
	public int addStopActionListener(IStopActionListener listener)
			throws RemoteException {
		return mService.addStopActionListener(listener);
	}

	@Override
	public int addTimeoutActionListener(ITimeoutActionListener listener)
			throws RemoteException {
		return mService.addTimeoutActionListener(listener);
	}

	@Override
	public int addReadActionListener(IReadActionListener listener)
			throws RemoteException {
		return mService.addReadActionListener(listener);
	}

	@Override
	public int addInitActionListener(IInitActionListener listener)
			throws RemoteException {
		return mService.addInitActionListener(listener);
	}

	@Override
	public int addDeinitActionListener(IDeinitActionListener listener)
			throws RemoteException {
		return mService.addDeinitActionListener(listener);
	}

	/**
	 * Removal passes the listener object through unchanged; the server's return value tells
	 * whether it was known.
	 */
	@Override
	public int removeStartActionListener(IStartActionListener listener)
			throws RemoteException {
		return mService.removeStartActionListener(listener);
	}

	@Override
	public int removeStopActionListener(IStopActionListener listener)
			throws RemoteException {
		return mService.removeStopActionListener(listener);
	}

	@Override
	public int removeTimeoutActionListener(ITimeoutActionListener listener)
			throws RemoteException {
		return mService.removeTimeoutActionListener(listener);
	}

	@Override
	public int removeReadActionListener(IReadActionListener listener)
			throws RemoteException {
		return mService.removeReadActionListener(listener);
	}

	@Override
	public int removeInitActionListener(IInitActionListener listener)
			throws RemoteException {
		return mService.removeInitActionListener(listener);
	}

	@Override
	public int removeDeinitActionListener(IDeinitActionListener listener)
			throws RemoteException {
		return mService.removeDeinitActionListener(listener);
	}

	@Override
	public int startDecode(int length) throws RemoteException {
		// The same startDecode, stopDecode, pressTrigger and releaseTrigger calls are also
		// reachable through the core stub, and both stubs call one server.
		return mService.startDecode(length);
	}

	@Override
	public int stopDecode() throws RemoteException {
		return mService.stopDecode();
	}

	@Override
	public int pressTrigger() throws RemoteException {
		return mService.pressTrigger();
	}

	@Override
	public int releaseTrigger() throws RemoteException {
		return mService.releaseTrigger();
	}

	@Override
	public int enableIllumination() throws RemoteException {
		return mService.enableIllumination();
	}

	@Override
	public int disableIllumination() throws RemoteException {
		return mService.disableIllumination();
	}

	@Override
	public int release() throws RemoteException {
		// Forwards release to the server; this stub stays registered and keeps its server
		// reference afterwards.
		return mService.release();
	}

	@Override
	public boolean isPropertySupported(int prop) throws RemoteException {
		return mService.isPropertySupported(prop);
	}

	@Override
	public int commitProperties() throws RemoteException {
		return mService.commitProperties();
	}

	@Override
	public int setDefaults() throws RemoteException {
		return mService.setDefaults();
	}

	@Override
	public int setPropertyInt(int property, int value) throws RemoteException {
		return mService.setPropertyInt(property, value);
	}

	@Override
	public int setPropertyInts(int[] properties, int prop_length, int[] values,
			int val_length) throws RemoteException {
		return mService.setPropertyInts(properties, prop_length, values,
				val_length);
	}

	@Override
	public int setPropertyString(int property, String value)
			throws RemoteException {
		return mService.setPropertyString(property, value);
	}

	@Override
	public int setPropertyStrings(int[] properties, int prop_length,
			String[] values, int val_length) throws RemoteException {
		return mService.setPropertyStrings(properties, prop_length, values,
				val_length);
	}

	@Override
	public int getPropertyInt(int property) throws RemoteException {
		return mService.getPropertyInt(property);
	}

	@Override
	public int getPropertyInts(int[] properties, int prop_length, int[] values,
			int val_length) throws RemoteException {
		return mService.getPropertyInts(properties, prop_length, values,
				val_length);
	}

	@Override
	public String getPropertyString(int property) throws RemoteException {
		return mService.getPropertyString(property);
	}

	@Override
	public int getPropertyStrings(int[] properties, int prop_length,
			String[] values, int val_length) throws RemoteException {
		return mService.getPropertyStrings(properties, prop_length, values,
				val_length);
	}

	@Override
	public int getDefaultPropertyStrings(int[] properties, int prop_length,
			String[] values, int val_length) throws RemoteException {
		return mService.getDefaultPropertyStrings(properties, prop_length,
				values, val_length);
	}

	@Override
	public int getDefaultPropertyInts(int[] properties, int prop_length,
			int[] values, int val_length) throws RemoteException {
		return mService.getDefaultPropertyInts(properties, prop_length, values,
				val_length);
	}

	@Override
	public Map getScannerInfo() throws RemoteException {
		return mService.getScannerInfo();
	}

	@Override
	public int getPropertyRange(int property_id, int[] property_range) {
		return mService.getPropertyRange(property_id, property_range);
	}

}
