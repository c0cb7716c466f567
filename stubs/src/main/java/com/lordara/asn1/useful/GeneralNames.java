// Stand-in for the outside ASN.1 toolkit's GeneralNames: a list of GeneralName, over BouncyCastle.
package com.lordara.asn1.useful;

import java.util.Vector;

import com.lordara.asn1.ASN1Exception;

public class GeneralNames extends Vector<GeneralName>
{
    public GeneralNames()
    {
    }

    public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) throws ASN1Exception
    {
        org.bouncycastle.asn1.x509.GeneralName[] n = names.getNames();
        for (int i = 0; i < n.length; i++)
            add(new GeneralName(n[i]));
    }
}
