package com.lordara.xsafe.util;

/**
 * The mTransKey keypad's secure random key, from which the SEED key of keypad mode 3 is derived.
 */
public class MTransKeyXSafeRandomKey {
	public static volatile String secureRandomKey;

	public static String getSecureRandomKey() {
		return secureRandomKey;
	}

	public static void setSecureRandomKey(String secureRandomKey) {
		MTransKeyXSafeRandomKey.secureRandomKey = secureRandomKey;
	}
}
