package com.lordara.license.crypto.asn1;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * DER 요소 하나. SEQUENCE 이면 getComponentAt 으로 그 구성요소를 얻는다
 * (OCTET STRING 은 OctetString, INTEGER 는 INTEGER 로).
 */
public class ASN1Info {
	protected ASN1Primitive obj;

	/** Reads one DER element from the stream. */
	public ASN1Info(InputStream in) throws ASN1Exception {
		if (in == null) throw new ASN1Exception("ASN.1 입력이 없습니다");
		try {
			obj = new ASN1InputStream(in).readObject();
		} catch (IOException e) {
			throw new ASN1Exception("ASN.1 디코딩 오류: " + e.getMessage());
		}
		if (obj == null) throw new ASN1Exception("ASN.1 입력이 비어 있습니다");
	}

	protected ASN1Info(ASN1Primitive obj) {
		this.obj = obj;
	}

	public ASN1Info getComponentAt(int index) throws ASN1Exception {
		if (!(obj instanceof ASN1Sequence)) throw new ASN1Exception("SEQUENCE 가 아닙니다");
		ASN1Sequence seq = (ASN1Sequence) obj;
		if (index < 0 || index >= seq.size()) throw new ASN1Exception("구성요소 " + index + " 가 없습니다");
		ASN1Primitive p = seq.getObjectAt(index).toASN1Primitive();
		if (p instanceof ASN1OctetString) return new OctetString(p);
		if (p instanceof ASN1Integer) return new INTEGER(p);
		return new ASN1Info(p);
	}

	/** The value: byte[] for an OCTET STRING, BigInteger for an INTEGER, else the DER encoding. */
	public Object getValue() {
		try {
			return obj.getEncoded("DER");
		} catch (IOException e) {
			return null;
		}
	}
}
