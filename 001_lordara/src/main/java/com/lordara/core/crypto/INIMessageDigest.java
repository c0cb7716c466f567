package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/** Digests through the "Lordara" provider: "SHA1", "SHA256", "MD5" (and the JDK names). */
public class INIMessageDigest {
	static {
		LordaraProvider.changeMode();
	}

	public byte[] doDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		return MessageDigest.getInstance(algorithm, LordaraProvider.NAME).digest(data);
	}

	/** The text is digested as UTF-8. */
	public byte[] doDigest(String data, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		return doDigest(data.getBytes(StandardCharsets.UTF_8), algorithm);
	}
}
