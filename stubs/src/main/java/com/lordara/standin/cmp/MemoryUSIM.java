/*
 * Stand-in for a USIM (the device behind USIMAdapter): an in-memory key holder. It makes the key
 * pair to certify, signs with it, and keeps the certificate issued for it as the key in use.
 */
package com.lordara.standin.cmp;

import com.lordara.pkix.cmp.client.USIMAdapter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class MemoryUSIM implements USIMAdapter
{
	private final int keySize;
	private KeyPair pending;
	private byte[] pendingRandom;
	private PrivateKey userKey;
	private byte[] userRandom;
	private Certificate userCert;

	public MemoryUSIM(int keySize)
	{
		this.keySize = keySize;
	}

	/** The new pair, made on first use. */
	public PublicKey getPublicKey()
	{
		try {
			if (pending == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(keySize);
				pending = g.generateKeyPair();
			}
			return pending.getPublic();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getProofOfPossessionSignature(byte[] signingKeyInput)
	{
		try {
			return sign(pending.getPrivate(), signingKeyInput, keySize <= 1024 ? "SHA1withRSA" : "SHA256withRSA");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void onCreatedCertificateR(byte[] random)
	{
		pendingRandom = random;
	}

	public Certificate getSelectedUserCertificate()
	{
		return userCert;
	}

	/** A certificate for the new pair makes that pair the key in use. */
	public void setBufferUserCertificate(Certificate cert)
	{
		if (pending != null && cert.getPublicKey().equals(pending.getPublic())) {
			userKey = pending.getPrivate();
			userRandom = pendingRandom;
			pending = null;
		}
		userCert = cert;
	}

	public byte[] signWithUserKey(byte[] data, String algorithm) throws Exception
	{
		return sign(userKey, data, algorithm);
	}

	/** The VID random R kept with the key in use. */
	public byte[] getUserRandom()
	{
		return userRandom;
	}

	private static byte[] sign(PrivateKey key, byte[] data, String algorithm) throws Exception
	{
		Signature s = Signature.getInstance(algorithm);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}
}
