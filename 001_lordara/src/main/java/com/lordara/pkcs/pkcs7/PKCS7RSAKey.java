/*
 * Finds a recipient's private key by matching the recipient's issuer and serial number against a
 * list of certificates; the key at the same index as the matching certificate is returned. The two
 * arrays are parallel, and only as many pairs as the shorter array holds are searched.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * RSA private keys with their certificates; a key is found by its certificate's issuer and serial number.
 */
public class PKCS7RSAKey implements PKCS7KeyManager {
    public PrivateKey[] privateKeys;
    public X509Certificate[] certificates;

    public PKCS7RSAKey() {
        this(new PrivateKey[0], new X509Certificate[0]);
    }

    public PKCS7RSAKey(PrivateKey[] privateKeys, X509Certificate[] certificates) {
        this.privateKeys = privateKeys;
        this.certificates = certificates;
    }

    public PrivateKey getPrivateKey(IssuerAndSerialNumber issuerAndSerialNumber) {
        // Issuer names are compared as X500Name objects built from their encodings, not as
        // strings.
        X500Name issuer = X500Name.getInstance(issuerAndSerialNumber.getName().getEncoded());
        for (int i = 0; i < certificates.length && i < privateKeys.length; i++) {
            if (certificates[i].getSerialNumber().equals(issuerAndSerialNumber.getSerialNumber())
                    && issuer.equals(X500Name.getInstance(certificates[i].getIssuerX500Principal().getEncoded()))) {
                return privateKeys[i];
            }
        }
        // Returned when no certificate matches, including with the empty arrays of the no-argument
        // constructor.
        return null;
    }
}
