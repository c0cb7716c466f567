/*
 * Wraps the bytes of a PKCS#7 Data content as one OCTET STRING under the data type OID from
 * PKCS7Factory.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

/**
 * PKCS#7 Data: an OCTET STRING.
 */
public class Data extends PKCS7Type {
    public byte[] content = null;

    public Data() {
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getRawContent() {
        return content;
    }

    @Override
    public ASN1OID getType() {
        return PKCS7Factory.data;
    }

    @Override
    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        // A null content is written as an empty OCTET STRING, so decoding it back gives an empty
        // array, not null.
        encoder.encodeOctetString(content == null ? new byte[0] : content);
    }

    @Override
    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        content = decoder.decodeOctetString();
    }

    @Override
    public String toString() {
        // Bytes become text with the platform default charset.
        return content == null ? "" : new String(content);
    }
}
