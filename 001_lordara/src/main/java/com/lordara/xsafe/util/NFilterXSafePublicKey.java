package com.lordara.xsafe.util;

/**
 * The nFilter keypad's public key, from which the session key of keypad mode 1 is made.
 */
public class NFilterXSafePublicKey {
	public static volatile String publicKey;

	public static String getPublicKey() {
		return publicKey;
	}

	public static void setPublicKey(String publicKey) {
		NFilterXSafePublicKey.publicKey = publicKey;
	}
}
