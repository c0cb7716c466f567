package com.lordara.pkcs.pkcs7;

/**
 * Certificate handling of PKCS#7 messages; the SignedData keeps its own certificates.
 */
public class PKCS7ManageCert {
    public PKCS7ManageCert() {
    }
}
