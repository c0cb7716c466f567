// Stand-in for the outside X.509 toolkit's BasicConstraints extension, over BouncyCastle.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;

public class BasicConstraints
{
    private final boolean ca;
    private final int pathLen;

    public BasicConstraints(byte[] value) throws ASN1Exception
    {
        org.bouncycastle.asn1.x509.BasicConstraints bc = Ext.parse(value, org.bouncycastle.asn1.x509.BasicConstraints::getInstance);
        ca = bc.isCA();
        if (!ca)
            pathLen = -1;
        else
            pathLen = bc.getPathLenConstraint() == null ? Integer.MAX_VALUE : bc.getPathLenConstraint().intValue();
    }

    public boolean isCA()
    {
        return ca;
    }

    /** The pathLenConstraint; Integer.MAX_VALUE for a CA without one, -1 for a non-CA. */
    public int getPathLen()
    {
        return pathLen;
    }
}
