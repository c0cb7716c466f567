// Stand-in for the outside ASN.1 toolkit's IssuerAndSerialNumber (CMS), over BouncyCastle.
package com.lordara.asn1.useful;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

public class IssuerAndSerialNumber implements ASN1Type
{
    private Name name = new Name();
    private BigInteger serialNumber = BigInteger.ZERO;

    public IssuerAndSerialNumber()
    {
    }

    /** The certificate's issuer and serial number. */
    public void set(X509Certificate cert)
    {
        try {
            name = new Name(cert.getIssuerX500Principal().getEncoded());
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        serialNumber = cert.getSerialNumber();
    }

    public Name getName()
    {
        return name;
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        int seq = enc.encodeSequence();
        name.encode(enc);
        enc.encodeInteger(serialNumber);
        enc.endOf(seq);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        int seq = dec.decodeSequence();
        name = new Name();
        name.decode(dec);
        serialNumber = dec.decodeInteger();
        dec.endOf(seq);
    }
}
