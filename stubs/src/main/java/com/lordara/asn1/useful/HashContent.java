// Stand-in for the outside ASN.1 toolkit's HashContent: the VID input SEQUENCE { idn PrintableString, randomNum BIT STRING }.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

import com.lordara.asn1.ASN1Exception;

public class HashContent
{
    private final String idn;
    private final byte[] random;

    /** The owner's id number with a fresh 20-byte random R. */
    public HashContent(String idn)
    {
        this.idn = idn;
        this.random = new byte[20];
        new SecureRandom().nextBytes(random);
    }

    /** Reads the DER of a HashContent. */
    public HashContent(byte[] der) throws ASN1Exception
    {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            idn = DERPrintableString.getInstance(seq.getObjectAt(0)).getString();
            random = DERBitString.getInstance(seq.getObjectAt(1)).getBytes();
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad HashContent: " + e.getMessage());
        }
    }

    public String getIdn()
    {
        return idn;
    }

    public byte[] getRandom()
    {
        return random.clone();
    }

    public byte[] getEncoded()
    {
        try {
            return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new DERPrintableString(idn), new DERBitString(random)}).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
