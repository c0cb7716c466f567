package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/**
 * PKCS#7 content type (Data, SignedData, EnvelopedData) base class.
 * toString() is used as the plain text of a content that is not Data.
 */
public abstract class PKCS7Type implements ASN1Type {

    /** the content type OID */
    public abstract ASN1OID getType();

    public abstract void encode(ASN1Encoder encoder) throws ASN1Exception;

    public abstract void decode(ASN1Decoder decoder) throws ASN1Exception;

    /** DER encoding of this content */
    public byte[] getEncoded() throws ASN1Exception {
        DEREncoder encoder = new DEREncoder();
        encode(encoder);
        return encoder.toByteArray();
    }
}
