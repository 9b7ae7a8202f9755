/*
 * With 200257 committed as 1, decoding Wi-Fi QR labels adds configured networks and fires no read
 * event; the second label carries DL_ENC, and its password is expected back decrypted. With 200257
 * at 0, such a label is read as text and no network is added.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A Wi-Fi QR code configures the network when 200257 is on, and is plain text when off. */
public class WifiQrCodeTest extends ServiceTestBase {

	@Test
	public void wifiCodeAddsTheNetworkOrIsRead() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		commit(200257, 1);
		// the second code's password is encrypted: Base64 through "crypto_manager"
		for (String label : List.of("WIFI:S:Home;T:WPA;P:secret;;", "WIFI:S:Work;T:WPA;DL_ENC:true;P:c2VjcmV0;;")) {
			// The payload is the field after the last tab.
			labels("9930\t1\t]Q1\t" + label);
			mEvents.clear();
			assertEquals(0, mSdk.startDecode(1000));
			await(() -> mEvents.contains("stop"));
			// No read event: a code used to add a network is not delivered to the listeners.
			assertEquals(List.of("start", "stop"), mEvents);
		}
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		assertEquals(2, networks.size());
		assertEquals("\"Home\"", networks.get(0).SSID);
		// WifiConfiguration keeps the SSID and the key in quotes.
		assertEquals("\"secret\"", networks.get(1).preSharedKey);

		commit(200257, 0);
		mEvents.clear();
		mSdk.startDecode(1000);
		await(() -> mEvents.contains("stop"));
		// The label file still holds the second label, which is now delivered as text.
		assertEquals(List.of("start", "read WIFI:S:Work;T:WPA;DL_ENC:true;P:c2VjcmV0;;", "stop"), mEvents);
		// The off-state decode added no network.
		assertEquals(2, wifi.getConfiguredNetworks().size());
	}
}
