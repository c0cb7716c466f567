// Stands in for a hardware token's PKCS#11 wrapper: a triple-DES (3-key, 24-byte) key object.
package com.lordara.pkcs.pkcs11.objects;

import java.security.InvalidKeyException;

public class DESedeKey extends SecretKey {

	public DESedeKey() {
		super(DES3);
	}

	public DESedeKey(javax.crypto.SecretKey key) throws InvalidKeyException {
		super(DES3, key, 24);
	}
}
