// Stand-in for the outside ASN.1 toolkit's DEREncoder: DER into memory, over BouncyCastle.
package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

public class DEREncoder extends ASN1Encoder
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public DEREncoder()
    {
    }

    @Override
    protected ASN1Primitive makeSequence(ASN1EncodableVector v)
    {
        return new DERSequence(v);
    }

    @Override
    protected ASN1Primitive makeSet(ASN1EncodableVector v)
    {
        return new DERSet(v);
    }

    @Override
    protected ASN1Primitive makeExplicit(int tagClass, int tagNo, ASN1Encodable o)
    {
        return new DERTaggedObject(true, tagClass, tagNo, o);
    }

    @Override
    protected void write(ASN1Primitive p) throws IOException
    {
        out.write(p.getEncoded(ASN1Encoding.DER));
    }

    /** The DER of what was encoded (normally one top-level element). */
    public byte[] toByteArray()
    {
        return out.toByteArray();
    }
}
