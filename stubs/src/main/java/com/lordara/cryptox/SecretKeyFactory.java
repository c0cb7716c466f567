// Stand-in for the toolkit's com.lordara.cryptox.SecretKeyFactory: hands on to javax.crypto.SecretKeyFactory.
package com.lordara.cryptox;

import com.lordara.cryptox.spec.SecretKeySpec;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class SecretKeyFactory {
	private final javax.crypto.SecretKeyFactory factory;

	private SecretKeyFactory(javax.crypto.SecretKeyFactory factory) {
		this.factory = factory;
	}

	public static SecretKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new SecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(algorithm));
	}

	public static SecretKeyFactory getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		return new SecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(algorithm, provider));
	}

	public SecretKey generateSecret(KeySpec spec) throws InvalidKeySpecException {
		javax.crypto.SecretKey key = factory.generateSecret(spec);
		if (key instanceof SecretKey) {
			return (SecretKey) key;
		}
		return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	}
}
