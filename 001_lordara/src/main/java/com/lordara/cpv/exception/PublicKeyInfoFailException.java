package com.lordara.cpv.exception;

/**
 * Thrown when the public key of a certificate cannot be read.
 */
public class PublicKeyInfoFailException extends PathValidateException {
	public PublicKeyInfoFailException(String msg) {
		super(msg);
	}
}
