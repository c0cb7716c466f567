// Stand-in for the outside X.509 toolkit's NameConstraints extension, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.x509.GeneralSubtree;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.GeneralName;

public class NameConstraints
{
    private final GeneralSubTrees permitted, excluded;

    public NameConstraints(byte[] value) throws ASN1Exception
    {
        org.bouncycastle.asn1.x509.NameConstraints nc = Ext.parse(value, org.bouncycastle.asn1.x509.NameConstraints::getInstance);
        permitted = trees(nc.getPermittedSubtrees());
        excluded = trees(nc.getExcludedSubtrees());
    }

    private static GeneralSubTrees trees(GeneralSubtree[] subtrees) throws ASN1Exception
    {
        GeneralSubTrees t = new GeneralSubTrees();
        for (int i = 0; subtrees != null && i < subtrees.length; i++)
            t.add(new GeneralName(subtrees[i].getBase()));
        return t;
    }

    /** Never null; empty when absent. */
    public GeneralSubTrees getPermittedSubTrees()
    {
        return permitted;
    }

    /** Never null; empty when absent. */
    public GeneralSubTrees getExcludedSubTrees()
    {
        return excluded;
    }
}
