// Stand-in for the outside ASN.1 toolkit's Attribute: SEQUENCE { type, SET OF value }, over BouncyCastle.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/** The type is given and read back by OIDDictionary name ("localKeyId") or dotted OID. */
public class Attribute implements ASN1Type
{
    private ASN1OID type;
    private final List<byte[]> values = new ArrayList<byte[]>();

    public Attribute()
    {
    }

    public Attribute(String type)
    {
        setAttrName(type);
    }

    public void setAttrName(String type)
    {
        this.type = new ASN1OID(type);
    }

    /** The type's dictionary name, or its dotted OID. */
    public String getAttrName()
    {
        return type.getName();
    }

    /** Adds one value, given as its DER. */
    public void add(byte[] value)
    {
        values.add(value.clone());
    }

    /** The DER of value i. */
    public byte[] attributeAt(int i)
    {
        return values.get(i).clone();
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            for (byte[] value : values)
                v.add(ASN1Primitive.fromByteArray(value));
            enc.encodeAny(new org.bouncycastle.asn1.pkcs.Attribute(new ASN1ObjectIdentifier(type.get()), new DERSet(v))
                .getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new ASN1Exception("bad attribute value: " + e.getMessage());
        }
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        try {
            org.bouncycastle.asn1.pkcs.Attribute a = org.bouncycastle.asn1.pkcs.Attribute.getInstance(ASN1Primitive.fromByteArray(dec.decodeAny()));
            type = new ASN1OID(a.getAttrType().getId());
            values.clear();
            ASN1Set set = a.getAttrValues();
            for (int i = 0; i < set.size(); i++)
                values.add(set.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException | RuntimeException e) {
            throw new ASN1Exception("bad Attribute: " + e.getMessage());
        }
    }
}
