package com.lordara.cpv.exception;

/**
 * Thrown when the issuer of a certificate is not the subject of the one before it.
 */
public class IssuerNotMatchedException extends PathValidateException {
	public IssuerNotMatchedException(String msg) {
		super(msg);
	}
}
