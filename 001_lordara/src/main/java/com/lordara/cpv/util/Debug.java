package com.lordara.cpv.util;

/**
 * Debug output of the path validation code. CRLStoreManager sets the flag from CRLErrorDebug.
 */
public class Debug {
	public static boolean debug = false;

	public static void handleException(Exception e) {
		if (debug) {
			e.printStackTrace();
		}
	}
}
