// Stand-in for the toolkit's com.lordara.cryptox.spec.SecretKeySpec: a javax.crypto SecretKeySpec that is also a toolkit SecretKey.
package com.lordara.cryptox.spec;

import com.lordara.cryptox.SecretKey;

public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey {
	public SecretKeySpec(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
