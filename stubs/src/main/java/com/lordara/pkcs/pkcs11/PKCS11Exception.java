// Stands in for a hardware token's PKCS#11 wrapper: the error a token call ends in (its CKR_ name as message).
package com.lordara.pkcs.pkcs11;

public class PKCS11Exception extends Exception {

	public PKCS11Exception(String message) {
		super(message);
	}

	public PKCS11Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
