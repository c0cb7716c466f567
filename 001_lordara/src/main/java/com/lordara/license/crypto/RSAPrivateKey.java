/*
 * Wraps an RSA private key that Bouncy Castle parses from DER, in either the bare PKCS#1 form or
 * wrapped in PKCS#8. Callers can apply the raw private exponent to a number, or convert the key to
 * a JCA PrivateKey for SHA1WithRSA signing.
 */
package com.lordara.license.crypto;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class RSAPrivateKey implements Key {
	private org.bouncycastle.asn1.pkcs.RSAPrivateKey key;

	/** PKCS#1 RSAPrivateKey or PKCS#8 PrivateKeyInfo DER. */
	public RSAPrivateKey(byte[] encoded) throws CryptoException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
			// PKCS#8 starts with version then the AlgorithmIdentifier SEQUENCE
			if (seq.size() >= 3 && seq.getObjectAt(1).toASN1Primitive() instanceof ASN1Sequence) {
				// In the PKCS#1 form index 1 is the INTEGER modulus, so that input takes the else
				// branch; here the key comes from the PKCS#8 privateKey payload.
				key = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(seq).parsePrivateKey());
			} else {
				key = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(seq);
			}
		} catch (Exception e) {
			throw new CryptoException("RSA 개인키 오류: " + e);
		}
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	/** x^d mod n */
	public BigInteger crypt(BigInteger x) {
		// Raw exponentiation without padding; the result is always in [0, modulus).
		return x.modPow(key.getPrivateExponent(), key.getModulus());
	}

	PrivateKey toPrivateKey() throws CryptoException {
		try {
			// Passes all eight CRT values from the parsed structure, not just the modulus and
			// private exponent.
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(),
					key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(), key.getPrime2(),
					key.getExponent1(), key.getExponent2(), key.getCoefficient()));
		} catch (Exception e) {
			throw new CryptoException("RSA 개인키 오류: " + e);
		}
	}
}
