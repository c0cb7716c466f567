package com.lordara.core.x509;

import com.lordara.asn1.ASN1Exception;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * The value of the otherName 1.2.410.200004.10.1.1 of a certificate's SubjectAltName:
 * 
 * <pre>
 * IdentifyData ::= SEQUENCE {
 *     realName  UTF8String,
 *     userInfo  SEQUENCE OF VIDUserInfo }
 * </pre>
 */
public class IdentifyData {
	private String realName;

	private VIDUserInfo userInfo;

	/**
	 * Decodes the DER of IdentifyData, or of the [0] EXPLICIT value of the otherName holding it.
	 */
	public void decode(byte[] der) throws ASN1Exception {
		try {
			ASN1Primitive value = ASN1Primitive.fromByteArray(der);
			if (value instanceof ASN1TaggedObject) {
				value = ((ASN1TaggedObject) value).getExplicitBaseObject().toASN1Primitive();
			}
			ASN1Sequence seq = ASN1Sequence.getInstance(value);
			realName = DERUTF8String.getInstance(seq.getObjectAt(0)).getString();
			ASN1Sequence userInfos = ASN1Sequence.getInstance(seq.getObjectAt(1));
			userInfo = null;
			if (userInfos.size() > 0) {
				userInfo = new VIDUserInfo();
				userInfo.decode(ASN1Sequence.getInstance(userInfos.getObjectAt(0)));
			}
		} catch (Exception e) {
			throw new ASN1Exception("IdentifyData: " + e);
		}
	}

	public String getRealName() {
		return realName;
	}

	public VIDUserInfo getUserInfo() {
		return userInfo;
	}
}
