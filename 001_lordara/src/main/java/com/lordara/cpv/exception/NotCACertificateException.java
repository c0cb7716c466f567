package com.lordara.cpv.exception;

/**
 * Thrown when an issuer certificate is not a CA certificate.
 */
public class NotCACertificateException extends PathValidateException {
	public NotCACertificateException(String msg) {
		super(msg);
	}
}
