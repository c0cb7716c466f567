// Stand-in for the outside X.509 toolkit's CRLReason entry extension, over BouncyCastle.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;

public class CRLReason
{
    private final int reason;

    public CRLReason(byte[] value) throws ASN1Exception
    {
        reason = Ext.parse(value, p -> org.bouncycastle.asn1.x509.CRLReason.getInstance(p).getValue().intValue());
    }

    public int getCRLReason()
    {
        return reason;
    }
}
