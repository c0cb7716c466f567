// Stand-in for the outside ASN.1 toolkit's ASN1Type: a value that encodes and decodes itself.
package com.lordara.asn1;

public interface ASN1Type
{
    void encode(ASN1Encoder enc) throws ASN1Exception;

    void decode(ASN1Decoder dec) throws ASN1Exception;
}
