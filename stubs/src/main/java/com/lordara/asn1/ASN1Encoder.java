// Stand-in for the outside ASN.1 toolkit's ASN1Encoder: a streaming, handle-based encoder over BouncyCastle.
package com.lordara.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;

/**
 * The opener methods (encodeSequence, encodeSetOf, encodeExplicit) return a handle; the children
 * encoded after it belong to that element until endOf(handle) closes it. A finished top-level
 * element is handed to write(). DEREncoder and BEREncoder choose the encoding.
 */
public abstract class ASN1Encoder
{
    private static final int SEQUENCE = 0, SET = 1, EXPLICIT = 2;

    private static final class Frame
    {
        final int kind, tag;
        final ASN1EncodableVector items = new ASN1EncodableVector();

        Frame(int kind, int tag)
        {
            this.kind = kind;
            this.tag = tag;
        }
    }

    private final ArrayList<Frame> open = new ArrayList<Frame>();

    protected abstract ASN1Primitive makeSequence(ASN1EncodableVector v);

    protected abstract ASN1Primitive makeSet(ASN1EncodableVector v);

    protected abstract ASN1Primitive makeExplicit(int tagClass, int tagNo, ASN1Encodable o);

    /** Takes one finished top-level element. */
    protected abstract void write(ASN1Primitive p) throws IOException;

    private int open(int kind, int tag)
    {
        open.add(new Frame(kind, tag));
        return open.size();
    }

    public int encodeSequence()
    {
        return open(SEQUENCE, 0);
    }

    public int encodeSequence(boolean definite)
    {
        return encodeSequence();
    }

    public int encodeSequenceOf()
    {
        return encodeSequence();
    }

    /** SET OF; a DEREncoder sorts its elements. */
    public int encodeSetOf()
    {
        return open(SET, 0);
    }

    public int encodeSetOf(boolean definite)
    {
        return encodeSetOf();
    }

    /** [n] EXPLICIT around the one element encoded before the matching endOf. */
    public int encodeExplicit(int tag)
    {
        return open(EXPLICIT, tag);
    }

    /** Closes the element of the handle (and any element left open inside it). */
    public void endOf(int handle) throws ASN1Exception
    {
        while (handle >= 1 && open.size() >= handle) {
            Frame f = open.remove(open.size() - 1);
            ASN1Primitive p;
            if (f.kind == SEQUENCE) {
                p = makeSequence(f.items);
            } else if (f.kind == SET) {
                p = makeSet(f.items);
            } else {
                if (f.items.size() == 0)
                    throw new ASN1Exception("empty explicit tag [" + ASN1Tag.getTagNumber(f.tag) + "]");
                ASN1Encodable inner = f.items.size() == 1 ? f.items.get(0) : makeSequence(f.items);
                p = makeExplicit(ASN1Tag.getTagClass(f.tag), ASN1Tag.getTagNumber(f.tag), inner);
            }
            put(p);
        }
    }

    protected void put(ASN1Encodable o) throws ASN1Exception
    {
        if (open.isEmpty()) {
            try {
                write(o.toASN1Primitive());
            } catch (IOException e) {
                throw new ASN1Exception(e.toString());
            }
        } else {
            open.get(open.size() - 1).items.add(o);
        }
    }

    public void encodeInteger(BigInteger value) throws ASN1Exception
    {
        put(new ASN1Integer(value));
    }

    public void encodeInteger(int value) throws ASN1Exception
    {
        put(new ASN1Integer(value));
    }

    public void encodeOctetString(byte[] value) throws ASN1Exception
    {
        put(new DEROctetString(value));
    }

    public void encodeBitString(ASN1BitString value) throws ASN1Exception
    {
        put(new DERBitString(value.getByteArray(), value.getUnusedBits()));
    }

    public void encodeGeneralizedTime(Date time) throws ASN1Exception
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        put(new DERGeneralizedTime(f.format(time)));
    }

    /** Any element given as its encoding (one complete TLV). */
    public void encodeAny(byte[] encoding) throws ASN1Exception
    {
        try {
            put(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | RuntimeException e) {
            throw new ASN1Exception("bad encoding: " + e.getMessage());
        }
    }
}
