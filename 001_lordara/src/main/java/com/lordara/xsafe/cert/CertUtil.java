package com.lordara.xsafe.cert;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.asn1.useful.Name;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.exception.INICoreException;
import com.lordara.cryptox.util.Hex;
import com.lordara.pki.util.Base64Util;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.storage.CertStorageManager;
import com.lordara.xsafe.util.ContextManager;
import com.lordara.xsafe.util.Converter;
import com.lordara.xsafe.util.StorageUtil;
import com.lordara.xsafe.util.mlog.IniSafeLog;
import com.lordara.xsafe.util.x509CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class CertUtil extends com.lordara.xsafe.util.CertUtil {
    public static final FileFilter certFilter = CERT_FILTER;
    public static final FileFilter keyFilter = KEY_FILTER;

    public CertUtil() {
    }

    @Deprecated
    public static boolean checkPassword(String priPath, String password) {
        try {
            return checkPassword(ContextManager.getContext(), priPath, password.toCharArray(), 0);
        } catch (Exception e) {
            IniSafeLog.error("비밀번호 체크에 실패하였습니다.", e);
            return false;
        }
    }

    public static boolean checkPassword(String priPath, char[] password) throws Exception {
        return verifyPrivateKeyPassword(CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath), password, 0);
    }

    @Deprecated
    public static boolean checkPassword(String priPath, String password, boolean isNFilterCipher) throws INIXSAFEException {
        return checkPassword(ContextManager.getContext(), priPath, password.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static boolean checkPassword(String priPath, String password, int cipherMode) throws Exception {
        return verifyPrivateKeyPassword(CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath), password.toCharArray(), cipherMode);
    }

    public static boolean checkPassword(String priPath, char[] password, int cipherMode) throws Exception {
        return verifyPrivateKeyPassword(CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath), password, cipherMode);
    }

    public static boolean checkPassword(Context context, String priPath, char[] password, int cipherMode) throws INIXSAFEException {
        return verifyPrivateKeyPassword(CertStorageManager.loadPrivateKeyBytes(context, INISAFEXSAFE.getUseStorageType(), priPath), password, cipherMode);
    }

    public static boolean checkPassword(byte[] priKey, char[] password) {
        try {
            return verifyPrivateKeyPassword(priKey, password, 0);
        } catch (INIXSAFEException e) {
            IniSafeLog.error("비밀번호 체크에 실패하였습니다.", e);
            return false;
        }
    }

    public static boolean verifyPrivateKeyPassword(byte[] rawPrivateKey, char[] password, int cipherType) throws INIXSAFEException {
        if (rawPrivateKey == null) {
            IniSafeLog.error("개인키가 null 입니다.");
            throw new INIXSAFEException("개인키가 null 입니다.", "2006");
        }

        char[] decryptedPassword = null;

        boolean verified;
        try {
            decryptedPassword = KeyPadCipher.getDecryptedString(password, cipherType);

            try {
                INIHandlerKeyPair.loadPrivateKey(rawPrivateKey, decryptedPassword);
                verified = true;
            } catch (Exception loadException) {
                // fall back to the user private key format
                try {
                    INIHandlerKeyPair.loadUserPrivateKey(rawPrivateKey, decryptedPassword);
                    verified = true;
                } catch (Exception userLoadException) {
                    IniSafeLog.error(loadException.toString(), loadException);
                    verified = false;
                    return verified;
                }
            }
        } catch (Exception e) {
            verified = false;
        } finally {
            if (decryptedPassword != null) {
                Arrays.fill(decryptedPassword, '\u0000');
            }

        }

        return verified;
    }

    @Deprecated
    public static boolean changePassword(String priPath, String oldPassword, String newPassword) {
        return changePrivateKeyPassword(ContextManager.getContext(), priPath, oldPassword.toCharArray(), newPassword.toCharArray(), 0);
    }

    public static boolean changePassword(Context context, CertInfo certInfo, char[] oldPassword, char[] newPassword) {
        return changePrivateKeyPassword(context, certInfo.priPath, oldPassword, newPassword, 0);
    }

    public static boolean changePassword(String priPath, char[] oldPassword, char[] newPassword) {
        return changePrivateKeyPassword(ContextManager.getContext(), priPath, oldPassword, newPassword, 0);
    }

    @Deprecated
    public static boolean changePassword(String priPath, String oldPassword, String newPassword, boolean isNFilterCipher) throws Exception {
        return changePrivateKeyPassword(ContextManager.getContext(), priPath, oldPassword.toCharArray(), newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static boolean changePassword(String priPath, String oldPassword, String newPassword, int cipherMode) throws Exception {
        return changePrivateKeyPassword(ContextManager.getContext(), priPath, oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode);
    }

    public static boolean changePassword(String priPath, char[] oldPassword, char[] newPassword, int cipherMode) throws Exception {
        return changePrivateKeyPassword(ContextManager.getContext(), priPath, oldPassword, newPassword, cipherMode);
    }

    public static boolean changePrivateKeyPassword(Context context, String priPath, char[] oldPwd, char[] newPwd, int cipherType) {
        char[] checkOldPwd = null;
        char[] checkNewPwd = null;

        boolean changed;
        try {
            checkOldPwd = KeyPadCipher.getDecryptedString(oldPwd, cipherType);
            checkNewPwd = KeyPadCipher.getDecryptedString(newPwd, cipherType);
            byte[] encryptedKey = INIHandlerKeyPair.doPrivateKeyChangePassword(CertStorageManager.loadPrivateKeyBytes(context, INISAFEXSAFE.getUseStorageType(), priPath), checkOldPwd, checkNewPwd);
            CertStorageManager.savePrivateKey(context, INISAFEXSAFE.getUseStorageType(), priPath, encryptedKey);
            changed = true;
        } catch (Exception e) {
            IniSafeLog.error(e.toString(), e);
            changed = false;
        } finally {
            if (checkOldPwd != null) {
                Arrays.fill(checkOldPwd, '\u0000');
            }

            if (checkNewPwd != null) {
                Arrays.fill(checkNewPwd, '\u0000');
            }

        }

        return changed;
    }

    public static byte[] reencryptPrivateKey(byte[] rawPrivateKey, char[] oldPwd, char[] newPwd, int cipherType) {
        char[] checkOldPwd = null;
        char[] checkNewPwd = null;

        byte[] result;
        try {
            checkOldPwd = KeyPadCipher.getDecryptedString(oldPwd, cipherType);
            checkNewPwd = KeyPadCipher.getDecryptedString(newPwd, cipherType);
            byte[] encryptedKey = INIHandlerKeyPair.doPrivateKeyChangePassword(rawPrivateKey, checkOldPwd, checkNewPwd);
            result = encryptedKey;
        } catch (Exception e) {
            IniSafeLog.error(e.toString(), e);
            result = null;
        } finally {
            if (checkOldPwd != null) {
                Arrays.fill(checkOldPwd, '\u0000');
            }

            if (checkNewPwd != null) {
                Arrays.fill(checkNewPwd, '\u0000');
            }

        }

        return result;
    }

    @Deprecated
    public static boolean checkVID(String certPath, String priPath, String ssn, String password) throws Exception {
        return checkVIDFromStorage(certPath, priPath, ssn.toCharArray(), password.toCharArray(), 0);
    }

    @Deprecated
    public static boolean checkVID(String certPath, String priPath, String ssn, String password, boolean isNFilterCipher) throws Exception {
        return checkVIDFromStorage(certPath, priPath, ssn.toCharArray(), password.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    public static boolean checkVID(String certPath, String priPath, char[] ssn, char[] password) throws Exception {
        return checkVIDFromStorage(certPath, priPath, ssn, password, 0);
    }

    public static boolean checkVIDWithPassword(String certPath, String priPath, char[] ssn, char[] ssnPassword, char[] certPassword, int cipherType) throws INIXSAFEException {
        char[] checkPassword = null;
        char[] kmPassword = null;

        boolean matched;
        try {
            checkPassword = KeyPadCipher.getDecryptedString(ssnPassword, cipherType);
            kmPassword = com.lordara.xsafe.util.CertUtil.concat(ssn, checkPassword);
            matched = checkVIDFromStorage(certPath, priPath, kmPassword, certPassword, cipherType);
        } catch (Exception e) {
            throw new INIXSAFEException("인증서 본인확인에 실패했습니다.", e);
        } finally {
            if (checkPassword != null) {
                Arrays.fill(checkPassword, '\u0000');
            }

            if (kmPassword != null) {
                Arrays.fill(kmPassword, '\u0000');
            }

        }

        return matched;
    }

    public static boolean checkVIDFromStorage(String certPath, String priPath, char[] ssn, char[] password, int cipherType) throws Exception {
        char[] tempPassword = null;

        boolean matched;
        try {
            tempPassword = KeyPadCipher.getDecryptedString(password, cipherType);
            X509Certificate x509Cert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), certPath);
            byte[] vidRandom = INIHandlerKeyPair.getVIDRandom(CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath), tempPassword);
            x509CertificateInfo cInfo = new x509CertificateInfo();
            matched = cInfo.checkVID(x509Cert, ssn, vidRandom);
        } finally {
            if (tempPassword != null) {
                Arrays.fill(tempPassword, '\u0000');
            }

        }

        return matched;
    }

    public static boolean deleteUserCert(String certPath) throws INIXSAFEException {
        CertStorageManager.removeCertificateAndPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), certPath);
        return true;
    }

    public static X509Certificate getCertificate(String certPath) throws Exception {
        X509Certificate x509Certificate = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), certPath);
        return x509Certificate;
    }

    public static X509Certificate getCertificate(String certPath, int useStorageType) throws Exception {
        X509Certificate x509Certificate = CertStorageManager.loadCertificate(ContextManager.getContext(), useStorageType, certPath);
        return x509Certificate;
    }

    public static byte[] getPrivateKey(String priPath) throws Exception {
        byte[] privatekey = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath);
        return privatekey;
    }

    public static byte[] getPrivateKey(String priPath, int useStorageType) throws Exception {
        byte[] privatekey = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), useStorageType, priPath);
        return privatekey;
    }

    public static String[] importCertificate2(char[] ssnStr, char[] authStr, String encinfo, char[] storePwd, int cipherType) throws INIXSAFEException {
        IniSafeLog.debug("<-- [importCertificate()]");
        IniSafeLog.debug("- ssnStr : " + (ssnStr == null ? "null" : "******"));
        IniSafeLog.debug("- authStr : " + (authStr == null ? "null" : "******"));
        IniSafeLog.debug("- encinfo : " + encinfo);
        byte[] v_authStr = null;
        byte[] v_ssnStr = null;
        byte[] v_enc;
        byte[] key;
        byte[] iv;

        try {
            v_enc = Base64Util.decode(encinfo.getBytes());
            INIMessageDigest md = new INIMessageDigest();
            iv = new byte[16];
            v_authStr = Converter.charArrayToByteArray(authStr);
            byte[] dig_auth = md.doDigest(v_authStr, "SHA1");
            System.arraycopy(dig_auth, 0, iv, 0, iv.length);
            key = new byte[16];
            if (ssnStr == null) {
                // without an SSN the key comes from the digest of the auth code digest
                dig_auth = md.doDigest(dig_auth, "SHA1");
                System.arraycopy(dig_auth, 0, key, 0, key.length);
            } else {
                v_ssnStr = Converter.charArrayToByteArray(ssnStr);
                byte[] dig_ssn = md.doDigest(v_ssnStr, "SHA1");
                System.arraycopy(dig_ssn, 0, key, 0, key.length);
            }
        } catch (Exception e) {
            IniSafeLog.error("암호화된 인증서 또는 개인키를 읽는 중 오류가 발생하였습니다.", e);
            throw new INIXSAFEException("암호화된 인증서 또는 개인키를 읽는 중 오류가 발생하였습니다.", e, "2004");
        } finally {
            if (v_authStr != null) {
                Arrays.fill(v_authStr, (byte)0);
            }

            if (v_ssnStr != null) {
                Arrays.fill(v_ssnStr, (byte)0);
            }

        }

        byte[] v_dec;
        INICipher cipher;
        try {
            cipher = new INICipher();
            v_dec = cipher.Symmetric_decrypt(key, iv, "SEED/CBC/PKCS5Padding", v_enc);
        } catch (Exception e) {
            IniSafeLog.error("Failure to Decrypt: 복호화 오류가 발생하였습니다.", e);
            throw new INIXSAFEException("Failure to Decrypt: 복호화 오류가 발생하였습니다.", e, "1001");
        }

        String str = new String(v_dec);
        int idx = str.indexOf("||");
        if (idx > -1) {
            String symKey = str.substring(0, idx);
            String certData = str.substring(idx + 2);

            String[] aliases;
            try {
                X509Certificate x509cert = com.lordara.core.x509.x509CertificateInfo.loadCertificate(certData);
                byte[] symKey2 = Base64Util.decode(symKey.getBytes());
                if (storePwd != null && storePwd.length > 0) {
                    loadPrivateKeyWithPassword(symKey2, storePwd, cipherType);
                }

                aliases = CertStorageManager.saveCertificateAndPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), x509cert, symKey2, false, false);
            } catch (INIXSAFEException e) {
                throw e;
            } catch (Exception e) {
                IniSafeLog.error("인증서를 저장하는 중 오류가 발생하였습니다.", e);
                throw new INIXSAFEException("인증서를 저장하는 중 오류가 발생하였습니다.", e, "2001");
            }

            IniSafeLog.debug("--> [importCertificate method]");
            return aliases;
        } else {
            IniSafeLog.error("게시된 인증서가 없습니다. PC에서 인증서 보내기를 수행하십시오.");
            throw new INIXSAFEException("게시된 인증서가 없습니다. PC에서 인증서 보내기를 수행하십시오.", "2002");
        }
    }

    public static boolean importCertificatesV12(String srcPath, char[] password, int cipherType) throws INIXSAFEException {
        try {
            ArrayList<byte[][]> certs = loadPkcs12Certificates(srcPath, password, cipherType);

            for (byte[][] cert_pri : certs) {
                X509Certificate x509cert = com.lordara.core.x509.x509CertificateInfo.loadCertificate(cert_pri[0]);
                byte[] pri = cert_pri[1];
                CertStorageManager.saveCertificateAndPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), x509cert, pri, false, false);
            }

            return true;
        } catch (INIXSAFEException e) {
            throw e;
        } catch (Exception e) {
            throw new INIXSAFEException("인증서 가져오기에 실패했습니다.", e);
        }
    }

    public static boolean importCertificatesWithNewPassword(String srcPath, char[] oldPassword, char[] newPassword, int cipherType) throws INIXSAFEException {
        try {
            ArrayList<byte[][]> certs = loadPkcs12Certificates(srcPath, oldPassword, cipherType);

            for (byte[][] cert_pri : certs) {
                X509Certificate x509cert = com.lordara.core.x509.x509CertificateInfo.loadCertificate(cert_pri[0]);
                byte[] encryptedPrivateKey = reencryptPrivateKey(cert_pri[1], oldPassword, newPassword, cipherType);
                CertStorageManager.saveCertificateAndPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), x509cert, encryptedPrivateKey, false, false);
            }

            return true;
        } catch (INIXSAFEException e) {
            throw e;
        } catch (Exception e) {
            throw new INIXSAFEException("인증서 가져오기에 실패했습니다.", e);
        }
    }

    public static ArrayList<byte[][]> loadPkcs12Certificates(String srcPath, char[] password, int cipherType) throws INIXSAFEException {
        IniSafeLog.debug("<-- [importCertificate_v12()]");
        IniSafeLog.debug("- pkcs12 : " + srcPath);
        ArrayList<byte[][]> certs = new ArrayList<>();
        char[] checkPwd = null;

        try {
            checkPwd = KeyPadCipher.getDecryptedString(password, cipherType);
            Vector tmpCerts = INIHandlerKeyPair.loadsPKCS12(srcPath, checkPwd);
            int cerNum = tmpCerts.size();
            IniSafeLog.debug("#### " + cerNum + " certificates from PKCS12.");

            for(int i = 0; i < cerNum; ++i) {
                byte[][] obj = (byte[][])tmpCerts.get(i);
                certs.add(obj);
            }
        } catch (Exception cause) {
            String error = cause.getMessage();

            assert error != null;

            INIXSAFEException e;
            switch(error != null ? error : "") {
                case "BadPaddingException":
                    e = new INIXSAFEException("개인키 비밀번호가 맞지 않습니다.", cause, "4000");
                    break;
                case "NoSuchAlgorithmException":
                    e = new INIXSAFEException("지원하지 않는 알고리즘입니다.", cause, "4001");
                    break;
                case "NoSuchProviderException":
                    e = new INIXSAFEException("지원하지 않는 Provider 입니다.", cause, "4002");
                    break;
                case "PKCS12Exception":
                    e = new INIXSAFEException("PKCS12 형식이 아닙니다.", cause, "4003");
                    break;
                case "ASN1Exception":
                    e = new INIXSAFEException("잘못된 데이터입니다.", cause, "4004");
                    break;
                default:
                    e = new INIXSAFEException("인증서 가져오기에 실패했습니다.", cause);
            }

            throw e;
        } finally {
            if (checkPwd != null) {
                Arrays.fill(checkPwd, '\u0000');
            }

        }

        IniSafeLog.debug("--> [importCertificate_v12 method]");
        return certs;
    }

    @Deprecated
    public static String exportCertificate_v10(String certPath, String priPath, String ssn, String authCode) throws Exception {
        return exportCertificateV10Core(certPath, priPath, ssn.toCharArray(), authCode.toCharArray(), (char[])null, (char[])null, 0);
    }

    @Deprecated
    public static String exportCertificate_v10(String certPath, String priPath, String ssn, String authCode, String oldPassword, String newPassword) throws Exception {
        return exportCertificateV10Core(certPath, priPath, ssn.toCharArray(), authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), 0);
    }

    @Deprecated
    public static String exportCertificate_v10(String certPath, String priPath, String ssn, String authCode, String oldPassword, String newPassword, boolean isNFilterCipher) throws Exception {
        return exportCertificateV10Core(certPath, priPath, ssn.toCharArray(), authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    public static String exportCertificateV10Core(String userCert, String encryptedKey, char[] ssn, char[] ap, char[] oldPassword, char[] newPassword, int cipherType) throws Exception {
        char[] oldPwd = null;
        char[] newPwd = null;

        String exported;
        try {
            X509Certificate x509Certificate = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCert);
            byte[] rawPriKey = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), encryptedKey);
            if (oldPassword != null && newPassword != null && !Arrays.equals(oldPassword, newPassword)) {
                oldPwd = KeyPadCipher.getDecryptedString(oldPassword, cipherType);
                newPwd = KeyPadCipher.getDecryptedString(newPassword, cipherType);
                PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(rawPriKey, oldPwd);
                rawPriKey = INIHandlerKeyPair.getEncryptedPrivateKey(privateKey, newPwd);
            }

            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            byte[] scdata = null;
            byte[] sc = null;
            INIMessageDigest md = new INIMessageDigest();
            sc = md.doDigest(Converter.charArrayToByteArray(ssn), "SHA1");
            System.arraycopy(sc, 0, key, 0, key.length);
            sc = md.doDigest(Converter.charArrayToByteArray(ap), "SHA1");
            System.arraycopy(sc, 0, iv, 0, iv.length);
            String strData = "";
            strData = strData + "-----BEGIN CERTIFICATE-----\n";
            strData = strData + new String(Base64Util.encode(x509Certificate.getEncoded()));
            strData = strData + "-----END CERTIFICATE-----\n";
            String priKeyStr = new String(Base64Util.encode(rawPriKey));
            scdata = (priKeyStr + "||" + strData).getBytes();
            INICipher cipher = new INICipher();
            byte[] enc = cipher.Symmetric_encrypt(key, iv, "SEED/CBC/PKCS5Padding", scdata);
            String result = new String(Base64Util.encode(enc));
            exported = result;
        } finally {
            if (oldPwd != null) {
                Arrays.fill(oldPwd, '\u0000');
            }

            if (newPwd != null) {
                Arrays.fill(newPwd, '\u0000');
            }

        }

        return exported;
    }

    @Deprecated
    public static String exportCertificate_v11(String certPath, String priPath, String authCode, String oldPassword, String newPassword) throws Exception {
        return exportCertificateV11Core(certPath, priPath, authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), 0);
    }

    @Deprecated
    public static String exportCertificate_v11(String certPath, String priPath, String authCode, char[] oldPassword, char[] newPassword) throws Exception {
        return exportCertificateV11Core(certPath, priPath, authCode.toCharArray(), oldPassword, newPassword, 0);
    }

    @Deprecated
    public static String exportCertificate_v11(String certPath, String priPath, String authCode) throws Exception {
        return exportCertificateV11Core(certPath, priPath, authCode.toCharArray(), (char[])null, (char[])null, 0);
    }

    @Deprecated
    public static String exportCertificate_v11(String certPath, String priPath, String authCode, String oldPassword, String newPassword, boolean isNFilterCipher) throws Exception {
        return exportCertificateV11Core(certPath, priPath, authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static String exportCertificate_v11(String certPath, String keyPath, String authCode, String oldPassword, String newPassword, int cipherMode) throws Exception {
        return exportCertificateV11Core(certPath, keyPath, authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode);
    }

    public static String exportCertificateV11Core(String userCert, String encryptedKey, char[] ap, char[] oldPassword, char[] newPassword, int cipherType) throws Exception {
        IniSafeLog.debug("<-- [CertUtil.exportCertificate_v11()");
        char[] oldPwd = null;
        char[] newPwd = null;

        String exported;
        try {
            X509Certificate x509Certificate = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCert);
            byte[] rawPriKey = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), encryptedKey);
            if (oldPassword != null && newPassword != null && !Arrays.equals(oldPassword, newPassword)) {
                oldPwd = KeyPadCipher.getDecryptedString(oldPassword, cipherType);
                newPwd = KeyPadCipher.getDecryptedString(newPassword, cipherType);
                PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(rawPriKey, oldPwd);
                rawPriKey = INIHandlerKeyPair.getEncryptedPrivateKey(privateKey, newPwd);
            }

            byte[] key = null;
            byte[] iv = null;
            byte[] scdata = null;
            byte[] sc = null;
            INIMessageDigest md = new INIMessageDigest();
            key = new byte[16];
            iv = new byte[16];
            scdata = Converter.charArrayToByteArray(ap);
            sc = md.doDigest(scdata, "SHA1");
            System.arraycopy(md.doDigest(sc, "SHA1"), 0, key, 0, key.length);
            System.arraycopy(sc, 0, iv, 0, iv.length);
            String strData = "";
            strData = strData + "-----BEGIN CERTIFICATE-----\n";
            strData = strData + new String(Base64Util.encode(x509Certificate.getEncoded()));
            strData = strData + "-----END CERTIFICATE-----\n";
            String priKeyStr = new String(Base64Util.encode(rawPriKey));
            scdata = (priKeyStr + "||" + strData).getBytes();
            INICipher cipher = new INICipher();
            byte[] enc = cipher.Symmetric_encrypt(key, iv, "SEED/CBC/PKCS5Padding", scdata);
            String result = new String(Base64Util.encode(enc));
            IniSafeLog.debug("--> [CertUtil.exportCertificate_v11()");
            exported = result;
        } finally {
            if (oldPwd != null) {
                Arrays.fill(oldPwd, '\u0000');
            }

            if (newPwd != null) {
                Arrays.fill(newPwd, '\u0000');
            }

        }

        return exported;
    }

    @Deprecated
    public static String exportCertificate_v12(String[] certPath, String[] priPath, String oldPassword, String newPassword, boolean isNFilterCipher) throws Exception {
        return exportCertificatesV12(certPath, priPath, oldPassword.toCharArray(), newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
    }

    @Deprecated
    public static String exportCertificate_v12(String[] certPath, String[] priPath, String oldPassword, String newPassword, int cipherMode) throws Exception {
        return exportCertificatesV12(certPath, priPath, oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode);
    }

    @Deprecated
    public static String exportCertificate_v12(String[] certPath, String[] priPath, String oldPassword, String newPassword) throws Exception {
        return exportCertificatesV12(certPath, priPath, oldPassword.toCharArray(), newPassword.toCharArray(), 0);
    }

    public static String exportCertificate_v12(String[] certPath, String[] priPath, char[] oldPassword, char[] newPassword) throws Exception {
        return exportCertificatesV12(certPath, priPath, oldPassword, newPassword, 0);
    }

    public static String exportCertificatesV12(String[] userCertList, String[] priKeyList, char[] oldPassword, char[] newPassword, int cipherType) throws Exception {
        IniSafeLog.debug("<-- [CertUtil.exportCertificate_v12()");
        IniSafeLog.debug("- certPath : " + Arrays.toString(userCertList));
        IniSafeLog.debug("- priPath : " + Arrays.toString(priKeyList));
        char[] oldPwd = null;
        char[] newPwd = null;

        String exported;
        try {
            oldPwd = KeyPadCipher.getDecryptedString(oldPassword, cipherType);
            newPwd = KeyPadCipher.getDecryptedString(newPassword, cipherType);
            int certCount = userCertList.length;
            X509Certificate[] userCert = new X509Certificate[certCount];
            PrivateKey[] encryptedKey = new PrivateKey[userCertList.length];

            for(int i = 0; i < certCount; ++i) {
                userCert[i] = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCertList[i]);
                IniSafeLog.debug("- userCert[" + i + "]: " + Hex.dumpHex(userCert[i].getEncoded()));
                encryptedKey[i] = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priKeyList[i], oldPwd, 0);
                IniSafeLog.debug("- encryptedKey[" + i + "] loaded");
            }

            byte[] result = INIHandlerKeyPair.savePKCS12(userCert, encryptedKey, newPwd);
            String resultstring = new String(Base64Util.encode(result));
            IniSafeLog.debug("- result length : " + resultstring.length());
            IniSafeLog.debug("--> [CertUtil.exportCertificate_v12()");
            exported = resultstring;
        } finally {
            if (oldPwd != null) {
                Arrays.fill(oldPwd, '\u0000');
            }

            if (newPwd != null) {
                Arrays.fill(newPwd, '\u0000');
            }

        }

        return exported;
    }

    public static PrivateKey loadPrivateKeyWithPassword(byte[] privateKey, char[] password, int cipherType) throws Exception {
        char[] pin = KeyPadCipher.getDecryptedString(password, cipherType);

        PrivateKey keyobj;
        try {
            keyobj = INIHandlerKeyPair.loadPrivateKey(privateKey, pin);
        } catch (Exception e) {
            throw new INIXSAFEException(e);
        } finally {
            if (pin != null) {
                Arrays.fill(pin, '\u0000');
            }

        }

        return keyobj;
    }

    public static byte[] filePathToByteArray(String fullFileName) throws INICoreException, FileNotFoundException {
        return Converter.filePathToByteArray(fullFileName);
    }

    public static boolean isKROID(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.isKROID(cert);
    }

    public static boolean isSignCert(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.isSignCert(cert);
    }

    public static int getGPKIClass(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.getGPKIClass(cert);
    }

    public static boolean isGPKICert(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.isGPKICert(cert);
    }

    public static String getHashAlgorithm(String certPath) {
        X509Certificate cert = null;
        String hashAlgorithm = "SHA-256";

        try {
            cert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), certPath);
            hashAlgorithm = getHashAlgorithm(cert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashAlgorithm;
    }

    public static String getHashAlgorithm(byte[] cert) {
        X509Certificate x509Cert = null;
        String hashAlgorithm = "SHA-256";

        try {
            x509Cert = com.lordara.core.x509.x509CertificateInfo.loadCertificate(cert);
            hashAlgorithm = getHashAlgorithm(x509Cert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashAlgorithm;
    }

    public static String getHashAlgorithm(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.getHashAlgorithm(cert);
    }

    public static String getSimpleSubjectCN(X509Certificate cert) {
        String strCN = "";
        Name subjectDN = null;

        try {
            subjectDN = (Name)cert.getSubjectDN();
            String cn = subjectDN.get("CN")[0];
            IniSafeLog.info("CN값 : " + cn);
            strCN = trimAfterLastParen(cn);
        } catch (Exception e) {
            IniSafeLog.warn(e.getMessage());
        }

        return strCN;
    }

    public static String getSimpleSubjectCN(String dn) {
        String strCN = "";

        try {
            String cnPart = dn.substring(dn.indexOf("CN=") + "CN=".length());
            int commaIndex = cnPart.indexOf(",");
            strCN = commaIndex == -1 ? cnPart : cnPart.substring(0, commaIndex);
            strCN = trimAfterLastParen(strCN);
        } catch (Exception e) {
            IniSafeLog.warn(e.getMessage());
        }

        return strCN;
    }

    public static String trimAfterLastParen(String str) {
        try {
            int index = str.lastIndexOf(")");
            if (index != -1) {
                str = str.substring(0, index + 1);
            }
        } catch (Exception e) {
        }

        return str;
    }

    public static String getCNfromSubjectDN(X509Certificate cert) {
        String subjectDN = cert.getSubjectDN().toString();
        IniSafeLog.debug("Full DN: " + subjectDN);
        String cnPrefix = "CN=";
        int cnPrefixIndex = subjectDN.indexOf(cnPrefix);
        String commonName;
        int index;
        if (cnPrefixIndex != -1) {
            commonName = getValueFromDN("CN=", subjectDN);
        } else if ((index = subjectDN.indexOf("cn=")) != -1) {
            commonName = getValueFromDN("cn=", subjectDN);
        } else if ((index = subjectDN.indexOf("OU=")) != -1) {
            commonName = getValueFromDN("OU=", subjectDN);
        } else if ((index = subjectDN.indexOf("ou=")) != -1) {
            commonName = getValueFromDN("ou=", subjectDN);
        } else {
            commonName = subjectDN;
        }

        return commonName;
    }

    public static String getOValue(String delim, String dn) {
        String oValue = com.lordara.xsafe.util.CertUtil.getValueFromDN(delim, dn);
        oValue = oValue.toUpperCase();
        return oValue;
    }

    public static String getIssuerCn(String issuerDn) {
        String cnStr = null;
        int index = issuerDn.indexOf("CN=");
        cnStr = issuerDn.substring(index + "CN=".length());
        index = cnStr.indexOf(",");
        if (index != -1) {
            cnStr = cnStr.substring(0, index);
        }
        return cnStr;
    }

    public static String getIssuerO(X509Certificate cert) {
        String oValue = cert.getIssuerDN().toString();
        Name name = null;

        try {
            name = (Name)cert.getIssuerDN();
            oValue = name.get("O")[0];
        } catch (Exception e) {
        }

        return oValue;
    }

    public static String getSerialNumber(X509Certificate cert) {
        String snString = cert.getSerialNumber().toString(16);
        return snString;
    }

    public static String getCertVersion(int ver) {
        return "V" + ver + " (0x0" + (ver - 1) + ")";
    }

    public static String getSerialNumber(BigInteger sn) {
        return sn.toString(10) + " (0x" + Hex.dumpHex(sn.toByteArray(), ' ') + ")";
    }

    public static String getCertSigAlg(X509Certificate cert) {
        return cert.getSigAlgName();
    }

    public static String getThumbPrintAlg() {
        return "SHA1";
    }

    public static String getConvertIssuerLanguageToKorean(String issuer) {
        String cnStr = issuer.toUpperCase(Locale.ENGLISH);
        byte index = -1;
        switch(cnStr.hashCode()) {
            case -754545407:
                if (cnStr.equals("TRADESIGN")) {
                    index = 0;
                }
                break;
            case -561942268:
                if (cnStr.equals("YESSIGN")) {
                    index = 1;
                }
                break;
            case -425705235:
                if (cnStr.equals("SIGNKOREA")) {
                    index = 2;
                }
                break;
            case -110554556:
                if (cnStr.equals("CROSSCERT")) {
                    index = 3;
                }
                break;
            case 77100:
                if (cnStr.equals("NCA")) {
                    index = 4;
                }
                break;
            case 2194439:
                if (cnStr.equals("GPKI")) {
                    index = 5;
                }
                break;
            case 1094513672:
                if (cnStr.equals("SIGNGATE")) {
                    index = 6;
                }
        }

        switch(index) {
            case 0:
                return "한국무역정보통신";
            case 1:
                return "금융결제원";
            case 2:
                return "코스콤";
            case 3:
                return "한국전자인증";
            case 4:
                return "한국정보사회진흥원";
            case 5:
                return "행정전자서명";
            case 6:
                return "한국정보인증";
            default:
                return issuer;
        }
    }

    public static X509Certificate getX509Certificate(byte[] cert) throws CertificateException {
        ByteArrayInputStream is = new ByteArrayInputStream(cert);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate x509Cert = (X509Certificate)cf.generateCertificate(is);
        return x509Cert;
    }

    public static boolean isMatchedFullCertByFilter(X509Certificate x509, String caFilter) {
        IniSafeLog.debug("<-- [isMatchedFullCertByFilter method]");
        if (caFilter != null && !caFilter.trim().equals("")) {
            StringTokenizer st = new StringTokenizer(caFilter, "|");

            do {
                if (!st.hasMoreTokens()) {
                    IniSafeLog.debug("--> [isMatchedFullCertByFilter method]");
                    return false;
                }
            } while(!(new Name(x509.getIssuerDN().toString())).equals(new Name(st.nextToken())));

            return true;
        } else {
            return true;
        }
    }

    public static boolean isPrivateCert(CertInfo certInfo) {
        return "Private Certificate".equals(certInfo.type) || "사설 인증서".equals(certInfo.type);
    }

    public static boolean isInFilterList(String value, String filterList) {
        if (filterList != null && !filterList.isEmpty()) {
            if (value != null && !value.isEmpty()) {
                boolean isEqual = false;
                String[] filters = filterList.split("\\|");
                int length = filters.length;

                for(int i = 0; i < length; ++i) {
                    String oid = filters[i];
                    if (value.equalsIgnoreCase(oid)) {
                        isEqual = true;
                        break;
                    }
                }

                return isEqual;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static String getExternalBasePath() {
        return StorageUtil.getExternalBasePath();
    }

    public static String getInternalBasePath(Context context) {
        return StorageUtil.getInternalBasePath(context);
    }

    public static ArrayList<String> getInternalOtherBasePathList(Context context) {
        return StorageUtil.getInternalOtherBasePathList(context);
    }

    public static boolean canFileRead(String filePath) {
        return StorageUtil.canFileRead(filePath);
    }

    public static String getCertType(X509Certificate cert, String[] oidList, boolean isEnglish) {
        return com.lordara.xsafe.util.CertUtil.getCertType(cert, oidList, isEnglish);
    }

    public static boolean CertValidateCheck(X509Certificate cert) {
        return com.lordara.xsafe.util.CertUtil.CertValidateCheck(cert);
    }

    public static ArrayList<byte[][]> getCertPriListFromNpkiDir(Context context, DocumentFile file) {
        return com.lordara.xsafe.util.CertUtil.getCertPriListFromNpkiDir(context, file);
    }

    public static boolean isReadPermissionGranted(Context context, Uri uri) {
        return com.lordara.xsafe.util.CertUtil.isReadPermissionGranted(context, uri);
    }

    public static boolean isWritePermissionGranted(Context context, Uri uri) {
        return com.lordara.xsafe.util.CertUtil.isWritePermissionGranted(context, uri);
    }
}
