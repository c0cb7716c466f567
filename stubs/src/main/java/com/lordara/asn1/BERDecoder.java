// Stand-in for the outside ASN.1 toolkit's BERDecoder: reads elements (indefinite lengths too) from a stream.
package com.lordara.asn1;

import java.io.InputStream;

public class BERDecoder extends ASN1Decoder
{
    public BERDecoder(InputStream in)
    {
        super(in);
    }
}
