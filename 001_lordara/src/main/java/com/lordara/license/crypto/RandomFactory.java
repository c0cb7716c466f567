/*
 * Returns a new instance of the module's SecureRandom on each call.
 */
package com.lordara.license.crypto;

public class RandomFactory {
	public static SecureRandom createSecureRandom() {
		return new SecureRandom();
	}
}
