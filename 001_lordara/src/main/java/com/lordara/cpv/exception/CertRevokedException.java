package com.lordara.cpv.exception;

/**
 * Thrown when a certificate is revoked.
 */
public class CertRevokedException extends PathValidateException {
	public CertRevokedException(String msg) {
		super(msg);
	}
}
