/*
 * Builds the scanner through the shared Capture singleton when the service is created, at
 * foreground thread priority; binding is refused because onBind returns null.
 */
package com.belnozo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belnozo.util.Logger;

public class ScannerService extends Service
{
	
	static {
		Logger.registerTag("DL-ScannerService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        Logger.setPriority(Log.VERBOSE);
		Logger.d("DL-ScannerService", "onCreate: Capture.build()");
		// Returns true at once if another entry point has already built the scanner.
		if(!Capture.INSTANCE.build(this)){
			Logger.wtf("DL-ScannerService","Cannot activate scanning!");
		}
	}
	
}
