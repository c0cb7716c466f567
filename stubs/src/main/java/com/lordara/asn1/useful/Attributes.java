// Stand-in for the outside ASN.1 toolkit's Attributes: a SET OF Attribute.
package com.lordara.asn1.useful;

import java.util.Vector;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

public class Attributes extends Vector<Attribute> implements ASN1Type
{
    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        int set = enc.encodeSetOf();
        for (int i = 0; i < size(); i++)
            elementAt(i).encode(enc);
        enc.endOf(set);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        removeAllElements();
        int set = dec.decodeSetOf();
        while (!dec.endOf(set)) {
            Attribute a = new Attribute();
            a.decode(dec);
            add(a);
        }
    }
}
