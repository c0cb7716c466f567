// Stand-in for the outside ASN.1 toolkit's ASN1Tag: tag numbers as the encoder and decoder take them.
package com.lordara.asn1;

/**
 * A tag is held in one int: the identifier class bits (0x80 context, 0x40 application, 0xC0
 * private, 0 universal) and the constructed bit 0x20 in bits 16-23, the tag number below.
 */
public class ASN1Tag
{
    public static final int CONTEXT = 0x80;
    public static final int CONSTRUCTED = 0x20;

    /** [n], constructed: the tag of an explicitly tagged field. */
    public static int makeContextTag(int n)
    {
        return ((CONTEXT | CONSTRUCTED) << 16) | n;
    }

    /** The same [n] tag as makeContextTag, as the decoder tests it. */
    public static int makeExplicitTag(int n)
    {
        return makeContextTag(n);
    }

    public static int getTagClass(int tag)
    {
        return (tag >>> 16) & 0xC0;
    }

    public static int getTagNumber(int tag)
    {
        return tag & 0xFFFF;
    }
}
