// Stand-in for the outside ASN.1 toolkit's AnotherName: an otherName general name, over BouncyCastle.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.OtherName;

public class AnotherName implements GeneralNameInterface
{
    final OtherName name;

    public AnotherName(OtherName name)
    {
        this.name = name;
    }

    /** The type-id, dotted. */
    public String getOID()
    {
        return name.getTypeID().getId();
    }

    /** The DER of the value (inside its [0] tag). */
    public byte[] getBytes()
    {
        try {
            return name.getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public int getType()
    {
        return 0;
    }

    public int constrains(GeneralNameInterface x)
    {
        if (!(x instanceof AnotherName))
            return NAME_DIFF_TYPE;
        AnotherName o = (AnotherName)x;
        return getOID().equals(o.getOID()) && Arrays.equals(getBytes(), o.getBytes()) ? NAME_MATCH : NAME_SAME_TYPE;
    }

    @Override
    public String toString()
    {
        return "otherName:" + getOID();
    }
}
