/*
 * Starts scanning when any broadcast reaches this receiver: it turns on verbose logging, asks the
 * shared Capture singleton to build the scanner server, and logs any failure.
 */
package com.belnozo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnozo.util.Logger;

public class BootReceiver extends BroadcastReceiver
{
	
	
	static {
		Logger.registerTag("DL-BootReceiver");
	}
	
	@Override
	public void onReceive(Context context, Intent in) {
		Logger.setPriority(Log.VERBOSE);
		Logger.d("DL-BootReceiver", "onReceive: Capture.build()");
		if(!Capture.INSTANCE.build(context)){
			Logger.wtf("DL-BootReceiver","Cannot activate scanning!");
		}
	}
	
}
