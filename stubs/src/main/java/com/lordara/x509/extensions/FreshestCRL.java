// Stand-in for the outside X.509 toolkit's FreshestCRL extension (delta CRL distribution points).
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;

public class FreshestCRL extends CRLDistPoints
{
    public FreshestCRL(byte[] value) throws ASN1Exception
    {
        super(value);
    }
}
