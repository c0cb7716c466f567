/*
 * Holds an RSA modulus and public exponent, offering raw exponentiation through crypt and a JCA
 * PublicKey for signature checks in SHA1WithRSA.
 */
package com.lordara.license.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RSAPublicKey implements Key {
	private BigInteger modulus;
	private BigInteger publicExponent;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	/** x^e mod n */
	public BigInteger crypt(BigInteger x) {
		// No padding is added or removed; the result is in [0, modulus).
		return x.modPow(publicExponent, modulus);
	}

	PublicKey toPublicKey() throws CryptoException {
		try {
			// Provider errors, such as an unusable key spec, come back as CryptoException.
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		} catch (Exception e) {
			throw new CryptoException("RSA 공개키 오류: " + e);
		}
	}
}
