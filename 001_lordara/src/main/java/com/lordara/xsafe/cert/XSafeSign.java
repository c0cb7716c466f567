package com.lordara.xsafe.cert;

import android.content.Context;
import android.util.Base64;

import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafesign.INISAFESign;
import com.lordara.inisafesign.PKCS7Manager;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SignerInfo;
import com.lordara.pki.util.Base64Util;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.storage.CertStorageManager;
import com.lordara.xsafe.util.ContextManager;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Static entry points for signing, adding signatures, PKCS#1 signing and PKCS#7 enveloping. Each
 * working method checks the license first and throws INIXSAFEException with code 9001 when it
 * fails. The key password arrives protected according to cipherType and is decrypted into a
 * temporary char array. That array is zeroed in finally whether signing returns or throws. Base64
 * output always uses NO_WRAP, so it contains no line breaks.
 */
public class XSafeSign {
    /**
     * Process-wide settings shared by every method here that calls applySignConfig. authSign with
     * explicit algorithm names, pkcs1_sign and pkcs7_envelop_encrypt do not read them.
     */
    public static volatile String signatureHashAlg = "";
    public static volatile String signatureAlg = "";
    public static volatile Integer signatureVersion;
    public static volatile String digestEncryptionOid = "";

    public static void setSignatureVersion(Integer version) {
        signatureVersion = version;
    }

    public static void setSignatureHashAlg(String hashAlg) {
        signatureHashAlg = hashAlg;
    }

    public static void setSignatureAlg(String alg) {
        // alg must not be null, because equalsIgnoreCase is called on it. With null, signatureAlg
        // becomes null and the exception leaves digestEncryptionOid unchanged. Matching ignores
        // case, so "pss" and "PSS" give the same OID. Any other name clears the OID, so an earlier
        // choice does not linger.
        signatureAlg = alg;
        // 서명 알고리즘 이름에 해당하는 digestEncryptionAlgorithm OID 를 설정한다.
        if (alg.equalsIgnoreCase("RSA15")) {
            // rsaEncryption, the OID used for PKCS#1 v1.5 RSA signatures.
            digestEncryptionOid = "1.2.840.113549.1.1.1";
        } else if (alg.equalsIgnoreCase("PSS")) {
            // RSASSA-PSS.
            digestEncryptionOid = "1.2.840.113549.1.1.10";
        } else if (alg.equalsIgnoreCase("KCDSA")) {
            digestEncryptionOid = "1.2.410.200004.1.1";
        } else {
            digestEncryptionOid = "";
        }
    }

    // 설정된 서명 버전/알고리즘 값을 서명 엔진에 적용한다.
    public static void applySignConfig(INISAFESign signEngine) {
        // Each setting is applied only when it has a value. signatureVersion starts null and the
        // strings start empty, so a process that never calls the setters keeps the engine's
        // defaults. volatile makes each write visible to signing threads, but the four fields are
        // read one at a time. A setter running during a sign can therefore take effect field by
        // field.
        if (signatureVersion != null) {
            signEngine.setVersion(signatureVersion);
        }
        if (signatureHashAlg != null && !"".equals(signatureHashAlg)) {
            signEngine.setSignatureHashAlg(signatureHashAlg);
        }
        if (signatureAlg != null && !"".equals(signatureAlg)) {
            signEngine.setSignatureAlg(signatureAlg);
        }
        // digestEncryptionOid is written only by setSignatureAlg. For an unrecognised algorithm
        // name it is empty, so this step is skipped and the engine keeps its own digest-encryption
        // algorithm, while the unrecognised name is still passed to setSignatureAlg above.
        if (digestEncryptionOid != null && !"".equals(digestEncryptionOid)) {
            signEngine.setDigestEncryptionAlgorithm(new AlgorithmID(digestEncryptionOid));
        }
    }

