// Stand-in for the toolkit's com.lordara.provider.crypto.rsa.RSAKeyPairGenerator: the JDK's RSA generator, keys in the toolkit's types.
package com.lordara.provider.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

public class RSAKeyPairGenerator {
	private KeyPairGenerator generator;

	public RSAKeyPairGenerator() {
		try {
			generator = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void initialize(int bits) {
		generator.initialize(bits);
	}

	/** Gives an RSAPublicKeyImpl and an RSAPrivateCrtKeyImpl. */
	public KeyPair generateKeyPair() {
		KeyPair pair = generator.generateKeyPair();
		try {
			return new KeyPair(new RSAPublicKeyImpl((RSAPublicKey) pair.getPublic()),
					new RSAPrivateCrtKeyImpl(pair.getPrivate().getEncoded()));
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops the generator; this object is not used after it. */
	public void zeroize() {
		generator = null;
	}
}
