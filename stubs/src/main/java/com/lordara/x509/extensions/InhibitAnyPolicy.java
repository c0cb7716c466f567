// Stand-in for the outside X.509 toolkit's InhibitAnyPolicy extension, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.ASN1Integer;

import com.lordara.asn1.ASN1Exception;

public class InhibitAnyPolicy
{
    private final int skipCerts;

    public InhibitAnyPolicy(byte[] value) throws ASN1Exception
    {
        skipCerts = Ext.parse(value, p -> ASN1Integer.getInstance(p).intValueExact());
    }

    public int getSkipCerts()
    {
        return skipCerts;
    }
}
