/*
 * Holds a password-encrypted private key together with its certificate chain, ordered from the
 * end-entity certificate towards its issuers, plus the issuer name, serial number and subject key
 * identifier read from the first certificate of that chain. The full constructor encrypts the key
 * and the other takes already encrypted key info; getPrivateKey reverses the encryption with the
 * same password. encode and decode write and read the fields as one ASN.1 SEQUENCE in the same
 * order, ending with a SEQUENCE OF certificates.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * 암호화된 개인키와 그 인증서 체인을 저장하고 있는 객체.
 */
public class PublicKeyEntry implements ASN1Type {

    public Certificate[] certChain;
    public Name issuerName;
    public BigInteger serialNumber;
    public byte[] subjectKeyId;
    public EncryptedPrivateKeyInfo encryptedKeyInfo;


    

    /**
     * Prepares empty key info and name objects so that decode can fill them in place; decode
     * assigns the other fields.
     */
    public PublicKeyEntry() {
        encryptedKeyInfo = new EncryptedPrivateKeyInfo();
        issuerName = new Name();
    }


    /**
     * 개인키와 인증서 체인 등의 정보를 이용하여 PublicKeyEntry 객체를 생성하는 생성자.
     *
     * @param aPrivate 개인키
     * @param aChain 인증서 체인
     * @param anAlgID 개인키 암호화에 사용할 알고리즘
     * @param aPassword 개인키 암호화를 위한 패스워드
     *
     */
    public PublicKeyEntry(PrivateKey aPrivate, Certificate[] aChain,
            AlgorithmID anAlgID, char[] aPassword) throws EnhancedKeyStoreException {
        // Every failure, including the missing IssuerAndSerialNumber thrown below, is caught and
        // rethrown as EnhancedKeyStoreException carrying the original exception text.
        try {
            PBEKeySpec keySpec = new PBEKeySpec(aPassword);
            PrivateKeyInfo pki = new PrivateKeyInfo(aPrivate);
            encryptedKeyInfo = new EncryptedPrivateKeyInfo(pki, keySpec, anAlgID);

            // After sorting, certChain[0] is the end-entity certificate, so the identifying fields
            // come from it.
            certChain = sortCertificate(aChain);
            IssuerAndSerialNumber iAndSN = TBMKeyStore.getIssuerAndSerialNumber(certChain[0]);
            if (iAndSN == null) {
                throw new EnhancedKeyStoreException("IssuerAndSerialNumber가 없습니다.");
            }
            this.issuerName = iAndSN.getName();
            this.serialNumber = iAndSN.getSerialNumber();
            subjectKeyId = TBMKeyStore.getSubjectKeyIdentifier(certChain[0]);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EnhancedKeyStoreException(e.toString());
        }
    }


    public PublicKeyEntry(EncryptedPrivateKeyInfo encPki, Certificate[] aChain) {
        encryptedKeyInfo = encPki;
        certChain = sortCertificate(aChain);

        IssuerAndSerialNumber iAndSN = TBMKeyStore.getIssuerAndSerialNumber(certChain[0]);
        // If no IssuerAndSerialNumber is found, issuerName, serialNumber and subjectKeyId stay
        // null instead of failing as the other constructor does.
        if (iAndSN != null) {
            this.issuerName = iAndSN.getName();
            this.serialNumber = iAndSN.getSerialNumber();
            subjectKeyId = TBMKeyStore.getSubjectKeyIdentifier(certChain[0]);
        }
    }


