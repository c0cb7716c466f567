// Stand-in for the outside X.509 toolkit's PolicyConstraints extension, over BouncyCastle.
package com.lordara.x509.extensions;

import java.math.BigInteger;

import com.lordara.asn1.ASN1Exception;

public class PolicyConstraints
{
    private final int requireExplicitPolicy, inhibitPolicyMapping;

    public PolicyConstraints(byte[] value) throws ASN1Exception
    {
        org.bouncycastle.asn1.x509.PolicyConstraints pc = Ext.parse(value, org.bouncycastle.asn1.x509.PolicyConstraints::getInstance);
        requireExplicitPolicy = toInt(pc.getRequireExplicitPolicyMapping());
        inhibitPolicyMapping = toInt(pc.getInhibitPolicyMapping());
    }

    private static int toInt(BigInteger v)
    {
        return v == null ? -1 : v.intValue();
    }

    /** -1 when absent. */
    public int getRequireExplicitPolicy()
    {
        return requireExplicitPolicy;
    }

    /** -1 when absent. */
    public int getInhibitPolicyMapping()
    {
        return inhibitPolicyMapping;
    }
}
