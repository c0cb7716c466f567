// Stand-in for the outside ASN.1 toolkit's PublicKeyInfo: a SubjectPublicKeyInfo, over BouncyCastle and KeyFactory.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.lordara.asn1.ASN1Exception;

/** The algorithm parameters can be taken over from the issuer's key (DSA parameter inheritance). */
public class PublicKeyInfo
{
    private SubjectPublicKeyInfo spki;

    public PublicKeyInfo(byte[] spki) throws ASN1Exception
    {
        try {
            this.spki = SubjectPublicKeyInfo.getInstance(spki);
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad SubjectPublicKeyInfo: " + e.getMessage());
        }
    }

    /** The key algorithm's JCA name ("RSA", "EC", "DSA"), or its dotted OID. */
    public String getAlgorithm()
    {
        String oid = spki.getAlgorithm().getAlgorithm().getId();
        if (oid.equals("1.2.840.113549.1.1.1"))
            return "RSA";
        if (oid.equals("1.2.840.10045.2.1"))
            return "EC";
        if (oid.equals("1.2.840.10040.4.1"))
            return "DSA";
        return oid;
    }

    /** The algorithm parameters' DER, or null when absent or NULL. */
    public byte[] getAlgParameter()
    {
        ASN1Encodable p = spki.getAlgorithm().getParameters();
        if (p == null || p instanceof ASN1Null)
            return null;
        try {
            return p.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void setAlgParameter(byte[] param) throws ASN1Exception
    {
        try {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(spki.getAlgorithm().getAlgorithm(),
                param == null ? null : ASN1Primitive.fromByteArray(param));
            spki = new SubjectPublicKeyInfo(alg, spki.getPublicKeyData().getBytes());
        } catch (IOException e) {
            throw new ASN1Exception("bad parameters: " + e.getMessage());
        }
    }

    /** The subjectPublicKey bits. */
    public byte[] getPublicKeyAsByteArray()
    {
        return spki.getPublicKeyData().getBytes();
    }

    public PublicKey getPublicKey() throws InvalidKeyException
    {
        try {
            return KeyFactory.getInstance(getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(spki.getEncoded(ASN1Encoding.DER)));
        } catch (GeneralSecurityException | IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }
}