    // 인증서 체인을 말단 인증서부터 발급자 순서로 정렬한다.
    public static Certificate[] sortCertificate(Certificate[] aChain) {
        // Every element is cast to X509Certificate, and an empty array makes argCert[0] throw
        // ArrayIndexOutOfBoundsException.
        Certificate[] argCert = new Certificate[aChain.length];
        argCert[0] = null;
        boolean isRoot = true;
        // Stays 0 unless a certificate is found whose first matching issuer is itself, and is used
        // only by the fallback below.
        int errorIndex = 0;

        // 다른 인증서의 발급자가 아닌 인증서를 찾아서 argCert[0]에 저장한다.
        for (int i = 0; i < aChain.length; i++) {
            X509Certificate cert = (X509Certificate)aChain[i];
            for (int j = 0; j < aChain.length; j++) {
                X509Certificate compareCert = (X509Certificate)aChain[j];
                // A certificate is an end-entity candidate only if no certificate in the array,
                // itself included, names it as issuer; if several qualify, the last one wins.
                if (!cert.getSubjectDN().toString().equals(compareCert.getIssuerDN().toString())) {
                    isRoot = true;
                    continue;
                } else {
                    isRoot = false;
                    if (i == j) {
                        // Subject와 IssuerDN이 같은 인증서
                        errorIndex = i;
                    }
                    break;
                }
            }
            if (isRoot) {
                argCert[0] = aChain[i];
            }
        }

        // 해당 인증서를 찾지 못한 경우 Subject와 IssuerDN이 같은 인증서를 사용한다.
        if (argCert[0] == null) {
            argCert[0] = aChain[errorIndex];
        }

        // argCert[0] 다음의 인증서부터 발급자 순서대로 저장한다.
        for (int i = 0; i < aChain.length - 1; i++) {
            X509Certificate cert = (X509Certificate)argCert[i];
            for (int j = 0; j < aChain.length; j++) {
                X509Certificate compareCert = (X509Certificate)aChain[j];
                if (cert.getIssuerDN().toString().equals(compareCert.getSubjectDN().toString())) {
                    isRoot = false;
                    argCert[i + 1] = aChain[j];
                    break;
                } else {
                    isRoot = true;
                }
            }
            // When no issuer is found the walk stops and any remaining slots of the result stay
            // null.
            if (isRoot) {
                break;
            }
        }

        return argCert;
    }


    /**
     * 암호화된 개인키를 복호화하여 반환해주는 메서드
     *
     * @param aPassword  복호화를 위한 패스워드
     *
     * @return 복호화된 개인키
     *
     */
    public PrivateKey getPrivateKey(char[] aPassword) throws EnhancedKeyStoreException {
        PrivateKey privKey = null;
        try {
            PBEKeySpec keySpec = new PBEKeySpec(aPassword);
            // Any exception from decryption, such as one caused by a wrong password, is wrapped in
            // EnhancedKeyStoreException.
            privKey = encryptedKeyInfo.decrypt(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EnhancedKeyStoreException(e.toString());
        }
        return privKey;
    }


    public Certificate[] getCertChain() {
        return certChain;
    }


    //////////////////////////////////////////////////////////////
    /** ASN.1 Type encoding and decoding *////////////////////////
    public void encode(ASN1Encoder anEncoder) throws ASN1Exception {
        // The field order here must match decode exactly.
        int seq1 = anEncoder.encodeSequence();
        encryptedKeyInfo.encode(anEncoder);
        issuerName.encode(anEncoder);
        anEncoder.encodeInteger(serialNumber);
        anEncoder.encodeOctetString(subjectKeyId);
        int sqof = anEncoder.encodeSequenceOf();
        try {
            for (int i = 0; i < certChain.length; i++) {
                // Certificates of another implementation are re-parsed from their encoded bytes so
                // each one is written as an X509CertImpl; any failure becomes an ASN1Exception.
                if (certChain[i] instanceof X509CertImpl) {
                    ((X509CertImpl)certChain[i]).encode(anEncoder);
                } else {
                    byte[] certBytes = certChain[i].getEncoded();
                    X509CertImpl subCert = new X509CertImpl(certBytes);
                    subCert.encode(anEncoder);
                }
            }
        } catch (Exception e) {
            throw new ASN1Exception(e.toString());
        }
        // The inner SEQUENCE OF is closed before the outer SEQUENCE.
        anEncoder.endOf(sqof);
        anEncoder.endOf(seq1);
    }




    public void decode(ASN1Decoder aDecoder) throws ASN1Exception {
        int seq1 = aDecoder.decodeSequence();
        encryptedKeyInfo.decode(aDecoder);
        issuerName.decode(aDecoder);
        serialNumber = aDecoder.decodeInteger();
        subjectKeyId = aDecoder.decodeOctetString();
        int sqof = aDecoder.decodeSequenceOf();
        Vector v = new Vector();
        // Reads certificates until the SEQUENCE OF ends; they keep their stored order and are not
        // sorted again.
        while (!aDecoder.endOf(sqof)) {
            X509CertImpl subCert = new X509CertImpl();
            subCert.decode(aDecoder);
            v.addElement(subCert);
        }
        certChain = new Certificate[v.size()];
        for (int i = 0; i < v.size(); i++) {
            certChain[i] = (Certificate)v.elementAt(i);
        }
        aDecoder.endOf(seq1);
    }

}
