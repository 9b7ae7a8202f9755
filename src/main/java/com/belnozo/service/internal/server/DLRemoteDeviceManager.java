/*
 * Wraps the remote device service, looked up once by name in the constructor, and exposes its
 * reader type and device ID as plain ints. Each getter turns a RemoteException into a logged error
 * and a return value of 0.
 */
package com.belnozo.service.internal.server;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belnozo.framework.os.DLServiceManager;
import com.belnozo.interfaces.device.IDeviceManager;

public class DLRemoteDeviceManager{
	
	private IDeviceManager mDeviceManager;
	
	public DLRemoteDeviceManager() {
		IBinder b = DLServiceManager.getService("device");
		mDeviceManager = IDeviceManager.Stub.asInterface(b);
	}

	public int getReaderType() {
		
		// Stays 0, the unknown value, when the remote call fails.
		int ret = 0;
		
		try {
			ret = mDeviceManager.getReaderType();
		} catch (RemoteException e) {
			Log.e("DL-RemoteDeviceManager", "Could not get ScannerModule from DeviceManager, falling back to 0 = UNKNOWN", e);
		}
		
		return ret;
	}
	
	public int getDeviceID() {
		
		int ret = 0;
		
		try {
			ret = mDeviceManager.getDeviceID();
		} catch (RemoteException e) {
			Log.e("DL-RemoteDeviceManager", "Could not get Device ID from DeviceManager, falling back to 0 = UNKNOWN", e);
		}
		
		return ret;
	}
}
