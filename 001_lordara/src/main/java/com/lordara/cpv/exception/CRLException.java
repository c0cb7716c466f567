package com.lordara.cpv.exception;

/**
 * Thrown when a certificate cannot be checked against its CRLs.
 */
public class CRLException extends Exception {
	public CRLException(Exception e) {
		super(e.toString(), e);
	}
}
