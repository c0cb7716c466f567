/*
 * Makes the RecipientInfo for one recipient. It encrypts a content key with the public key of the
 * certificate given to setCertificate, then records that certificate's issuer and serial number
 * together with the encrypted key. keyEncryptionAlgorithm, RSA by default, is only copied into the
 * RecipientInfo; the cipher is chosen by whether a digest is given.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * Encrypts the content encryption key for one recipient certificate and makes its RecipientInfo.
 */
public class Sealer {
    public X509Certificate certificate = null;
    /**
     * Recorded in the RecipientInfo only; it does not select the cipher that encryptKey uses.
     */
    public AlgorithmID keyEncryptionAlgorithm = new AlgorithmID("RSA");
    public RecipientInfo recipientInfo = null;

    public Sealer() {
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setKeyEncryptionAlgorithm(AlgorithmID keyEncryptionAlgorithm) {
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    /** RSA PKCS#1 v1.5 */
    public void encryptKey(byte[] rawKey) throws PKCS7Exception {
        encryptKey(rawKey, null, null);
    }

    /** RSA-OAEP with this digest (also for MGF1) and label; PKCS#1 v1.5 when digest is null */
    public void encryptKey(byte[] rawKey, String digest, String label) throws PKCS7Exception {
        try {
            Cipher cipher;
            if (digest == null) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", PKCS7Factory.BC);
                cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            } else {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", PKCS7Factory.BC);
                cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey(),
                        new RSAOAEPParameterSpec(digest, label == null ? null : label.getBytes()));
            }
            IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
            isn.set(certificate);
            // RSA limits rawKey to the modulus size less the padding: at most 245 bytes for a
            // 2048-bit key with PKCS#1 v1.5.
            recipientInfo = new RecipientInfo(isn, keyEncryptionAlgorithm, cipher.doFinal(rawKey));
            // The plain key stays with the RecipientInfo for the caller's later use.
            recipientInfo.setRawKey(rawKey);
        } catch (Exception e) {
            // On any failure recipientInfo keeps its previous value.
            throw new PKCS7Exception("key encryption failed: " + e);
        }
    }

    /**
     * null until an encryptKey call succeeds.
     */
    public RecipientInfo getRecipientInfo() {
        return recipientInfo;
    }
}
