package com.lordara.pkix.cmp.util;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.Provider;

/**
 * Hands the CMP structures between the toolkit's streaming encoder and BouncyCastle's ASN.1 objects.
 */
public final class ASN1Bridge
{
	/** BouncyCastle, for the MAC and cipher names the CMP structures carry (OIDs, SEED). */
	public static final Provider BC = new BouncyCastleProvider();

	private ASN1Bridge()
	{
	}

	public static AlgorithmIdentifier toASN1(AlgorithmID id) throws IOException
	{
		byte[] param = id.getParameter();
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(id.getAlg()),
				param == null ? null : ASN1Primitive.fromByteArray(param));
	}

	/** Writes a complete BC element into the encoder's stream. */
	public static void write(ASN1Encoder enc, ASN1Encodable value) throws ASN1Exception
	{
		try {
			enc.encodeAny(value.toASN1Primitive().getEncoded("DER"));
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/** Reads the next complete element of the decoder's stream. */
	public static ASN1Primitive read(ASN1Decoder dec) throws ASN1Exception
	{
		try {
			return ASN1Primitive.fromByteArray(dec.decodeAny());
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}
}
