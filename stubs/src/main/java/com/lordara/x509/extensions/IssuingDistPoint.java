// Stand-in for the outside X.509 toolkit's IssuingDistPoint CRL extension, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.ReasonFlags;

import com.lordara.asn1.ASN1Exception;

public class IssuingDistPoint
{
    private final ReasonFlags reasons;

    public IssuingDistPoint(byte[] value) throws ASN1Exception
    {
        reasons = Ext.parse(value, IssuingDistributionPoint::getInstance).getOnlySomeReasons();
    }

    /** True when the CRL covers the reason (0-8); without onlySomeReasons it covers all. */
    public boolean containReason(int reason)
    {
        return reasons == null || ReasonBits.has(reasons, reason);
    }
}
