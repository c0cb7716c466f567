/*
 * ASN1Info for an OCTET STRING element; getValue returns its content bytes, not its DER encoding.
 */
package com.lordara.license.crypto.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class OctetString extends ASN1Info {
	OctetString(ASN1Primitive obj) {
		super(obj);
	}

	public Object getValue() {
		return ((ASN1OctetString) obj).getOctets();
	}
}
