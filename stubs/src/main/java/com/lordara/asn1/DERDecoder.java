// Stand-in for the outside ASN.1 toolkit's DERDecoder: decodes an encoding held in memory.
package com.lordara.asn1;

import java.io.ByteArrayInputStream;

public class DERDecoder extends ASN1Decoder
{
    public DERDecoder(byte[] encoding)
    {
        super(new ByteArrayInputStream(encoding));
    }
}
