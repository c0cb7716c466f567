// Stand-in for the toolkit's com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl: an RSA key over its PKCS#8 encoding, read with BouncyCastle.
package com.lordara.provider.crypto.rsa;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

/** getEncoded() gives back the PKCS#8 bytes it was made from, attributes (the VID random R) included. */
public class RSAPrivateCrtKeyImpl implements RSAPrivateCrtKey {
	private static final long serialVersionUID = 1L;
	private final byte[] encoded;
	private final RSAPrivateKey key;

	public RSAPrivateCrtKeyImpl(byte[] pkcs8) throws InvalidKeyException {
		try {
			encoded = pkcs8.clone();
			key = RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey());
		} catch (Exception e) {
			throw new InvalidKeyException("not a PKCS#8 RSA private key: " + e.getMessage());
		}
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public BigInteger getPrimeP() {
		return key.getPrime1();
	}

	public BigInteger getPrimeQ() {
		return key.getPrime2();
	}

	public BigInteger getPrimeExponentP() {
		return key.getExponent1();
	}

	public BigInteger getPrimeExponentQ() {
		return key.getExponent2();
	}

	public BigInteger getCrtCoefficient() {
		return key.getCoefficient();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	/** Wipes the kept encoding. */
	public void zeroize() {
		Arrays.fill(encoded, (byte) 0);
	}
}
