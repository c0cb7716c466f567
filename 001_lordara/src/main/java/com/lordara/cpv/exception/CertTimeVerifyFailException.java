package com.lordara.cpv.exception;

/**
 * Thrown when a certificate is outside its validity period.
 */
public class CertTimeVerifyFailException extends PathValidateException {
	public CertTimeVerifyFailException(String msg) {
		super(msg);
	}
}
