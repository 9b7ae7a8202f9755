/*
 * Stands in for the device's service registry (android.os.ServiceManager): a Robolectric shadow,
 * named in robolectric.properties, that keeps every service added under its name and answers
 * lookups with it; names never added get Robolectric's own platform services.
 */
package com.belnozo.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceRegistryShadow extends ShadowServiceManager {

	/** Services added so far, by name; kept for the whole run like the device's registry. */
	private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

	/** Keeps service under name, replacing what was added under it before. */
	@Implementation
	protected static void addService(String name, IBinder service) {
		sAdded.put(name, service);
	}

	/** The service added under name, else Robolectric's platform service of that name. */
	@Implementation
	protected static IBinder getService(String name) {
		IBinder b = sAdded.get(name);
		return b != null ? b : ShadowServiceManager.getService(name);
	}

	/** As getService. */
	@Implementation
	protected static IBinder checkService(String name) {
		IBinder b = sAdded.get(name);
		return b != null ? b : ShadowServiceManager.checkService(name);
	}
}
