// Stand-in for the toolkit's com.lordara.cryptox.Cipher (a JCE look-alike): hands on to javax.crypto.Cipher.
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * "RSA/ECB/AutoPadding" decrypts OAEP (with the given OAEPParameterSpec, else SHA-1) and falls
 * back to PKCS#1 v1.5 when the block is not OAEP; it encrypts with OAEP when given a spec, else
 * with PKCS#1 v1.5.
 */
public class Cipher {
	private static final String AUTO = "AutoPadding";

	private final javax.crypto.Cipher cipher;
	private javax.crypto.Cipher oaep;

	private Cipher(String transformation, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		if (transformation.endsWith(AUTO)) {
			String base = transformation.substring(0, transformation.length() - AUTO.length());
			cipher = get(base + "PKCS1Padding", provider);
			oaep = get(base + "OAEPPadding", provider);
		} else {
			cipher = get(transformation, provider);
		}
	}

	private static javax.crypto.Cipher get(String transformation, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		try {
			return provider == null ? javax.crypto.Cipher.getInstance(transformation)
					: javax.crypto.Cipher.getInstance(transformation, provider);
		} catch (javax.crypto.NoSuchPaddingException e) {
			throw new NoSuchPaddingException(e.getMessage());
		}
	}

	public static Cipher getInstance(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
		try {
			return new Cipher(transformation, null);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	public static Cipher getInstance(String transformation, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return new Cipher(transformation, provider);
	}

	public void init(int opmode, Key key) throws InvalidKeyException {
		try {
			init(opmode, key, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (oaep != null) {
			oaep.init(opmode, key, params);
			if (params == null && opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
				oaep = null;
			}
			cipher.init(opmode, key);
		} else if (params == null) {
			cipher.init(opmode, key);
		} else {
			cipher.init(opmode, key, params);
		}
	}

	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		try {
			if (oaep != null) {
				try {
					return oaep.doFinal(input);
				} catch (javax.crypto.BadPaddingException e) {
					// not an OAEP block: PKCS#1 v1.5 below
				}
			}
			return cipher.doFinal(input);
		} catch (javax.crypto.BadPaddingException e) {
			throw new BadPaddingException(e.getMessage());
		} catch (javax.crypto.IllegalBlockSizeException e) {
			throw new IllegalBlockSizeException(e.getMessage());
		}
	}
}
