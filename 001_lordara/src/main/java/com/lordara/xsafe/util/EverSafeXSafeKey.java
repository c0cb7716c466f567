package com.lordara.xsafe.util;

/**
 * The EverSafe keypad's SEED key (Base64), the key and IV of keypad mode 4.
 */
public class EverSafeXSafeKey {
	public static volatile String key;

	public static String getKey() {
		return key;
	}

	public static void setKey(String key) {
		EverSafeXSafeKey.key = key;
	}
}
