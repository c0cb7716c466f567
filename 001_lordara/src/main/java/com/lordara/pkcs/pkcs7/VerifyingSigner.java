package com.lordara.pkcs.pkcs7;

import java.security.cert.X509Certificate;

/**
 * The verification result of one signer.
 */
public class VerifyingSigner {
    public SignerInfo signerInfo;
    public X509Certificate certificate;
    public boolean verifyResult;

    public VerifyingSigner(SignerInfo signerInfo, X509Certificate certificate, boolean verifyResult) {
        this.signerInfo = signerInfo;
        this.certificate = certificate;
        this.verifyResult = verifyResult;
    }

    public boolean getVerifyResult() {
        return verifyResult;
    }

    /** the signer's certificate found in the SignedData, or null */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public SignerInfo getSignerInfo() {
        return signerInfo;
    }
}
