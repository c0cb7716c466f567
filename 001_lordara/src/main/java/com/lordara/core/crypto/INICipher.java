/*
 * Every Symmetric_encrypt and Symmetric_decrypt overload ends in doCipher, which builds a new
 * Cipher on each call, so the object keeps no state between calls. Raw byte keys are wrapped in a
 * SecretKeySpec whose algorithm is either given or taken from the transformation's prefix. Only
 * the six-argument decrypt lets the caller name the provider; the others pass
 * LordaraProvider.NAME.
 */
package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption through the "Lordara" provider. The transformation is "alg/mode/padding";
 * a bare algorithm name ("SEED", "AES") means alg/CBC/PKCS5Padding. An IV longer than the block is
 * cut to the block size, and ECB takes no IV at all (the one passed is ignored).
 */
public class INICipher {
	static {
		LordaraProvider.changeMode();
	}

	public byte[] Symmetric_encrypt(SecretKey key, byte[] iv, String transformation, byte[] data)
			throws GeneralSecurityException {
		return doCipher(Cipher.ENCRYPT_MODE, key, iv, transformation, data, LordaraProvider.NAME);
	}

	public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String transformation, byte[] data)
			throws GeneralSecurityException {
		return Symmetric_encrypt(key, iv, transformation, algorithmOf(transformation), data);
	}

	public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String transformation, String keyAlgorithm, byte[] data)
			throws GeneralSecurityException {
		return doCipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), iv, transformation, data,
				LordaraProvider.NAME);
	}

	public byte[] Symmetric_decrypt(SecretKey key, byte[] iv, String transformation, byte[] data)
			throws GeneralSecurityException {
		return doCipher(Cipher.DECRYPT_MODE, key, iv, transformation, data, LordaraProvider.NAME);
	}

	public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, byte[] data)
			throws GeneralSecurityException {
		return Symmetric_decrypt(key, iv, transformation, algorithmOf(transformation), data, LordaraProvider.NAME);
	}

	public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, String keyAlgorithm, byte[] data,
			String provider) throws GeneralSecurityException {
		return doCipher(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), iv, transformation, data, provider);
	}

	private static String algorithmOf(String transformation) {
		// Example: "AES/CBC/PKCS5Padding" gives "AES", and a bare "SEED" is returned whole.
		int i = transformation.indexOf('/');
		return i < 0 ? transformation : transformation.substring(0, i);
	}

	private static byte[] doCipher(int mode, Key key, byte[] iv, String transformation, byte[] data, String provider)
			throws GeneralSecurityException {
		// For example, "SEED" becomes "SEED/CBC/PKCS5Padding" before the provider lookup.
		if (transformation.indexOf('/') < 0) {
			transformation = transformation + "/CBC/PKCS5Padding";
		}
		Cipher cipher = Cipher.getInstance(transformation, provider);
		int block = cipher.getBlockSize();
		// The ECB test uppercases first, so "seed/ecb/..." also skips the IV. A bare name has
		// already been turned into CBC, so it never matches here.
		if (iv == null || transformation.toUpperCase().contains("/ECB/")) {
			cipher.init(mode, key);
		} else {
			byte[] v = iv;
			// block > 0 leaves the IV as given when the cipher reports no block size. A 32-byte IV
			// with 16-byte SEED keeps bytes 0 to 15, and a shorter IV is passed on unchanged.
			if (block > 0 && iv.length > block) {
				v = new byte[block];
				System.arraycopy(iv, 0, v, 0, block);
			}
			cipher.init(mode, key, new IvParameterSpec(v));
		}
		// All of data goes through a single doFinal, and padding errors on decrypt are thrown from
		// here.
		return cipher.doFinal(data);
	}
}
