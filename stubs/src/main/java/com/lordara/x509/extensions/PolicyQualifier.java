// Stand-in for the outside X.509 toolkit's PolicyQualifier: one policy qualifier, kept as BouncyCastle parsed it.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

public class PolicyQualifier
{
    final PolicyQualifierInfo info;

    PolicyQualifier(PolicyQualifierInfo info)
    {
        this.info = info;
    }

    @Override
    public String toString()
    {
        return info.getPolicyQualifierId().getId() + "=" + info.getQualifier();
    }
}
