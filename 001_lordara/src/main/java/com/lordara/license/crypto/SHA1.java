/*
 * Wraps the JDK SHA-1 MessageDigest; input builds up across update calls until a digest call
 * returns 20 bytes and resets.
 */
package com.lordara.license.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
	private MessageDigest md;

	public SHA1() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so its absence is treated as unrecoverable.
			throw new IllegalStateException(e);
		}
	}

	public void engineReset() {
		md.reset();
	}

	public void engineUpdate(byte b) {
		md.update(b);
	}

	public void engineUpdate(byte[] in, int off, int len) {
		md.update(in, off, len);
	}

	/** 지금까지의 입력의 해시. 상태는 초기화된다. */
	public byte[] engineDigest() {
		return md.digest();
	}

	/** in[0..len) 을 더한 해시. 상태는 초기화된다. */
	public byte[] engineDigest(byte[] in, int len) {
		md.update(in, 0, len);
		return md.digest();
	}
}