    /**
     * Deprecated String-password form. pvkeyPass must not be null, because toCharArray is called
     * on it. The char array it produces is not cleared here; only the decrypted copy is zeroed.
     * true maps to cipherType 1 and false to 0.
     */
    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                              boolean isNFilterCipher) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", false,
            isNFilterCipher ? 1 : 0);
    }

    /**
     * 전자서명을 수행한다.
     *
     * @param     certDER  인증서 DER
     * @param     pvkeyDER 개인키 DER
     * @param     pvkeyPass 개인키 패스워드
     * @param     plainData 평문
     * @param     cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명값
     * @throws Exception exception
     */
    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", false, cipherType);
    }

    /**
     * Preferred char[] form with no sign time and raw, not Base64, output.
     */
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass, plainData, "", false, cipherType);
    }

    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData, boolean isBase64,
                              boolean isNFilterCipher) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", isBase64,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData, boolean isBase64,
                              int cipherType) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", isBase64, cipherType);
    }

    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData, boolean isBase64,
                              int cipherType) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass, plainData, "", isBase64, cipherType);
    }

    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData, String signTime,
                              boolean isBase64, boolean isNFilterCipher) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, signTime, isBase64,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData, String signTime,
                              boolean isBase64, int cipherType) throws Exception {
        return sign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, signTime, isBase64, cipherType);
    }

    public static byte[] sign(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData, String signTime,
                              boolean isBase64, int cipherType) throws Exception {
        // Parsing happens before the license check, so malformed certDER fails with a parsing
        // error even when no license is present.
        X509Certificate certificate = x509CertificateInfo.loadCertificate(certDER);
        return sign(certificate, pvkeyDER, pvkeyPass, plainData, signTime, isBase64, cipherType);
    }

    @Deprecated
    public static byte[] sign(X509Certificate certificate, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                              boolean isNFilterCipher) throws Exception {
        return sign(certificate, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", false,
            isNFilterCipher ? 1 : 0);

    }

    public static byte[] sign(X509Certificate certificate, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certificate, pvkeyDER, pvkeyPass, plainData, "", false, cipherType);
    }

    @Deprecated
    public static byte[] sign(X509Certificate certificate, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certificate, pvkeyDER, pvkeyPass.toCharArray(), plainData, "", false, cipherType);
    }

    @Deprecated
    public static byte[] sign(X509Certificate certificate, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, int cipherType) throws Exception {
        return sign(certificate, pvkeyDER, pvkeyPass.toCharArray(), plainData, signTime, isBase64, cipherType);
    }

    @Deprecated
    public static byte[] sign(X509Certificate certificate, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              boolean isNFilterCipher) throws Exception {
        return sign(certificate, CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                INISAFEXSAFE.getUseStorageType(), pvkeyStoredName), pvkeyPass.toCharArray(), plainData, "", false,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(X509Certificate certificate, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certificate, CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                INISAFEXSAFE.getUseStorageType(), pvkeyStoredName), pvkeyPass.toCharArray(), plainData, "", false,
            cipherType);
    }

    public static byte[] sign(X509Certificate certificate, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certificate, CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), pvkeyStoredName), pvkeyPass, plainData, "", false, cipherType);
    }

    /**
     * 전자서명을 수행한다.
     *
     * @param     certificate 인증서
     * @param     pvkeyDER 개인키 DER
     * @param     pvkeyPass 개인키 패스워드
     * @param     plainData 평문
     * @param     isBase64 BASE64 변환 여부
     * @param     cipherType Cipher Type (1: NFiltercipher)
     * @return    전자서명값
     * @throws    Exception exception
     *
     */
    public static byte[] sign(X509Certificate certificate, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, int cipherType) throws Exception {
        // decPasswd stays null if decryption throws, which is why finally checks for null before
        // zeroing. Only this decrypted copy is cleared here.
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                INISAFESign inisafeSign = new INISAFESign();
                String hashAlgorithm = CertUtil.getHashAlgorithm(certificate);
                inisafeSign.setSignatureHashAlg(hashAlgorithm);
                // This runs after the certificate's hash algorithm has been set. A non-empty
                // signatureHashAlg therefore replaces it for every later sign call in the process.
                // An empty one leaves the certificate-derived hash in effect.
                applySignConfig(inisafeSign);
                // The engine's own Base64 flag is false so that encoding happens exactly once,
                // below. Setting it to true as well would encode the result twice.
                byte[] ret = inisafeSign.sign(certificate, pvkeyDER, decPasswd, plainData, signTime, false);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            // License failure. It is thrown before the password is decrypted or any key is read.
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, String plainData,
                              boolean isNFilterCipher) throws Exception {
        // getBytes() uses the platform default charset (UTF-8 on Android), so the bytes that get
        // signed depend on it.
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData.getBytes(), "", false,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              boolean isNFilterCipher) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", false,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, String plainData,
                              int cipherType) throws Exception {
        // Same default-charset conversion of plainData as above.
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData.getBytes(), "", false, cipherType);
    }

    public static byte[] sign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, String plainData,
                              int cipherType) throws Exception {

        // Same default-charset conversion of plainData as above.
        return sign(certStoredName, pvkeyStoredName, pvkeyPass, plainData.getBytes(), "", false, cipherType);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", false, cipherType);
    }

    public static byte[] sign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                              int cipherType) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, "", false, cipherType);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              boolean isBase64, boolean isNFilterCipher) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", isBase64,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              boolean isBase64, int cipherType) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", isBase64, cipherType);
    }

    public static byte[] sign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                              boolean isBase64, int cipherType) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, "", isBase64, cipherType);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, boolean isNFilterCipher) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, isBase64,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, int cipherType) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, isBase64,
            cipherType);
    }

    /**
     * 전자서명을 수행한다.
     *
     * @param     certStoredName 인증서 저장소 Key 명
     * @param     pvkeyStoredName 개인키 저장소 Key 명
     * @param     pvkeyPass 개인키 패스워드
     * @param     plainData 평문
     * @param     isBase64 BASE64 변환 여부
     * @param     cipherType Cipher Type (1: NFiltercipher)
     * @return    전자서명값
     * @throws    Exception exception
     *
     */
    public static byte[] sign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, int cipherType) throws Exception {
        // The certificate and key are read from storage before the delegated method checks the
        // license. A storage failure therefore surfaces before a license failure.
        X509Certificate certificate = CertStorageManager.loadCertificate(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), certStoredName);

        byte[] pvkeyDER = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(),  pvkeyStoredName);
        return sign(certificate, pvkeyDER, pvkeyPass, plainData, signTime, isBase64, cipherType);
    }

    @Deprecated
    public static byte[] sign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                              String signTime, boolean isBase64, int cipherType, char[] xsafePass) throws Exception {
        return sign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, signTime, isBase64, cipherType);
    }
    /**
     * 전자서명을 수행한다.
     *
     * @param     certStoredName 인증서 저장소 Key 명
     * @param     pvkeyStoredName 개인키 저장소 Key 명
     * @param     pvkeyPass 개인키 패스워드
     * @param     msgs 평문 목록
     * @param   signTime : 전자서명 생성 시간
     * @param     isBase64 BASE64 변환 여부
     * @param     cipherType Cipher Type (1: NFiltercipher)
     * @return    전자서명값
     * @throws    Exception exception
     *
     */
    public static byte[][] multiSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[][] msgs,
                                     String signTime, boolean isBase64, int cipherType) throws Exception {
        X509Certificate certificate = CertStorageManager.loadCertificate(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), certStoredName);
        byte[] pvkeyDER = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
        return multiSign(certificate, pvkeyDER, pvkeyPass, msgs, signTime, isBase64, cipherType);
    }

    public static byte[][] multiSign(X509Certificate certificate, byte[] pvkeyDER, char[] pvkeyPass, byte[][] msgs,
                                     String signTime, boolean isBase64, int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                INISAFESign signEngine = new INISAFESign();
                String hashAlg = CertUtil.getHashAlgorithm(certificate);
                signEngine.setSignatureHashAlg(hashAlg);
                applySignConfig(signEngine);
                // Every message is signed with the same certificate, key, hash algorithm and sign
                // time.
                byte[][] ret = signEngine.multiSign(certificate, pvkeyDER, decPasswd, msgs, signTime, false);
                if (isBase64) {
                    for (int i = 0; i < ret.length; i++) {
                        // Elements are encoded in place in the array the engine returned.
                        ret[i] = Base64.encode(ret[i], Base64.NO_WRAP);
                    }
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /*
     * AuthSign Functions
     */
    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", false,
            isNFilterCipher ? 1 : 0);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  boolean isBase64, boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", isBase64,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String signTime, boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, false,
            isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String signTime, boolean isBase64, boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, isBase64,
            isNFilterCipher ? 1 : 0);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, "", false, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", false, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  boolean isBase64, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, "", isBase64, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  boolean isBase64, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, "", isBase64, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     signTime 전자서명일시
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String signTime, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, signTime, false, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     signTime 전자서명일시
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String signTime, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, false,
            cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     signTime 전자서명일시
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String signTime, boolean isBase64, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, signTime, isBase64, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certStoredName 인증서의 저장소 키이름
     * @param     pvkeyStoredName 개인키의 저장소 키이름
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     signTime 전자서명일시
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String signTime, boolean isBase64, int cipherType) throws Exception {
        // The certificate is loaded as raw bytes, not parsed, because the byte-array authSign
        // takes DER.
        byte[] certDER = CertStorageManager.loadCertificateBytes(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), certStoredName);
        byte[] pvkeyDER = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
            INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
        return authSign(certDER, pvkeyDER, pvkeyPass, plainData, signTime, isBase64, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     * @param     certDER 인증서 byte array
     * @param     pvkeyDER 개인키 byte array
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     *
     */
    @Deprecated
    public static byte[] authSign(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData, String signTime,
                                  boolean isBase64, int cipherType) throws Exception {
        return authSign(certDER, pvkeyDER, pvkeyPass.toCharArray(), plainData, signTime, isBase64, cipherType);
    }

    /**
     * 인증서 기반 서명을 생성한다.
     *
     * @param     certDER 인증서 byte array
     * @param     pvkeyDER 개인키 byte array
     * @param     pvkeyPass 개인키의 패스워드
     * @param     plainData 평문
     * @param     signTime : 전자서명 생성 시간
     * @param     isBase64 서명 결과를 Base64 인코딩 하여 전달할지의 여부
     * @return    생성된 서명 byte array
     * @throws    Exception exception
     */
    public static byte[] authSign(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData, String signTime,
                                  boolean isBase64, int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                INISAFESign inisafeSign = new INISAFESign();
                // The hash algorithm is read from the DER bytes directly; no X509Certificate is
                // built on this path.
                String hashAlg = CertUtil.getHashAlgorithm(certDER);
                inisafeSign.setSignatureHashAlg(hashAlg);
                applySignConfig(inisafeSign);
                byte[] ret = inisafeSign.authSign(certDER, pvkeyDER, decPasswd, plainData, signTime, false);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, "", false, isNFilterCipher ? 1 : 0);
    }

    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, sigHashAlgName, sigAlgName, "",
            false, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, "", false, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, boolean isBase64, boolean isNFilterCipher)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, "", isBase64, isNFilterCipher ? 1 : 0);
    }

    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, boolean isBase64, int cipherType)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, sigHashAlgName, sigAlgName, "",
            isBase64, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, boolean isBase64, int cipherType)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, "", isBase64, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, boolean isNFilterCipher)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, signTime, false, isNFilterCipher ? 1 : 0);
    }

    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, int cipherType)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass, plainData, sigHashAlgName, sigAlgName, signTime,
            false, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, int cipherType)
        throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, signTime, false, cipherType);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, boolean isBase64,
                                  boolean isNFilterCipher) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, signTime, isBase64, isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static byte[] authSign(String certStoredName, String pvkeyStoredName, String pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, boolean isBase64,
                                  int cipherType) throws Exception {
        return authSign(certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), plainData, sigHashAlgName,
            sigAlgName, signTime, isBase64, cipherType);
    }

    public static byte[] authSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass, byte[] plainData,
                                  String sigHashAlgName, String sigAlgName, String signTime, boolean isBase64,
                                  int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);

                // Storage is read after the password is decrypted and inside the try, so a failed
                // load still reaches the finally that zeroes the decrypted password.
                byte[] certDER = CertStorageManager.loadCertificateBytes(ContextManager.getContext(),
                    INISAFEXSAFE.getUseStorageType(), certStoredName);
                byte[] pvkeyDER = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                    INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);

                INISAFESign inisafeSign = new INISAFESign();
                // This overload takes its algorithm names from its arguments only. It neither
                // reads the certificate's hash algorithm nor calls applySignConfig, so the static
                // settings have no effect on it.
                byte[] ret = inisafeSign.authSign(certDER, pvkeyDER, decPasswd, plainData, sigHashAlgName, sigAlgName,
                    signTime, false);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * Signed data를 생성하고 plain text를 삭제하여 전자서명 값을 반환한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       plainData 서명할 평문
     * @param       signTime 전자서명일시
     * @param       isBase64 생성된 서명을 ASCII화 하여 결과로 반환할지의 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     *
     * @return      Message 서브필드가 없는 SignedData 오브젝트를 DER 인코딩하여 반환한다.
     * @throws      Exception exception
     */
    public static byte[] signAndRemovePlainData(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                                byte[] plainData, String signTime, boolean isBase64, int cipherType) throws Exception {
        // signData takes either the stored names or the raw bytes; null marks the unused pair.
        // false marks plainData as plain data rather than a hash.
        return signData(certStoredName, null, pvkeyStoredName, null, pvkeyPass, plainData, signTime, isBase64,
            cipherType, false);
    }

    @Deprecated
    public static byte[] signAndRemovePlainData(String certStoredName, String pvkeyStoredName, String pvkeyPass,
                                                byte[] plainData, String signTime, boolean isBase64, int cipherType) throws Exception {
        return signData(certStoredName, null, pvkeyStoredName, null, pvkeyPass.toCharArray(), plainData, signTime,
            isBase64, cipherType, false);
    }

    /**
     * Signed data를 생성하고 plain text를 삭제하여 전자서명 값을 반환한다.
     *
     * @param       certDER 인증서 DER
     * @param       pvkeyDER 개인키 DER
     * @param       pvkeyPass 개인키의 패스워드
     * @param       plainData 서명할 평문
     * @param       signTime 전자서명일시
     * @param       isBase64 생성된 서명을 ASCII화 하여 결과로 반환할지의 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      Message 서브필드가 없는 SignedData 오브젝트를 DER 인코딩하여 반환한다.
     * @throws      Exception exception
     */
    public static byte[] signAndRemovePlainData(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] plainData,
                                                String signTime, boolean isBase64, int cipherType) throws Exception {
        // null names select the byte-array path in signData.
        return signData(null, certDER, null, pvkeyDER, pvkeyPass, plainData, signTime, isBase64, cipherType, false);
    }

    @Deprecated
    public static byte[] signAndRemovePlainData(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] plainData,
                                                String signTime, boolean isBase64, int cipherType) throws Exception {
        return signData(null, certDER, null, pvkeyDER, pvkeyPass.toCharArray(), plainData, signTime, isBase64,
            cipherType, false);
    }

    /**
     * 해쉬데이터와 인증서를 이용해서 PKCS7 SignedData를 생성한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       hashData 평문 hash 값
     * @param       signTime 전자서명일시
     * @param       isBase64 생성된 서명을 ASCII화 하여 결과로 반환할지의 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      Message 서브필드가 없는 SignedData 오브젝트를 DER 인코딩하여 반환한다.
     * @throws      Exception exception
     */
    public static byte[] signAndRemoveHashData(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                               byte[] hashData, String signTime, boolean isBase64, int cipherType) throws Exception {
        // true tells signData that hashData is already a digest.
        return signData(certStoredName, null, pvkeyStoredName, null, pvkeyPass, hashData, signTime, isBase64, cipherType,
            true);
    }

    @Deprecated
    public static byte[] signAndRemoveHashData(String certStoredName, String pvkeyStoredName, String pvkeyPass,
                                               byte[] hashData, String signTime, boolean isBase64, int cipherType) throws Exception {
        return signData(certStoredName, null, pvkeyStoredName, null, pvkeyPass.toCharArray(), hashData, signTime, isBase64,
            cipherType, true);
    }

    /**
     * 해쉬데이터와 인증서를 이용해서 PKCS7 SignedData를 생성한다.
     *
     * @param       certDER 인증서 byte array
     * @param       pvkeyDER 개인키 byte array
     * @param       pvkeyPass 개인키의 패스워드
     * @param       hashData 평문 hash 값
     * @param       signTime 전자서명일시
     * @param       isBase64 생성된 서명을 ASCII화 하여 결과로 반환할지의 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      Message 서브필드가 없는 SignedData 오브젝트를 DER 인코딩하여 반환한다.
     * @throws      Exception exception
     */
    public static byte[] signAndRemoveHashData(byte[] certDER, byte[] pvkeyDER, char[] pvkeyPass, byte[] hashData,
                                               String signTime, boolean isBase64, int cipherType) throws Exception {
        return signData(null, certDER, null, pvkeyDER, pvkeyPass, hashData, signTime, isBase64, cipherType, true);
    }

    @Deprecated
    public static byte[] signAndRemoveHashData(byte[] certDER, byte[] pvkeyDER, String pvkeyPass, byte[] hashData,
                                               String signTime, boolean isBase64, int cipherType) throws Exception {
        return signData(null, certDER, null, pvkeyDER, pvkeyPass.toCharArray(), hashData, signTime, isBase64, cipherType,
            true);
    }

    /**
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       certificate 인증서
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyDER 개인키 DER
     * @param       pvkeyPass 개인키의 패스워드
     * @param       inData 서명할 평문 (hash data)
     * @param   signTime : 전자서명 생성 시간
     * @param       isBase64 생성된 서명을 ASCII화 하여 결과로 반환할지의 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @param       flag true : hashData, false : plainData
     * @return      Message 서브필드가 없는 SignedData 오브젝트를 DER 인코딩하여 반환한다.
     * @throws      Exception exception
     */

    public static byte[] signData(String certStoredName, byte[] certificate, String pvkeyStoredName, byte[] pvkeyDER,
                                  char[] pvkeyPass, byte[] inData, String signTime, boolean isBase64, int cipherType, boolean flag) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                X509Certificate cert;
                // A non-null stored name wins over the certificate bytes, and pvkeyStoredName
                // likewise wins over pvkeyDER. The public wrappers pass exactly one member of each
                // pair and null for the other.
                if (certStoredName != null) {
                    cert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(),
                        certStoredName);
                } else {
                    cert = x509CertificateInfo.loadCertificate(certificate);
                }
                // Starts as the caller's array so the byte-array path needs no storage load.
                byte[] pvkeyDER_tmp = pvkeyDER;
                if (pvkeyStoredName != null) {
                    pvkeyDER_tmp = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                        INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
                }
                INISAFESign ii = new INISAFESign();
                String hashAlg = CertUtil.getHashAlgorithm(cert);
                ii.setSignatureHashAlg(hashAlg);
                applySignConfig(ii);
                // flag true means inData is already a hash (signAndRemoveHashData); false means
                // plain data (signAndRemovePlainData). Either way the result is a DER SignedData
                // without the message field.
                byte[] ret = ii.signAndRemovePlainData(cert, pvkeyDER_tmp, decPasswd, inData, signTime, false, flag);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    public static byte[][] signAndRemoveHashData(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                                 byte[][] hashData, String signTime, boolean isBase64, int cipherType) throws Exception {
        // The forms without hasCert always include the certificate.
        return signMultiData(certStoredName, null, pvkeyStoredName, null, pvkeyPass, hashData, signTime, isBase64,
            cipherType, true, true);
    }

    public static byte[][] signAndRemoveHashData(byte[] certificate, byte[] pvkeyDER, char[] pvkeyPass,
                                                 byte[][] hashData, String signTime, boolean isBase64, int cipherType) throws Exception {
        return signMultiData(null, certificate, null, pvkeyDER, pvkeyPass, hashData, signTime, isBase64, cipherType,
            true, true);
    }

    public static byte[][] signAndRemoveHashData(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                                 byte[][] hashData, String signTime, boolean isBase64, int cipherType, boolean hasCert) throws Exception {
        return signMultiData(certStoredName, null, pvkeyStoredName, null, pvkeyPass, hashData, signTime, isBase64,
            cipherType, true, hasCert);
    }

    public static byte[][] signAndRemoveHashData(byte[] certificate, byte[] pvkeyDER, char[] pvkeyPass,
                                                 byte[][] hashData, String signTime, boolean isBase64, int cipherType, boolean hasCert) throws Exception {
        return signMultiData(null, certificate, null, pvkeyDER, pvkeyPass, hashData, signTime, isBase64, cipherType,
            true, hasCert);
    }

    public static byte[][] signMultiData(String certStoredName, byte[] certificate, String pvkeyStoredName,
                                         byte[] pvkeyDER, char[] pvkeyPass, byte[][] inData, String signTime, boolean isBase64, int cipherType,
                                         boolean flag, boolean hasCert) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                X509Certificate cert;
                if (certStoredName != null) {
                    cert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(),
                        certStoredName);
                } else {
                    cert = x509CertificateInfo.loadCertificate(certificate);
                }
                byte[] pvkeyDER_tmp = pvkeyDER;
                if (pvkeyStoredName != null) {
                    pvkeyDER_tmp = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                        INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
                }
                INISAFESign ii = new INISAFESign();
                String hashAlg = CertUtil.getHashAlgorithm(cert);
                ii.setSignatureHashAlg(hashAlg);
                applySignConfig(ii);
                // hasCert is passed straight to the engine; the overloads without that parameter
                // pass true. One signed result is returned per element of inData.
                byte[][] ret = ii.signAndRemovePlainData(cert, pvkeyDER_tmp, decPasswd, inData, signTime, false, flag, hasCert);
                if (isBase64) {
                    // Each element of the engine's array is replaced in place by its Base64 form.
                    for (int i = 0; i < ret.length; i++) {
                        ret[i] = Base64.encode(ret[i], Base64.NO_WRAP);
                    }
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * addSignAndRemoveHashData
     * 해시 데이터와 인증서를 이용해서 PKCS7 SignedData 에 전자서명을 추가한다.
     *
     * @param       pkcs7data_hash PKCS7formatted byte array (hash data 로 생성된)
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       signTime 전자서명일시
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */

    @Deprecated
    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, String certStoredName,
                                                  String pvkeyStoredName, String pvkeyPass, String signTime,
                                                  boolean isBase64, int cipherType) throws Exception {
        // null certDER and pvkeyDER select the storage-name path in the nine-argument method.
        return addSignAndRemoveHashData(pkcs7data_hash, certStoredName, null,
            pvkeyStoredName, null, pvkeyPass.toCharArray(), signTime, isBase64, cipherType);
    }

    /**
     * addSignAndRemoveHashData
     * 해시 데이터와 인증서를 이용해서 PKCS7 SignedData 에 전자서명을 추가한다.
     *
     * @param       pkcs7data_hash PKCS7formatted byte array (hash data 로 생성된)
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param   signTime : 전자서명 생성 시간
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */
    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, String certStoredName,
                                                  String pvkeyStoredName, char[] pvkeyPass, String signTime,
                                                  boolean isBase64, int cipherType) throws Exception {
        return addSignAndRemoveHashData(pkcs7data_hash, certStoredName, null,
            pvkeyStoredName, null, pvkeyPass, signTime, isBase64, cipherType);
    }

    /**
     * addSignAndRemoveHashData
     * 해시 데이터와 인증서를 이용해서 PKCS7 SignedData 에 전자서명을 추가한다.
     *
     * @param       pkcs7data_hash PKCS7formatted byte array (hash data 로 생성된)
     * @param       certDER 인증서 바이트배열
     * @param       pvkeyDER 개인키 바이트배열
     * @param       pvkeyPass 개인키의 패스워드
     * @param       signTime 전자서명일시
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */
    @Deprecated
    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, byte[] certDER, byte[] pvkeyDER,
                                                  String pvkeyPass, String signTime, boolean isBase64, int cipherType)
        throws Exception {
        return addSignAndRemoveHashData(pkcs7data_hash, null, certDER, null, pvkeyDER, pvkeyPass.toCharArray(), signTime,
            isBase64, cipherType);
    }

    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, byte[] certDER, byte[] pvkeyDER,
                                                  char[] pvkeyPass, String signTime, boolean isBase64, int cipherType) throws Exception {
        // null names select the byte-array path in the nine-argument method.
        return addSignAndRemoveHashData(pkcs7data_hash, null, certDER, null, pvkeyDER, pvkeyPass, signTime,
            isBase64, cipherType);
    }

    /**
     * addSignAndRemoveHashData
     * 해시 데이터와 인증서를 이용해서 PKCS7 SignedData 에 전자서명을 추가한다.
     *
     * @param       pkcs7data_hash PKCS7formatted byte array (hash data 로 생성된)
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       certDER 인증서 바이트배열
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyDER 개인키 바이트배열
     * @param       pvkeyPass 개인키의 패스워드
     * @param       signTime 전자서명일시
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */
    @Deprecated
    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, String certStoredName,
                                                  byte[] certDER, String pvkeyStoredName, byte[] pvkeyDER, String pvkeyPass,
                                                  String signTime, boolean isBase64, int cipherType) throws Exception {
        return addSignAndRemoveHashData(pkcs7data_hash, certStoredName, certDER,
            pvkeyStoredName, pvkeyDER, pvkeyPass.toCharArray(), signTime, isBase64, cipherType);
    }

    /**
     * addSignAndRemoveHashData
     * 해시 데이터와 인증서를 이용해서 PKCS7 SignedData 에 전자서명을 추가한다.
     *
     * @param       pkcs7data_hash PKCS7formatted byte array (hash data 로 생성된)
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       certDER 인증서 바이트배열
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyDER 개인키 바이트배열
     * @param       pvkeyPass 개인키의 패스워드
     * @param       signTime 전자서명일시
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */

    public static byte[] addSignAndRemoveHashData(byte[] pkcs7data_hash, String certStoredName,
                                                  byte[] certDER, String pvkeyStoredName, byte[] pvkeyDER, char[] pvkeyPass,
                                                  String signTime, boolean isBase64, int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            // Set inside the try from whichever source is given; see the stored-name rule in
            // signData.
            X509Certificate certificate = null;
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                if (certStoredName != null) {
                    certificate = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(),
                        certStoredName);
                } else {
                    certificate = x509CertificateInfo.loadCertificate(certDER);
                }

                byte[] pvkeyDER_tmp = pvkeyDER;
                if (pvkeyStoredName != null) {
                    pvkeyDER_tmp = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                        INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
                }
                // The input is always Base64-decoded here, whatever isBase64 says; isBase64 only
                // decides whether the result is encoded. Callers must pass Base64 text, not raw
                // DER.
                byte[] pkcs7Data = Base64Util.decode(pkcs7data_hash);
                INISAFESign ii = new INISAFESign();
                String hashAlg = CertUtil.getHashAlgorithm(certificate);
                ii.setSignatureHashAlg(hashAlg);
                applySignConfig(ii);
                // The final true selects hash-data mode, matching the method name and the
                // hash-based SignedData it expects. The false before it stops the engine from
                // Base64-encoding, because encoding is done once below.
                byte[] ret = ii.addSignAndRemovePlainData(pkcs7Data, certificate, pvkeyDER_tmp, decPasswd, signTime, false, true);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       pkcs7Data PKCS7formatted data
     *
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData default 값  (signTime : "", isBase64 : false, cipherType : 0)
     *
     * @throws      Exception exception
     */
    @Deprecated
    public static byte[] addSign(String certStoredName, String pvkeyStoredName, String pvkeyPass,
                                 String pkcs7Data) throws Exception {
        // Defaults used: no sign time, raw output and cipherType 0.
        return addSign(pkcs7Data.getBytes(), certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(),
            "", false, 0);
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       pkcs7Data PKCS7formatted data
     *
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData default 값  (signTime : "", isBase64 : false, cipherType : 0)
     *
     * @throws      Exception exception
     */
    public static byte[] addSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                 String pkcs7Data) throws Exception {
        return addSign(pkcs7Data.getBytes(), certStoredName, pvkeyStoredName, pvkeyPass,
            "", false, 0);
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       pkcs7Data PKCS7formatted byte array
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData 값
     * @throws      Exception exception
     */
    @Deprecated
    public static byte[] addSign(String certStoredName, String pvkeyStoredName, String pvkeyPass,
                                 byte[] pkcs7Data) throws Exception {
        return addSign(pkcs7Data, certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(),
            "", false, 0);
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       pkcs7Data PKCS7formatted byte array
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData 값
     * @throws      Exception exception
     */
    public static byte[] addSign(String certStoredName, String pvkeyStoredName, char[] pvkeyPass,
                                 byte[] pkcs7Data) throws Exception {
        return addSign(pkcs7Data, certStoredName, pvkeyStoredName, pvkeyPass,
            "", false, 0);
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       pkcs7DataByte PKCS7formatted byte array
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param   signTime : 전자서명 생성 시간
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData
     * @throws      Exception exception
     */
    @Deprecated
    public static byte[] addSign(byte[] pkcs7DataByte, String certStoredName, String pvkeyStoredName,
                                 String pvkeyPass, String signTime, boolean isBase64, int cipherType) throws Exception {
        return addSign(pkcs7DataByte, certStoredName, pvkeyStoredName, pvkeyPass.toCharArray(), signTime,
            isBase64, cipherType);
    }

    /**
     * PKCS7 SignedData에 전자서명을 추가한다.
     *
     * @param       pkcs7DataByte PKCS7formatted byte array
     * @param       certStoredName 인증서의 저장소 키이름
     * @param       pvkeyStoredName 개인키의 저장소 키이름
     * @param       pvkeyPass 개인키의 패스워드
     * @param       signTime 전자서명일시
     * @param       isBase64 BASE64 로 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      새로운 전자서명이 추가된 PKCS7 SignedData
     * @exception   Exception exception
     */
    public static byte[] addSign(byte[] pkcs7DataByte, String certStoredName, String pvkeyStoredName,
                                 char[] pvkeyPass, String signTime, boolean isBase64, int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(pvkeyPass, cipherType);
                // addSign works only with stored names; there is no byte-array path for the
                // certificate or key here.
                X509Certificate certificate = CertStorageManager.loadCertificate(ContextManager.getContext(),
                    INISAFEXSAFE.getUseStorageType(), certStoredName);
                byte[] pvkeyDER = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(),
                    INISAFEXSAFE.getUseStorageType(), pvkeyStoredName);
                INISAFESign ii = new INISAFESign();
                // As in addSignAndRemoveHashData, pkcs7DataByte is Base64-decoded on every call
                // and isBase64 affects only the returned value. The String overloads pass
                // pkcs7Data.getBytes(), which keeps Base64 text intact because its characters are
                // ASCII.
                byte[] pkcs7Data = Base64Util.decode(pkcs7DataByte);
                String hashAlg = CertUtil.getHashAlgorithm(certificate);
                ii.setSignatureHashAlg(hashAlg);
                applySignConfig(ii);
                byte[] ret = ii.addSign(pkcs7Data, certificate, pvkeyDER, decPasswd, signTime, false);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * pkcs1_sign.
     * 지정된 index의 인증서로 인자로 전달된 메시지 바이트들에 대해서 서명을 수행하고, 서명값을 바이너리/Base64 형태로 반환한다.
     *
     * @param       index certmanager를 통해 조회되는 인증서의 index
     * @param       msg 서명을 수행할 메시지
     * @param       prvPW 개인키 비밀번호
     * @param       pad_mode PKCS1 패딩 타입
     * @param       isBase64 BASE64 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      byte[]. binary data
     * @exception   Exception exception
     */
    @Deprecated
    public static byte[] pkcs1_sign(int index, byte[] msg, String prvPW,
                                    String pad_mode, boolean isBase64, int cipherType) throws Exception {
        // Uses the process-wide context from ContextManager.
        return pkcs1_sign(ContextManager.getContext(), index, msg, prvPW.toCharArray(), pad_mode, isBase64, cipherType);
    }

    /**
     * pkcs1_sign.
     * 지정된 index의 인증서로 인자로 전달된 메시지 바이트들에 대해서 서명을 수행하고, 서명값을 바이너리/Base64 형태로 반환한다.
     *
     * @param       index certmanager를 통해 조회되는 인증서의 index
     * @param       msg 서명을 수행할 메시지
     * @param       prvPW 개인키 비밀번호
     * @param       pad_mode PKCS1 패딩 타입
     * @param       isBase64 BASE64 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      byte[]. binary data
     * @exception   Exception exception
     */
    public static byte[] pkcs1_sign(int index, byte[] msg, char[] prvPW, String pad_mode, boolean isBase64,
                                    int cipherType) throws Exception {
        return pkcs1_sign(ContextManager.getContext(), index, msg, prvPW, pad_mode, isBase64, cipherType);
    }

    /**
     * pkcs1_sign.
     * 지정된 index의 인증서로 인자로 전달된 메시지 바이트들에 대해서 서명을 수행하고, 서명값을 바이너리/Base64 형태로 반환한다.
     *
     * @param       context context
     * @param       index certmanager를 통해 조회되는 인증서의 index
     * @param       msg 서명을 수행할 메시지
     * @param       prvPW 개인키 비밀번호
     * @param       pad_mode PKCS1 패딩 타입
     * @param       isBase64 BASE64 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      byte[]. binary data
     * @throws     Exception Exception
     */
    @Deprecated
    public static byte[] pkcs1_sign(Context context, int index, byte[] msg, String prvPW,
                                    String pad_mode, boolean isBase64, int cipherType) throws Exception {
        return pkcs1_sign(context, index, msg, prvPW.toCharArray(), pad_mode, isBase64, cipherType);
    }

    /**
     * pkcs1_sign.
     * 지정된 index의 인증서로 인자로 전달된 메시지 바이트들에 대해서 서명을 수행하고, 서명값을 바이너리/Base64 형태로 반환한다.
     *
     * @param       context context
     * @param       index certmanager를 통해 조회되는 인증서의 index
     * @param       msg 서명을 수행할 메시지
     * @param       prvPW 개인키 비밀번호
     * @param       pad_mode PKCS1 패딩 타입
     * @param       isBase64 BASE64 인코딩 여부
     * @param       cipherType Cipher Type (1: NFiltercipher)
     * @return      byte[]. binary data
     * @throws     Exception Exception
     */
    public static byte[] pkcs1_sign(Context context, int index, byte[] msg, char[] prvPW, String pad_mode,
                                    boolean isBase64, int cipherType) throws Exception {
        if (INISAFEXSAFE.hasLicense()) {
            char[] decPasswd = null;
            try {
                decPasswd = KeyPadCipher.getDecryptedString(prvPW, cipherType);
                // The index is resolved through a CertificateManager built on the given context,
                // but the loads below use ContextManager.getContext(). Both must refer to the same
                // storage for the returned paths to resolve.
                CertificateManager cm = new CertificateManager(context);
                String userCertificatePath = cm.getUserCertificatePath(index);
                String userPrivateKeyPath = cm.getUserPrivateKeyPath(index);
                X509Certificate cert = CertStorageManager.loadCertificate(ContextManager.getContext(),
                    INISAFEXSAFE.getUseStorageType(), userCertificatePath);
                // Unlike the other methods, which pass key bytes and a password to the engine,
                // this one decrypts the private key here with decPasswd.
                PrivateKey pvKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(),
                    userPrivateKeyPath, decPasswd,  0);
                INISAFESign ii = new INISAFESign();
                // PKCS#1 signing uses only pad_mode, the key and the certificate's hash algorithm.
                // applySignConfig is not called, so the static settings do not apply.
                byte[] ret = ii.sign_pk1(pad_mode, pvKey, CertUtil.getHashAlgorithm(cert), msg);
                if (isBase64) {
                    ret = Base64.encode(ret, Base64.NO_WRAP);
                }
                return ret;
            } finally {
                if (decPasswd != null) {
                    Arrays.fill(decPasswd, '\0');
                }
            }
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * 인증서를 이용해서 데이터를 PKCS7 Enveloped Data 타입으로 암호화한다.
     *
     * @param       inData 암호화할 평문 바이트 배열
     * @param       certDER 암호화에 사용될 상대 기관의 인증서
     * @param       encAlg Encryption Algorithm
     * @param       iv IV value (bytes array)
     * @param       sk 세션키 (bytes array)
     * @param       isBase64 BASE64 변환 여부
     *
     * @return      PKCS7 Enveloped Data
     * @throws      Exception Exception
     */
    public static byte[] pkcs7_envelop_encrypt(byte[] inData, byte[] certDER, String encAlg,
                                               byte[] iv, byte[] sk, boolean isBase64) throws Exception {
        // No password is involved, so there is nothing to zero. The recipient certificate is
        // parsed only after the license check, and iv and sk are passed on as given.
        if (INISAFEXSAFE.hasLicense()) {
            X509Certificate rc = x509CertificateInfo.loadCertificate(certDER);

            PKCS7Manager pkcs7m = new PKCS7Manager();
            byte[] ret = pkcs7m.envelop_encrypt(inData, rc, encAlg, iv, sk);
            if (isBase64) {
                ret = Base64.encode(ret, Base64.NO_WRAP);
            }
            return ret;
        } else {
            throw new INIXSAFEException("라이선스 검증에 실패했습니다.", "9001");
        }
    }

    /**
     * 지정된 signedData의 첫 번째 signer의 authenticated attribute를 삭제한다.
     * @param       signedData signedData
     * @param       isBase64 BASE64 디코딩/인코딩 여부
     * @return byte[]
     * @throws INIXSAFEException INIXSAFEException
     */
    public static byte[] removeAuthenticatedAttributes(byte[] signedData, boolean isBase64)
        throws INIXSAFEException {
        // Every failure is logged and rethrown as INIXSAFEException with code 9999. This includes
        // undecodable input, content that is not SignedData (ClassCastException from the cast) and
        // a SignedData with no signer (NoSuchElementException from nextElement). The original
        // exception appears only in the log.
        try {
            byte[] input = null;
            // isBase64 governs both directions: input is decoded and output encoded under the same
            // flag, unlike addSign, where input is always decoded.
            if (isBase64) {
                input = Base64Util.decode(signedData);
            } else {
                input = signedData;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(input);
            BERDecoder decoder = new BERDecoder(bais);

            ContentInfo pkcs7data = new ContentInfo();
            pkcs7data.decode(decoder);
            SignedData signedContent = (SignedData) pkcs7data.getContent();

            Enumeration si_enum = signedContent.getSignerInfos();
            // Only the first SignerInfo is changed; any further signers keep their authenticated
            // attributes.
            SignerInfo one_si = (SignerInfo) si_enum.nextElement();
            one_si.clearAuthenticatedAttribute();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BEREncoder be = new BEREncoder(baos);
            // The whole ContentInfo is encoded again after the change, so the result is new bytes
            // rather than a patch of the input.
            pkcs7data.encode(be);

            byte[] res = null;
            if (!isBase64) {
                res = baos.toByteArray();
            } else {
                res = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
            }
            return res;
        } catch (Exception e) {
            IniSafeLog.error(e.toString(), e);
            // Error code 9999 covers every failure in this method.
            throw new INIXSAFEException("알 수 없는 오류가 발생했습니다.", "9999");
        }

    }
}
