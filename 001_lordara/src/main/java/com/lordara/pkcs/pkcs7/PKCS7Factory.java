package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKCS#7 content type OIDs, and the content objects made for them.
 */
public class PKCS7Factory {
    public static final ASN1OID data = new ASN1OID("1.2.840.113549.1.7.1");
    public static final ASN1OID signedData = new ASN1OID("1.2.840.113549.1.7.2");
    public static final ASN1OID envelopedData = new ASN1OID("1.2.840.113549.1.7.3");

    /** BouncyCastle, which does the CMS, PKCS#12 and cipher work (not registered globally) */
    public static final Provider BC = new BouncyCastleProvider();

    /**
     * An empty content object for the content type, or null when the type is not supported.
     */
    public static PKCS7Type create(ASN1OID type) {
        if (data.equals(type)) {
            return new Data();
        } else if (signedData.equals(type)) {
            return new SignedData();
        } else if (envelopedData.equals(type)) {
            return new EnvelopedData();
        }
        return null;
    }
}
