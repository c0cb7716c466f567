// Stand-in for the toolkit's com.lordara.cryptox.MessageDigest: hands on to java.security.MessageDigest.
package com.lordara.cryptox;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class MessageDigest {
	private MessageDigest() {
	}

	public static java.security.MessageDigest getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		return java.security.MessageDigest.getInstance(algorithm, provider);
	}
}
