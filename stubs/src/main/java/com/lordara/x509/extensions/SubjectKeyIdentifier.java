// Stand-in for the outside X.509 toolkit's SubjectKeyIdentifier extension, over BouncyCastle.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;

public class SubjectKeyIdentifier
{
    private final byte[] kid;

    public SubjectKeyIdentifier(byte[] value) throws ASN1Exception
    {
        kid = Ext.parse(value, p -> org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(p).getKeyIdentifier());
    }

    public byte[] getKID()
    {
        return kid.clone();
    }
}
