/*
 * Stands in for the device's platform service "package" (IPackageManager), of which the service
 * only asks isProtectedBroadcast. The protected broadcasts are the ones the platform's manifest
 * declares: it is read from Debian's framework-res.apk with aapt when the stand-in is built.
 */
package com.belnozo.stubs;

import android.content.pm.IPackageManager;
import android.os.Binder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

public class PackageManagerStandIn extends Binder {

	private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	private final Set<String> mProtected = new HashSet<>();

	public PackageManagerStandIn() {
		readProtectedBroadcasts();
		IPackageManager pm = (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
				new Class<?>[] { IPackageManager.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder": return this;
					case "isProtectedBroadcast": return mProtected.contains((String) args[0]);
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
		attachInterface(pm, IPackageManager.Stub.DESCRIPTOR);
	}

	/** Each protected-broadcast element of the manifest is followed by its android:name line. */
	private void readProtectedBroadcasts() {
		try {
			Process p = new ProcessBuilder("aapt", "dump", "xmltree", FRAMEWORK_RES, "AndroidManifest.xml").start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				boolean inElement = false;
				for (String line; (line = r.readLine()) != null;) {
					if (line.contains("E: ")) inElement = line.contains("E: protected-broadcast ");
					else if (inElement && line.contains("A: android:name")) {
						mProtected.add(line.substring(line.indexOf("=\"") + 2, line.indexOf("\" (Raw")));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("aapt cannot read " + FRAMEWORK_RES, e);
		}
	}
}
