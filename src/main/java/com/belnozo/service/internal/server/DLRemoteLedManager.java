/*
 * Forwards LED requests to the remote LED service, which is bound once in the constructor. The
 * led, enable and activity values pass through unchanged, and a RemoteException is only logged, so
 * callers get no sign of failure.
 */
package com.belnozo.service.internal.server;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belnozo.framework.os.DLServiceManager;
import com.belnozo.interfaces.device.ILedManager;

public class DLRemoteLedManager {
	
	private ILedManager mLedManager;
	
	public DLRemoteLedManager() {
		IBinder bLed = DLServiceManager.getService("led_manager");
		mLedManager = ILedManager.Stub.asInterface(bLed);
	}

	public void setLed(int led, boolean enable, int activity) {
		try {
			mLedManager.setLed(led, enable, activity);
		} catch (RemoteException e) {
			Log.e("DL-RemoteLedManager","Failed to enable LED_RED_IN_PROGRESS");
		}
	}
}
