/*
 * ASN1Info for an INTEGER element; getValue returns its value as a BigInteger.
 */
package com.lordara.license.crypto.asn1;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Info {
	INTEGER(ASN1Primitive obj) {
		super(obj);
	}

	public Object getValue() {
		return ((ASN1Integer) obj).getValue();
	}
}
