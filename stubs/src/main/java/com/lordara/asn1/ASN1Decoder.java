// Stand-in for the outside ASN.1 toolkit's ASN1Decoder: a handle-based cursor over BouncyCastle's parser.
package com.lordara.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.BERTags;

/**
 * Mirrors ASN1Encoder: decodeSequence, decodeSetOf and decodeExplicit step into an element and
 * return its handle; the following decode calls read its children; endOf(handle) tells whether
 * all of them were read, and closes the element when they were.
 */
public abstract class ASN1Decoder
{
    private static final class Frame
    {
        final ASN1Encodable[] items;
        int pos;

        Frame(ASN1Encodable[] items)
        {
            this.items = items;
        }
    }

    private final ASN1InputStream in;
    private ASN1Primitive lookahead;
    private final ArrayList<Frame> open = new ArrayList<Frame>();

    protected ASN1Decoder(InputStream is)
    {
        this.in = new ASN1InputStream(is);
    }

    /** The next element of the current level, or null when there is none. */
    private ASN1Primitive peek() throws ASN1Exception
    {
        if (!open.isEmpty()) {
            Frame f = open.get(open.size() - 1);
            return f.pos < f.items.length ? f.items[f.pos].toASN1Primitive() : null;
        }
        if (lookahead == null) {
            try {
                lookahead = in.readObject();
            } catch (IOException | RuntimeException e) {
                throw new ASN1Exception("parse error: " + e.getMessage());
            }
        }
        return lookahead;
    }

    private ASN1Primitive next() throws ASN1Exception
    {
        ASN1Primitive p = peek();
        if (p == null)
            throw new ASN1Exception("no more elements");
        if (open.isEmpty())
            lookahead = null;
        else
            open.get(open.size() - 1).pos++;
        return p;
    }

    private int open(ASN1Encodable[] items)
    {
        open.add(new Frame(items));
        return open.size();
    }

    public int decodeSequence() throws ASN1Exception
    {
        ASN1Primitive p = next();
        if (!(p instanceof ASN1Sequence))
            throw new ASN1Exception("SEQUENCE expected");
        return open(((ASN1Sequence)p).toArray());
    }

    public int decodeSequenceOf() throws ASN1Exception
    {
        return decodeSequence();
    }

    public int decodeSetOf() throws ASN1Exception
    {
        ASN1Primitive p = next();
        if (!(p instanceof ASN1Set))
            throw new ASN1Exception("SET expected");
        return open(((ASN1Set)p).toArray());
    }

    public int decodeExplicit(int tag) throws ASN1Exception
    {
        ASN1Primitive p = next();
        if (!(p instanceof ASN1TaggedObject) || !hasTag(p, tag))
            throw new ASN1Exception("[" + ASN1Tag.getTagNumber(tag) + "] expected");
        try {
            return open(new ASN1Encodable[] {((ASN1TaggedObject)p).getExplicitBaseObject()});
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad explicit tag: " + e.getMessage());
        }
    }

    /**
     * True when the element of the handle has no more children to read; it is then closed.
     * A handle already closed gives true.
     */
    public boolean endOf(int handle)
    {
        if (handle < 1 || handle > open.size())
            return true;
        while (open.size() > handle)
            open.remove(open.size() - 1);
        Frame f = open.get(handle - 1);
        if (f.pos < f.items.length)
            return false;
        open.remove(handle - 1);
        return true;
    }

    /** True when the next element is absent or does not carry this tag. */
    public boolean nextIsOptional(int tag) throws ASN1Exception
    {
        ASN1Primitive p = peek();
        return p == null || !hasTag(p, tag);
    }

    private static boolean hasTag(ASN1Primitive p, int tag)
    {
        int cls = ASN1Tag.getTagClass(tag), no = ASN1Tag.getTagNumber(tag);
        if (p instanceof ASN1TaggedObject)
            return ((ASN1TaggedObject)p).hasTag(cls, no);
        if (cls != BERTags.UNIVERSAL)
            return false;
        if (p instanceof ASN1Sequence)
            return no == BERTags.SEQUENCE;
        if (p instanceof ASN1Set)
            return no == BERTags.SET;
        try {
            return (p.getEncoded()[0] & 0x1F) == no;
        } catch (IOException e) {
            return false;
        }
    }

    public BigInteger decodeInteger() throws ASN1Exception
    {
        ASN1Primitive p = next();
        if (!(p instanceof ASN1Integer))
            throw new ASN1Exception("INTEGER expected");
        return ((ASN1Integer)p).getValue();
    }

    public int decodeIntegerAsInt() throws ASN1Exception
    {
        try {
            return decodeInteger().intValueExact();
        } catch (ArithmeticException e) {
            throw new ASN1Exception("INTEGER out of int range");
        }
    }

    public byte[] decodeOctetString() throws ASN1Exception
    {
        ASN1Primitive p = next();
        if (!(p instanceof ASN1OctetString))
            throw new ASN1Exception("OCTET STRING expected");
        return ((ASN1OctetString)p).getOctets();
    }

    public Date decodeGeneralizedTime() throws ASN1Exception
    {
        ASN1Primitive p = next();
        try {
            if (p instanceof ASN1GeneralizedTime)
                return ((ASN1GeneralizedTime)p).getDate();
            if (p instanceof ASN1UTCTime)
                return ((ASN1UTCTime)p).getAdjustedDate();
        } catch (java.text.ParseException e) {
            throw new ASN1Exception("bad time: " + e.getMessage());
        }
        throw new ASN1Exception("GeneralizedTime expected");
    }

    /** The encoding of the next element, whatever it is. */
    public byte[] decodeAny() throws ASN1Exception
    {
        try {
            return next().getEncoded();
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }
}
