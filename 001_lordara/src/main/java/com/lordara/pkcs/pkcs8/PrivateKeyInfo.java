/*
 * Wraps a BouncyCastle PKCS#8 PrivateKeyInfo so a key can be built from a JCA key or from DER,
 * given extra attributes, and read or written through the package's ASN1Encoder and ASN1Decoder.
 * Every change replaces the wrapped object instead of altering it, and encode and decode pass the
 * whole DER through encodeAny and decodeAny.
 */
package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Attribute;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

import java.io.IOException;
import java.security.PrivateKey;

/** PKCS#8 PrivateKeyInfo, attributes kept (the VID random R travels as one), over BouncyCastle. */
public class PrivateKeyInfo implements ASN1Type {
	/**
	 * Null after the no-argument constructor, so decode must run before getEncoded or
	 * addAttribute.
	 */
	private org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;

	public PrivateKeyInfo() {
	}

	public PrivateKeyInfo(PrivateKey key) throws ASN1Exception {
		// The key's own encoding is parsed, so it must be PKCS#8 DER.
		this(key.getEncoded());
	}

	public PrivateKeyInfo(byte[] pkcs8) throws ASN1Exception {
		try {
			info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8);
		} catch (RuntimeException e) {
			// BouncyCastle reports malformed input with runtime exceptions, so callers get one
			// checked type here.
			throw new ASN1Exception("bad PrivateKeyInfo: " + e.getMessage());
		}
	}

	public void addAttribute(Attribute attribute) throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		attribute.encode(enc);
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Existing attributes are copied first and the new one goes after them; duplicates are not
		// checked.
		ASN1Set old = info.getAttributes();
		if (old != null) {
			v.addAll(old.toArray());
		}
		try {
			v.add(org.bouncycastle.asn1.pkcs.Attribute.getInstance(ASN1Primitive.fromByteArray(enc.toByteArray())));
			// The key octets are parsed again to build a new PrivateKeyInfo; an IOException here
			// means those octets are not valid ASN.1.
			info = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(),
					new DERSet(v));
		} catch (IOException e) {
			throw new ASN1Exception("bad private key: " + e.getMessage());
		}
	}

	public byte[] getEncoded() throws ASN1Exception {
		try {
			return info.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeAny(getEncoded());
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Parsing goes into a temporary first, so bad input leaves the current key untouched.
		PrivateKeyInfo p = new PrivateKeyInfo(dec.decodeAny());
		info = p.info;
	}
}
