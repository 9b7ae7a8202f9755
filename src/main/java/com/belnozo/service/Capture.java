/*
 * A single synchronized entry point creates the scanner server once and publishes it as two binder
 * services. It records success so that later calls from the receiver, the service or the
 * application return at once.
 */
package com.belnozo.service;

import android.content.Context;
import android.os.Debug;
import android.os.SystemProperties;

import com.belnozo.framework.os.DLServiceManager;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.server.ScannerServer;
import com.belnozo.util.Logger;

public enum Capture {
	
	INSTANCE;
	
	static {
		Logger.registerTag("DL-Capture");
	}

	private ScannerServer mService;
	private ScannerServiceSDK mSDKService;
	private ScannerServiceCore mCoreService;
	/**
	 * Becomes true only after the server is built and ready; a failed or deferred call leaves it
	 * false, so a later call tries again.
	 */
	private boolean started = false;

	public synchronized boolean build(Context c) {
		if (started) {
			Logger.d("DL-Capture", "I do not start more than once!");
			return started;
		}

		boolean debugScannerProps = DLSystemProperties.getBoolean("persist.scanner.wait_debug", false);

		// With this property set, startup blocks here until a debugger attaches.
		if (debugScannerProps) {
			Debug.waitForDebugger();
			while (!Debug.isDebuggerConnected()) { // A true debugger will never
													// stop here.
													// (Debug.isDebuggerConnected()
													// acts like a barrier while
													// Debug.waitForDebugger()
													// obeys to a IDE
													// breakpoint here)
				Debug.waitForDebugger();
			}
		}
		
		String state = SystemProperties.get("ro.crypto.state");
		// Any other crypto state returns false without building anything, so the next caller tries
		// again.
		if (!"encrypted".equals(state) && !"unencrypted".equals(state)) {
			return started;
		}

		try {
			mService = new ScannerServer(c);
			mService.systemReady();
		} catch (Throwable th) {
			Logger.wtf("DL-Capture", "Terrible error during ScannerServer initialization!\n Services won't be published!", th);
			started = false;
			return started;
		}

		started = true;
		
		mSDKService = new ScannerServiceSDK(mService);
		mCoreService = new ScannerServiceCore(mService);

		DLServiceManager.addService("scanner", mSDKService);
		DLServiceManager.addService("int3rn4lC4ptur3", mCoreService);
		
		
		return started;
	}

}
