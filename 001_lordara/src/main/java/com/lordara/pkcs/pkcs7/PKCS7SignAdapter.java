package com.lordara.pkcs.pkcs7;

/**
 * Signs with a key the library does not hold (e.g. on a token); handed in by the caller.
 */
public interface PKCS7SignAdapter {
    /**
     * @param toBeSigned the bytes to sign (the DER of the authenticated attributes)
     * @param algorithm the JCA signature name, e.g. "SHA256withRSA" or "SHA256withRSAandMGF1"
     * @return the signature value
     */
    byte[] sign(byte[] toBeSigned, String algorithm) throws Exception;

    /** the random value R of the signing key (authSign), or null */
    byte[] getRandom();
}
