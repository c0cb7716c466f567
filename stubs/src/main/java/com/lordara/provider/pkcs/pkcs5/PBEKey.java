// Stand-in for the toolkit's com.lordara.provider.pkcs.pkcs5.PBEKey: a password key that BouncyCastle's PBE ciphers take.
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.cryptox.SecretKey;

import org.bouncycastle.crypto.PBEParametersGenerator;

import java.util.Arrays;

/** Holds the password; its encoding is the PKCS#12 (BMPString) form the PBE ciphers derive from. */
public class PBEKey implements SecretKey, javax.crypto.interfaces.PBEKey {
	private final String algorithm;
	private final char[] password;

	public PBEKey(String algorithm, char[] password) {
		this.algorithm = algorithm;
		this.password = password.clone();
	}

	public char[] getPassword() {
		return password.clone();
	}

	public byte[] getSalt() {
		return null;
	}

	public int getIterationCount() {
		return 0;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return PBEParametersGenerator.PKCS12PasswordToBytes(password);
	}

	public void zeroize() {
		Arrays.fill(password, '\0');
	}
}
