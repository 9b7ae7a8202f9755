/*
 * Exposes the scanner server's low-level controls as a binder stub: every call except getVersion
 * goes unchanged to the one ScannerServer given at construction and returns its result. Capture
 * publishes this stub alongside the SDK stub, and both hold the same server object, so camera
 * links, suspend requests and open state set here act on the server that SDK clients use too.
 */
package com.belnozo.service;

import android.os.RemoteException;

import com.belnozo.interfaces.scanner.device.ICameraLink;
import com.belnozo.interfaces.scanner.server.IScannerServiceCore;
import com.belnozo.server.ScannerServer;
import com.belnozo.util.Logger;

public class ScannerServiceCore extends IScannerServiceCore.Stub {

	static {
		Logger.registerTag("DL-SCore");
	}

	private ScannerServer mService;

	/**
	 * Rejects a null server up front with a logged NullPointerException, so the forwarding methods
	 * never dereference null.
	 */
	public ScannerServiceCore(ScannerServer realServer) {
		if (realServer == null) {
			Logger.wtf("DL-SCore", "Cannot accept a null server!");
			throw new NullPointerException("Cannot accept a null server!");
		}
		mService = realServer;
	}

	@Override
	public int getVersion() throws RemoteException {
		// Constant interface version, answered without asking the server.
		return 1;
	}

	@Override
	public int open(boolean fromCamera) throws RemoteException {
		return mService.open(fromCamera);
	}

	@Override
	public int close(boolean fromCamera) throws RemoteException {
		return mService.close(fromCamera);
	}

	@Override
	public int startDecode(int length) throws RemoteException {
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
	public boolean isScannerOpen() throws RemoteException {
		return mService.isScannerOpen();
	}

	@Override
	public void setFocused(boolean isFocused) throws RemoteException {
		mService.setFocused(isFocused);
	}

	@Override
	public void addCameraLink(ICameraLink link) throws RemoteException {
		mService.addCameraLink(link);
	}

	@Override
	public void removeCameraLink(ICameraLink link) throws RemoteException {
		mService.removeCameraLink(link);
	}

	@Override
	public boolean enableService(boolean enable, boolean force)
			throws RemoteException {
		return mService.enableService(enable, force);
	}

	@Override
	public boolean setNativeProp(int prop, int value) throws RemoteException {
		return mService.setNativeProp(prop, value);
	}

	@Override
	public int getNativeProp(int prop) throws RemoteException {
		return mService.getNativeProp(prop);
	}

	@Override
	public int scanCloseReason() throws RemoteException {
		return mService.scanCloseReason();
	}

	/**
	 * This stub keeps no state between requestSuspend and removeSuspend; each call goes straight
	 * to the server.
	 */
	@Override
	public int requestSuspend() throws RemoteException {
		return mService.requestSuspend();
	}

	@Override
	public int removeSuspend() throws RemoteException {
		return mService.removeSuspend();
	}
	
}
