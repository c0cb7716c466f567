// Stand-in for the outside ASN.1 toolkit's BEREncoder: definite-length BER onto a stream, over BouncyCastle.
package com.lordara.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;

/** Each top-level element is written to the stream when its outermost endOf returns. */
public class BEREncoder extends ASN1Encoder
{
    private final OutputStream out;

    public BEREncoder(OutputStream out)
    {
        this.out = out;
    }

    @Override
    protected ASN1Primitive makeSequence(ASN1EncodableVector v)
    {
        return new DLSequence(v);
    }

    @Override
    protected ASN1Primitive makeSet(ASN1EncodableVector v)
    {
        return new DLSet(v);
    }

    @Override
    protected ASN1Primitive makeExplicit(int tagClass, int tagNo, ASN1Encodable o)
    {
        return new DLTaggedObject(true, tagClass, tagNo, o);
    }

    @Override
    protected void write(ASN1Primitive p) throws IOException
    {
        if (out != null) {
            out.write(p.getEncoded(ASN1Encoding.DL));
            out.flush();
        }
    }
}
