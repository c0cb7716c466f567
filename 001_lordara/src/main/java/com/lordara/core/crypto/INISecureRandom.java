/*
 * Fills a new byte array from a SecureRandom that is looked up on every call.
 */
package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class INISecureRandom {
	static {
		LordaraProvider.changeMode();
	}

	/** n bytes from the provider's SHA-256 hash DRBG. */
	public byte[] doSecureRandom(int n) throws NoSuchAlgorithmException, NoSuchProviderException {
		// An n of zero gives an empty array, and a negative n throws NegativeArraySizeException.
		byte[] out = new byte[n];
		SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME).nextBytes(out);
		return out;
	}
}
