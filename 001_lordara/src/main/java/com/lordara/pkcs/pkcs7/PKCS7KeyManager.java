package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.PrivateKey;

/**
 * Gives the private key of a recipient (EnvelopedData.open).
 */
public interface PKCS7KeyManager {
    /** the private key whose certificate has this issuer and serial number, or null */
    PrivateKey getPrivateKey(IssuerAndSerialNumber issuerAndSerialNumber);
}
