package com.belnozo.interfaces.device;

/**
 * The device's platform service "crypto_manager": decrypts secrets handed to the device.
 */
interface ICryptoManager {
	/** Returns the plain text of an encrypted Wi-Fi password. */
	String decryptWiFiPassword(String password);
}
