/*
 * Stands in for the device's platform service "crypto_manager" (ICryptoManager). Its encoding of a
 * Wi-Fi password is Base64 of the password's UTF-8 bytes: "c2VjcmV0" decrypts to "secret".
 */
package com.belnozo.stubs;

import android.util.Base64;

import com.belnozo.interfaces.device.ICryptoManager;

import java.nio.charset.StandardCharsets;

public class CryptoManagerStandIn extends ICryptoManager.Stub {

	/** Decodes the Base64 password back to its UTF-8 text. */
	@Override
	public String decryptWiFiPassword(String password) {
		return new String(Base64.decode(password, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
