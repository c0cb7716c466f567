package com.lordara.cpv.crl;

/**
 * Thrown when a CRL cannot be trusted.
 */
public class CRLVerifyException extends Exception {
	public CRLVerifyException(String msg) {
		super(msg);
	}
}
