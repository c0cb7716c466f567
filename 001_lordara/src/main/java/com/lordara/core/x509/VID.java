package com.lordara.core.x509;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The virtual ID of a certificate's owner, the hash of a hash of the HashContent made of the
 * owner's id number (idn) and a random R:
 * 
 * <pre>
 * VID ::= SEQUENCE {
 *     hashAlg    [0] EXPLICIT AlgorithmIdentifier OPTIONAL,  -- SHA1 when absent
 *     virtualID  OCTET STRING }
 *
 * HashContent ::= SEQUENCE {
 *     idn        PrintableString,
 *     randomNum  BIT STRING }
 * </pre>
 * 
 * A decoded VID gives hashAlg and virtualID; after setIDNAndRandom, encode writes the HashContent.
 */
public class VID {
	private String hashAlgorithm = "1.3.14.3.2.26";

	private byte[] hashedData;

	private char[] idn;

	private byte[] random;

	void decode(ASN1Sequence seq) {
		int i = 0;
		if (seq.size() > 1) {
			ASN1Encodable alg = seq.getObjectAt(i++);
			if (alg instanceof ASN1TaggedObject) {
				alg = ((ASN1TaggedObject) alg).getExplicitBaseObject();
			}
			hashAlgorithm = AlgorithmIdentifier.getInstance(alg).getAlgorithm().getId();
		}
		hashedData = ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets();
	}

	public AlgorithmID getHashAlgorithmID() {
		return new AlgorithmID(hashAlgorithm);
	}

	public byte[] getHashedData() {
		return hashedData;
	}

	public void setIDNAndRandom(char[] idn, byte[] random) {
		this.idn = idn;
		this.random = random;
	}

	public void encode(DEREncoder encoder) throws ASN1Exception {
		int seq = encoder.encodeSequence();
		try {
			encoder.encodeAny(new DERPrintableString(new String(idn)).getEncoded());
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
		encoder.encodeBitString(new ASN1BitString(0, random));
		encoder.endOf(seq);
	}
}
