// Stand-in for the toolkit's com.lordara.provider.crypto.rsa.RSAPublicKeyImpl: an RSA public key over its X.509 encoding.
package com.lordara.provider.crypto.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class RSAPublicKeyImpl implements RSAPublicKey {
	private static final long serialVersionUID = 1L;
	private final BigInteger modulus;
	private final BigInteger exponent;
	private final byte[] encoded;

	RSAPublicKeyImpl(RSAPublicKey key) {
		modulus = key.getModulus();
		exponent = key.getPublicExponent();
		encoded = key.getEncoded();
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return exponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	/** Wipes the kept encoding. */
	public void zeroize() {
		Arrays.fill(encoded, (byte) 0);
	}
}
