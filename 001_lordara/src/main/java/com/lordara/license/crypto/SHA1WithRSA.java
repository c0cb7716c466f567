/*
 * Signs or verifies with the JCA SHA1withRSA algorithm, turning this package's RSA key wrappers
 * into JCA keys. Call engineInitSign or engineInitVerify first, then engineUpdate with the
 * message, then engineSign or engineVerify; each JCA error comes back as CryptoException.
 */
package com.lordara.license.crypto;

import java.security.Signature;

/** PKCS#1 v1.5 SHA1withRSA 서명/검증. */
public class SHA1WithRSA {
	private Signature sig;

	private Signature instance() throws CryptoException {
		try {
			return Signature.getInstance("SHA1withRSA");
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public void engineInitSign(RSAPrivateKey key) throws CryptoException {
		// Each init takes a new Signature, so initialising again drops any data fed before.
		sig = instance();
		try {
			sig.initSign(key.toPrivateKey());
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public void engineInitVerify(RSAPublicKey key) throws CryptoException {
		sig = instance();
		try {
			sig.initVerify(key.toPublicKey());
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public void engineUpdate(byte[] data, int off, int len) throws CryptoException {
		try {
			sig.update(data, off, len);
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public byte[] engineSign() throws CryptoException {
		try {
			return sig.sign();
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * A signature that does not match returns false; a malformed one may instead raise
	 * CryptoException.
	 */
	public boolean engineVerify(byte[] signature) throws CryptoException {
		try {
			return sig.verify(signature);
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}
}
