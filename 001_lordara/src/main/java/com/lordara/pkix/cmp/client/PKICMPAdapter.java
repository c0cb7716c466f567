package com.lordara.pkix.cmp.client;

import java.security.PublicKey;

/**
 * A key holder outside the client (a token or device): it holds the key pair being certified and
 * signs the proof of possession with it.
 */
public interface PKICMPAdapter
{
	/** The public key of the pair being certified. */
	PublicKey getPublicKey();

	/** Signs the POPOSigningKeyInput: SHA1withRSA for a 1024-bit key, SHA256withRSA for 2048. */
	byte[] getProofOfPossessionSignature(byte[] signingKeyInput);

	/** The VID random R made for the request, to keep with the key. */
	void onCreatedCertificateR(byte[] random);
}
