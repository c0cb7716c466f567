package com.lordara.cpv.crl.fetcher;

/**
 * Thrown when a CRL cannot be fetched from its distribution point.
 */
public class TransportException extends Exception {
	public TransportException(String msg) {
		super(msg);
	}

	public TransportException(String msg, Exception e) {
		super(msg, e);
	}
}
