// Stands in for a hardware token's PKCS#11 wrapper: a SEED (16-byte) key object, of the vendor key type.
package com.lordara.pkcs.pkcs11.objects;

import java.security.InvalidKeyException;

public class SEEDKey extends SecretKey {

	public SEEDKey() {
		super(SEED);
	}

	public SEEDKey(javax.crypto.SecretKey key) throws InvalidKeyException {
		super(SEED, key, 16);
	}
}
