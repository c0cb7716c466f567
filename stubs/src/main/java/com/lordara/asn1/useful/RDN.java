// Stand-in for the outside ASN.1 toolkit's RDN: one relative distinguished name, over BouncyCastle.
package com.lordara.asn1.useful;

public class RDN
{
    final org.bouncycastle.asn1.x500.RDN rdn;

    public RDN(org.bouncycastle.asn1.x500.RDN rdn)
    {
        this.rdn = rdn;
    }

    /** True when the RDN holds no attribute. */
    public boolean isNull()
    {
        return rdn == null || rdn.size() == 0;
    }
}
