package com.lordara.cpv.exception;

/**
 * Thrown when the key usage of a certificate does not allow its place in the path.
 */
public class KeyUsageViolateException extends PathValidateException {
	public KeyUsageViolateException(String msg) {
		super(msg);
	}
}
