/*
 * Checked error for malformed or unexpected ASN.1 input.
 */
package com.lordara.license.crypto.asn1;

public class ASN1Exception extends Exception {
	private static final long serialVersionUID = 3349271853204196811L;

	public ASN1Exception(String msg) {
		super(msg);
	}
}
