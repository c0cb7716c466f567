// Stand-in for the toolkit's com.lordara.provider.crypto.ecdsa.ECDSA_Fp_PublicKeyImpl: an EC key over its encoding.
package com.lordara.provider.crypto.ecdsa;

import java.security.PublicKey;

public class ECDSA_Fp_PublicKeyImpl implements PublicKey {
	private static final long serialVersionUID = 1L;
	private final byte[] encoded;

	public ECDSA_Fp_PublicKeyImpl(byte[] encoded) {
		this.encoded = encoded.clone();
	}

	public String getAlgorithm() {
		return "EC";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
