package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * RSA signatures through the "Lordara" provider. The scheme is "RSA15" (PKCS#1 v1.5) or "PSS"
 * (RSASSA-PSS with MGF1 on the same digest); the digest is a name such as "SHA1", "SHA-256". A
 * full signature name ("SHA256withRSA") in place of the digest is used as it stands.
 */
public class INISignature {
	static {
		LordaraProvider.changeMode();
	}

	public byte[] doSign(PrivateKey key, String scheme, byte[] data, String digest) throws GeneralSecurityException {
		Signature s = Signature.getInstance(signatureName(scheme, digest), LordaraProvider.NAME);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	public boolean doVerify(PublicKey key, String digest, byte[] data, String scheme, byte[] signature)
			throws GeneralSecurityException {
		Signature s = Signature.getInstance(signatureName(scheme, digest), LordaraProvider.NAME);
		s.initVerify(key);
		s.update(data);
		return s.verify(signature);
	}

	/** PKCS#1 v1.5 with the given digest. */
	public boolean doVerify(PublicKey key, byte[] data, byte[] signature, String digest)
			throws GeneralSecurityException {
		return doVerify(key, digest, data, "RSA15", signature);
	}

	public boolean doVerify(PublicKey key, byte[] data, String digest, byte[] signature)
			throws GeneralSecurityException {
		return doVerify(key, digest, data, "RSA15", signature);
	}

	private static String signatureName(String scheme, String digest) throws NoSuchAlgorithmException {
		if (digest.toLowerCase().contains("with")) {
			return digest;
		}
		String md = digest.replace("-", "").toUpperCase();
		if ("RSA15".equalsIgnoreCase(scheme)) {
			return md + "withRSA";
		}
		if ("PSS".equalsIgnoreCase(scheme)) {
			return md + "withRSAandMGF1";
		}
		throw new NoSuchAlgorithmException("unknown signature scheme: " + scheme);
	}
}
