package com.lordara.license.crypto.asn1;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY }
 */
public class AlgorithmID {
	private ASN1Info info;

	public AlgorithmID(ASN1Info info) throws ASN1Exception {
		// both parts must be there
		info.getComponentAt(1);
		this.info = info;
	}

	public ASN1Info getParameter() throws ASN1Exception {
		return info.getComponentAt(1);
	}
}
