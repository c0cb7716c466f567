/*
 * Holds an InfoTypeAndValue as a dotted OID string plus the DER of its value, converting to and
 * from BouncyCastle's form. GeneralMessage builds its entries through the package-private
 * constructor and writes them through toASN1. encode and decode go through ASN1Bridge.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.pkix.cmp.info.InfoTypeAndValueContent;
import com.lordara.pkix.cmp.util.ASN1Bridge;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

/**
 * InfoTypeAndValue: a type OID and an optional value, kept as its DER.
 */
public class InfoTypeAndValue implements ASN1Type
{
	/**
	 * Must be a dotted OID, because toASN1 builds an ASN1ObjectIdentifier from it.
	 */
	private String type;
	/**
	 * Null means no value; toASN1 then writes only the OID.
	 */
	private byte[] value;

	public InfoTypeAndValue()
	{
	}

	public InfoTypeAndValue(InfoTypeAndValueContent content)
	{
		this.type = content.getInfoType();
		// The content's own encoding is kept as the value DER.
		this.value = content.getEncoded();
	}

	InfoTypeAndValue(org.bouncycastle.asn1.cmp.InfoTypeAndValue itv) throws IOException
	{
		type = itv.getInfoType().getId();
		// The value is stored as DER even if it arrived in another encoding.
		value = itv.getInfoValue() == null ? null : itv.getInfoValue().toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}

	/** The type as a dotted OID. */
	public String getType()
	{
		return type;
	}

	/** The DER of the value, or null. */
	public byte[] getValueAsByteArray()
	{
		return value;
	}

	org.bouncycastle.asn1.cmp.InfoTypeAndValue toASN1() throws IOException
	{
		// fromByteArray throws IOException unless the stored bytes are one valid ASN.1 object.
		return value == null ? new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new ASN1ObjectIdentifier(type))
				: new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new ASN1ObjectIdentifier(type), ASN1Primitive.fromByteArray(value));
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		try {
			ASN1Bridge.write(enc, toASN1());
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		try {
			// Parsing goes into a temporary first, so a failure leaves type and value as they
			// were.
			InfoTypeAndValue v = new InfoTypeAndValue(org.bouncycastle.asn1.cmp.InfoTypeAndValue.getInstance(ASN1Bridge.read(dec)));
			type = v.type;
			value = v.value;
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}
}
