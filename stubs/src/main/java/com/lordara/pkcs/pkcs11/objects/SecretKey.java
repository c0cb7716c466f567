// Stands in for a hardware token's PKCS#11 wrapper: a secret key object on the soft token.
package com.lordara.pkcs.pkcs11.objects;

import java.security.InvalidKeyException;

/**
 * A secret key: its key type (which names the cipher), its value and whether it may encrypt and decrypt.
 */
public class SecretKey extends PKCS11Object {

	public static final long DES3 = 21L;
	public static final long SEED = 3728959909L;

	private long keyType;
	private byte[] value;
	private boolean encrypt;
	private boolean decrypt;

	protected SecretKey(long keyType) {
		this.keyType = keyType;
	}

	protected SecretKey(long keyType, javax.crypto.SecretKey key, int length) throws InvalidKeyException {
		this(keyType);
		value = key.getEncoded();
		if (value == null || value.length != length) {
			throw new InvalidKeyException("a key of " + length + " bytes is expected");
		}
	}

	/** The cipher of this key type: "DESede", "SEED", or null for another type. */
	public String getAlgorithm() {
		return keyType == DES3 ? "DESede" : keyType == SEED ? "SEED" : null;
	}

	public byte[] getValue() {
		return value;
	}

	public void setKeyType(long keyType) {
		this.keyType = keyType;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public boolean isDecrypt() {
		return decrypt;
	}

	public void setDecrypt(boolean decrypt) {
		this.decrypt = decrypt;
	}
}
