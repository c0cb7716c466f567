package com.lordara.cpv.crl.manager;

/**
 * Thrown when no usable CRL can be had from the store or its distribution points.
 */
public class CRLManagerException extends Exception {
	public CRLManagerException(String msg) {
		super(msg);
	}

	public CRLManagerException(Exception e) {
		super(e.toString(), e);
	}
}
