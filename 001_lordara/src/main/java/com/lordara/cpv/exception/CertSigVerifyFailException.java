package com.lordara.cpv.exception;

/**
 * Thrown when the signature of a certificate does not verify.
 */
public class CertSigVerifyFailException extends PathValidateException {
	public CertSigVerifyFailException(Exception e) {
		super(e.toString());
		initCause(e);
	}
}
