package com.lordara.core.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The user information of IdentifyData:
 * 
 * <pre>
 * VIDUserInfo ::= SEQUENCE {
 *     userInfoType  OBJECT IDENTIFIER OPTIONAL,  -- 1.2.410.200004.10.1.1.1
 *     virtualID     VID }
 * </pre>
 */
public class VIDUserInfo {
	private VID vid;

	void decode(ASN1Sequence seq) {
		int i = seq.getObjectAt(0) instanceof ASN1ObjectIdentifier ? 1 : 0;
		vid = new VID();
		vid.decode(ASN1Sequence.getInstance(seq.getObjectAt(i)));
	}

	public VID getVID() {
		return vid;
	}
}
