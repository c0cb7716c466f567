/*
 * Collects certificate details and finds certificate and private-key files, both on the plain file
 * system and through document trees granted by the Storage Access Framework. The path-based
 * addCertInfo loads a certificate, looks for a matching key file in the same folder, and passes
 * both to the second addCertInfo. That method derives an ID, display fields and validity, then
 * merges the result into a list the caller owns. Helpers read the certificate policy string and
 * subject to choose a type and a relative storage path. The collect methods walk a document tree
 * three folder levels deep and return the raw bytes of certificate and key files.
 */
package com.lordara.xsafe.util;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.x509.X509CertImpl;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.keystore.KeyStore;
import com.lordara.pki.util.Hex;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.InnerExtensionFilter;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Every member is static and no field changes after class initialisation, so the methods can be
 * called in any order.
 */
public class CertUtil {
    public static final int              STORAGE_EXTERNAL          = 1;
    public static final int              STORAGE_INTERNAL          = 2;
    public static final int              STORAGE_EXTERNAL_INTERNAL = 3; // 내부, 외부모두
    public static final int              STORAGE_ATON_WHITEBOX     = 4;
    public static final int              STORAGE_EXTERNAL_FIRST    = 5; // 외부 우선
    /**
     * Extension filters for File.listFiles; addCertInfo uses KEY_FILTER to list candidate private
     * keys beside a certificate.
     */
    public static final FileFilter       CERT_FILTER;
    public static final FileFilter       KEY_FILTER;

    /**
     * isKROID lowercases these names and looks for each one as a substring of the lowercased
     * subject DN.
     */
    public static final String[]         CA_LIST;

    static {
        // The certificate filter also accepts files whose extension is "0".
        CERT_FILTER = new InnerExtensionFilter(new String[] { "cer", "der", "cert", "0" });
        KEY_FILTER = new InnerExtensionFilter(new String[] { "key", "priv" });

        CA_LIST = new String[] { "CrossCert", "KICA", "KISA", "NCASign", "SignKorea", "TradeSign", "yessign", "INIPASS" };
    }

    /**
     * Loads the certificate at certPath and picks a private key from the same folder. If the
     * certificate cannot be read, the method throws with code "6302". The result is handed to the
     * full addCertInfo, and keyPath stays null when no key matches.
     */
    public static void addCertInfo(int certId, String certPath, ArrayList<CertInfo> certList, String[] oidList, String contentsField,
            boolean isEnglish) throws INIXSAFEException {

        X509Certificate publicCert = null;

        try {
            publicCert = x509CertificateInfo.loadCertificateFromFile(certPath);
        } catch (Exception e) {
            IniSafeLog.error("인증서를 읽는데 실패하였습니다: " + certPath, e);
            throw new INIXSAFEException("인증서를 읽는데 실패하였습니다: " + certPath, e, "6302");
        }

        String pkPath = null;
        File directory = new File(certPath).getParentFile();

        assert directory != null;

        File[] keys = directory.listFiles(KEY_FILTER);
        assert keys != null;

        // getGPKIClass decides how a key is paired: by equal base name for a non-zero class, or by
        // file-name prefix otherwise.
        int gpkiClass = com.lordara.xsafe.cert.CertUtil.getGPKIClass(publicCert);
        if (gpkiClass != 0) {
            if (keys.length > 0) {
                for (File pKey1 : keys) {
                    File pKey=pKey1;
                    String name = pKey1.getName();
                    // Only the text before the last dot is compared, ignoring case, so "abc.cer"
                    // pairs with "ABC.key"; a certificate file name without a dot makes substring
                    // throw.
                    name = name.substring(0, name.lastIndexOf("."));
                    String pubName = new File(certPath).getName();
                    pubName = pubName.substring(0, pubName.lastIndexOf("."));

                    // When several keys match, the last one in the listing wins.
                    if (pKey.exists() && name.equalsIgnoreCase(pubName)) {
                        pkPath = pKey.getAbsolutePath();
                    }
                }
            }
        } else {

            // A key pairs with the certificate when both names start with "sign", or both start
            // with "km". For example, "signCert.der" pairs with "signPri.key". The last match in
            // the listing is kept.
            String certName = new File(certPath).getName().toLowerCase();

            for (File pKey1 : keys) {
                File pKey=pKey1;
                String keyname = pKey1.getName().toLowerCase();
                if ((keyname.startsWith("sign") && certName.startsWith("sign"))
                        || (keyname.startsWith("km") && certName.startsWith("km"))) {
                    pkPath = pKey.getAbsolutePath();
                }
            }

        }

        // A path containing the external base path gives storage type 0, and any other path gives
        // 1.
        boolean externalStorage = certPath.contains(StorageUtil.getExternalBasePath()) == false;

        addCertInfo(certId, directory.getAbsolutePath(), certPath, pkPath, publicCert,
                externalStorage ? 1 : 0, certList, oidList, contentsField, isEnglish);
    }

    /**
     * Builds a CertInfo from an already parsed certificate. An existing entry with the same ID is
     * updated in place; otherwise a new entry is appended. certList is dereferenced when
     * appending, so it must not be null.
     */
    public static void addCertInfo(int certId, String rootPath, String certPath, String keyPath, X509Certificate cert,
            int storageType, ArrayList<CertInfo> certList, String[] oidList, String contentsField, boolean isEnglish)
            throws INIXSAFEException {

        String uniqueId = getCertId(cert);
        String cn = getCNfromSubjectDN(cert);
        String subjectDn = cert.getSubjectDN().toString();
        String issuerDn = cert.getIssuerDN().toString();

        String issuer;
        // With contentsField "CN", ignoring case, the issuer label is the issuer's CN value;
        // otherwise it is the O value.
        if (contentsField != null && contentsField.equalsIgnoreCase("CN")) {
            issuer = getValueFromDN("CN=", issuerDn);
        } else {
            // If O= is missing, the lookup throws and the full issuer DN is shown instead.
            try {
                issuer = getValueFromDN("O=", issuerDn);
            } catch (Exception e) {
                issuer = issuerDn;
            }
        }

        // Both forms come from the same serial; for example, 255 gives "255" and "ff".
        String serialNumberDEC = cert.getSerialNumber().toString();
        String serialNumberHEX = cert.getSerialNumber().toString(16);

        String contentsType = getCertType(cert, oidList, isEnglish);
        // expired is true both for an expired certificate and for one that is not yet valid.
        boolean expired = !CertValidateCheck(cert);
        // Dates are formatted as "yyyy-MM-dd" in the device's default locale.
        java.text.SimpleDateFormat exportFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        String notAfter = exportFormat.format(cert.getNotAfter());
        String notBefore = exportFormat.format(cert.getNotBefore());
        String certPolicyOid = x509CertificateInfo.getCertOID(cert);


        // Entries are keyed by the ID from getCertId, so a renewed certificate with the same
        // issuer and subject replaces the older one instead of being listed twice.
        if (certList != null) {
            // certList에서 certId 값을 기준으로 이전 cert는 최신의 cert로 갱신함.
            for (CertInfo ci : certList) {
                if (uniqueId.equals(ci.certId)) {
                    BigInteger big = cert.getSerialNumber();
                    BigInteger crt_big = new BigInteger(ci.serialNumber);
                    // A stored serial is replaced only by a strictly larger one; for example, a
                    // stored "100" is overwritten by 250 but kept against 90 or 100.
                    if (big.compareTo(crt_big) > 0) {
                        ci.set(certId, uniqueId, cn, issuer, contentsType, expired, notAfter, notBefore, serialNumberDEC,
                                serialNumberHEX, rootPath, certPath, keyPath, certPolicyOid, subjectDn, issuerDn, storageType);
                    }
                    // Returns after any ID match, whether or not the entry was updated, which
                    // keeps the list free of duplicate IDs.
                    return;
                }
            }
        }

        certList.add(new CertInfo(certId, uniqueId, cn, issuer, contentsType, expired, notAfter, notBefore, serialNumberDEC,
                serialNumberHEX, rootPath, certPath, keyPath, certPolicyOid, subjectDn, issuerDn, storageType));
    }

    /**
     * Returns the SHA256 digest of the issuer name, an underscore and the subject name, as a hex
     * string. Two certificates with identical issuer and subject therefore get the same ID even if
     * their serials differ. Digest failure throws with code "4001".
     */
    public static String getCertId(X509Certificate certificate) throws INIXSAFEException {

        String uniqueId;

        // Despite the variable name, the string holds issuer first, then subject.
        String subjectDn = certificate.getIssuerDN().getName() + "_" + certificate.getSubjectDN().getName();

        byte [] data = null;
        try {
            INIMessageDigest digest = new INIMessageDigest();
            data = digest.doDigest(subjectDn, "SHA256");
        } catch (Exception e) {
            throw new INIXSAFEException("인증서 ID 취득에 실패하였습니다.", e, "4001");
        }

        uniqueId = Hex.dumpHex(data);

        return uniqueId;
    }

    /**
     * Maps the certificate's policy OID to a display name from oidList. It falls back to a private
     * or common label in English or Korean.
     */
    public static String getCertType(X509Certificate x509Certificate, String[] oidList, boolean isEnglish) {
        String oidString = x509CertificateInfo.getCertOID(x509Certificate);
        String type;

        // A missing or empty policy OID means a private certificate, and oidList is not consulted.
        if (oidString == null || oidString.length() <= 0) {
            return isEnglish ? "Private Certificate" : "사설 인증서";
        }

        for (String aOidList : oidList) {
            // Each entry must look like "oid[name]"; for example, "1.2.3[Label]" splits into
            // "1.2.3" and "Label". An entry without "[" makes substring throw.
            int i1 = aOidList.indexOf("[");
            String oid = aOidList.substring(0, i1);
            String cn = aOidList.substring(i1 + 1, aOidList.length() - 1);

            try {
                // The name's characters are taken as ISO-8859-1 bytes and decoded again as UTF-8,
                // so a UTF-8 label stored in a Latin-1 string is shown correctly.
                cn = new String(cn.getBytes("8859_1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                IniSafeLog.error(e.toString(), e);
            }

            // The first entry whose OID equals the certificate's policy OID wins.
            if (oid.equals(oidString)) {
                type = cn;
                return type;
            }
        }

        type = isEnglish ? "Common Certificate" : "일반 인증서";
        return type;
    }

    /**
     * Checks the validity window against the current time; it returns false when the certificate
     * is expired or not yet valid.
     */
    public static boolean CertValidateCheck(X509Certificate x509Certificate) {
        boolean ret = true;

        try {
            x509Certificate.checkValidity();

        } catch (CertificateExpiredException e) {

            IniSafeLog.error(e.toString());
            ret = false;

        } catch (CertificateNotYetValidException e) {
            IniSafeLog.error(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the text between key and the next comma. For example, ("O=", "CN=a,O=b,C=c") gives
     * "b". The last attribute runs to the end of the DN. If the key is absent, substring throws.
     */
    public static String getValueFromDN(String key, String DN) {

        int start = DN.indexOf(key);
        // The search for the comma starts at the key, so a comma in an earlier attribute cannot
        // cut the value short.
        int end = DN.indexOf(',', start);
        if (start != -1 && end == -1) {
            end = DN.length();
        }

        return DN.substring(start + key.length(), end);
    }

    public static boolean isKROID(X509Certificate x509Certificate) {
        String policy = "";


        try {

            // The certificate is re-parsed from its encoded bytes so the library class can extract
            // the policy string.
            X509CertImpl x509CertImpl = new X509CertImpl(x509Certificate.getEncoded());
            policy = x509CertImpl.getPolicy();

            if (policy == null) {
                IniSafeLog.debug("private certificate: policy is null");
                return false;
            }
        } catch (Exception e) {
            IniSafeLog.debug("private certificate" + e);
            return false;
        }

        // This is a substring test, so any policy string that contains this text passes.
        if (!policy.contains("1.2.410.2")) {
            IniSafeLog.debug("private certificate: policy oid does not contain \"1.2.410.2\"");
            return false;
        }

        String subject = x509Certificate.getSubjectDN().toString().toLowerCase();

        for (String CA : CA_LIST) {
            if (subject.contains(CA.toLowerCase())) {
                IniSafeLog.debug("public certificate: certificate is issued by public ca");
                return true;
            }
        }

        IniSafeLog.debug("private certificate: certificate is not issued by public ca: " + subject);
        return false;
    }

    /**
     * Reads the X.509 key-usage bits. If bit 0 or 1 is set, the result is true. If neither is set
     * but bit 2 or 3 is, the result is false. In every other case, including an array with five or
     * more entries, a parse failure, or the loop finishing, the result is true.
     */
    public static boolean isSignCert(X509Certificate x509Certificate) {
        try {
            com.lordara.x509.X509CertImpl x509Cert = (com.lordara.x509.X509CertImpl) new X509CertImpl(x509Certificate.getEncoded());
            boolean root[] = x509Cert.getKeyUsage();

            for (int i = 0; i < root.length; i++) {

                if (i < 2) {
                    if (root[i])
                        return true;
                } else
                if (i >= 4)
                    return true;
                else if (root[i])
                    return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Classifies a certificate by substrings of its policy string, checked in the order shown.
     * Both the second and third prefixes give 2. No match, a null policy or a parse failure gives
     * 0.
     */
    public static int getGPKIClass(X509Certificate x509Certificate) {
        String policy = "";

        try {
            X509CertImpl x509CertImpl = new X509CertImpl(x509Certificate.getEncoded());
            policy = x509CertImpl.getPolicy();
            if (policy != null) {
                if (policy.contains("1.2.410.100001.2.1.")) {
                    IniSafeLog.debug("GPKI class 1");
                    return 1;
                }
                if (policy.contains("1.2.410.100001.2.2.")) {
                    IniSafeLog.debug("GPKI class 2");
                    return 2;
                }
                if (policy.contains("1.2.410.100001.5.")) {
                    IniSafeLog.debug("GPKI class 2");
                    return 2;
                }
            }

            IniSafeLog.debug("not GPKI certificate");

        } catch (Exception e) {
            IniSafeLog.debug("not GPKI certificate: Fail to load certificate : " + e);
        }
        return 0;
    }

    public static boolean isGPKICert(X509Certificate x509Certificate) {
        // Parses the certificate again through getGPKIClass; any non-zero class counts.
        int GPKIClass = getGPKIClass(x509Certificate);
        return (GPKIClass != 0);
    }

    /**
     * Derives a digest name from the signature algorithm name by substring tests, checking SHA1
     * first. For example, "SHA256withRSA" gives "SHA-256". Any name with no known digest falls
     * back to "SHA-256".
     */
    public static String getHashAlgorithm(X509Certificate x509Certificate) {
        String signatureAlgorithm = x509Certificate.getSigAlgName();

        String hashAlgorithm = "SHA-256";

        // SHA-1 is returned without a hyphen, unlike the other names.
        if (signatureAlgorithm.contains("SHA1")) {
            hashAlgorithm = "SHA1";
        } else if (signatureAlgorithm.contains("SHA-256") || signatureAlgorithm.contains("SHA256")) {
            hashAlgorithm = "SHA-256";
        } else if (signatureAlgorithm.contains("SHA-384") || signatureAlgorithm.contains("SHA384")) {
            hashAlgorithm = "SHA-384";
        } else if (signatureAlgorithm.contains("SHA-512") || signatureAlgorithm.contains("SHA512")) {
            hashAlgorithm = "SHA-512";
        } else if (signatureAlgorithm.contains("MD5")) {
            hashAlgorithm = "MD5";
        }

        return hashAlgorithm;

    }

    public static String getCNfromSubjectDN(X509Certificate x509Certificate) {
        String fulldnInfo = x509Certificate.getSubjectDN().toString();

        String dn = fulldnInfo;
        IniSafeLog.debug("Full DN: " + dn);

        String cninfo;

        // The lookup tries CN=, cn=, OU= and ou= in that order, and returns the whole DN if none
        // is found. For example, "CN=user01,OU=x,O=y" gives "user01".
        int begin = fulldnInfo.indexOf("CN=");
        if (begin != -1) {
            cninfo = getValueFromDN("CN=", fulldnInfo);
            dn = cninfo;

        } else {
            begin = fulldnInfo.indexOf("cn=");
            if (begin != -1) {
                cninfo = getValueFromDN("cn=", fulldnInfo);
                dn = cninfo;

            } else {
                begin = fulldnInfo.indexOf("OU=");
                if (begin != -1) {
                    cninfo = getValueFromDN("OU=", fulldnInfo);
                    dn = cninfo;

                } else {
                    begin = fulldnInfo.indexOf("ou=");
                    if (begin != -1) {
                        cninfo = getValueFromDN("ou=", fulldnInfo);
                        dn = cninfo;
                    }

                }
            }
        }

        // When no CN or OU is found, dn still holds the full subject string.
        return dn;
    }

    public static String getCertStoragePath(X509Certificate x509Certificate) {
        // The checks run in order KR, then GPKI, then private. For example, a GPKI class 2
        // certificate maps to "GPKI/Certificate/class2" with no subject part.
        if (isKROID(x509Certificate)) {
            // A KR certificate is filed under its issuer's O value. For example, issuer
            // "CN=x,O=Foo,C=KR" with subject name "CN=u" gives "NPKI/Foo/USER/CN=u".
            String IssuerO = getValueFromDN("O=", x509Certificate.getIssuerDN().getName());
            String certStorage = "NPKI/" + IssuerO + "/USER/" + x509Certificate.getSubjectDN().getName();
            return certStorage;
        }

        if (isGPKICert(x509Certificate)) {
            int gpkiClass = getGPKIClass(x509Certificate);
            String certStorage = "GPKI/Certificate/class" + gpkiClass;
            return certStorage;
        }

        String certStorage = "PPKI/Lordara/LORDARA CA/USER/" + x509Certificate.getSubjectDN().getName();

        return certStorage;
    }

    /**
     * Encrypts with the KeyStore only for a legacy key stored on an internal path. Any other key
     * is returned as a fresh copy, so the caller can clear its own array without touching the
     * result.
     */
    public static byte[] getEncryptedPrivateKey(Context context, String keyPath, byte[] prikey, boolean legacy) throws Exception {
        if (StorageUtil.isInternalPath(context, keyPath) && legacy) {
            return KeyStore.encrypt(context, prikey);
        } else {
            return prikey.clone();
        }
    }

    /**
     * Decrypts only data that KeyStore reports as encrypted. Other data is returned as a copy, so
     * the result never shares an array with priSS.
     */
    public static byte[] getDecryptedPrivateKey(Context context, byte[] priSS) throws Exception {
        if (KeyStore.isEncrypted(priSS)) {
            return KeyStore.decrypt(context, priSS);
        } else {
            return priSS.clone();
        }
    }

    /**
     * Reads a whole file into memory. A null path gives NullPointerException and a missing file
     * gives FileNotFoundException. Any other I/O error is wrapped in INICoreException.
     */
    public static byte[] filePathToByteArray(String fileName) throws INICoreException, FileNotFoundException {
        byte byteArray[];
        FileInputStream fileIn = null;
        DataInputStream in = null;
        try {
            if (fileName != null && new File(fileName).exists()) {
                fileIn = new FileInputStream(fileName);
                in = new DataInputStream(fileIn);
                // The buffer size comes from available() on a freshly opened file stream, and
                // readFully then fills exactly that many bytes.
                byteArray = new byte[in.available()];
                in.readFully(byteArray);
            } else {
                if (fileName == null) {
                    throw new NullPointerException("파일 경로가 null 입니다.");
                } else {
                    throw new FileNotFoundException(fileName);
                }
            }

        } catch (FileNotFoundException fe) {
            throw new FileNotFoundException(fe.getMessage());
        } catch (NullPointerException ne) {
            throw new NullPointerException(ne.getMessage());
        } catch (IOException err) {
            throw new INICoreException("IOException : " + err);
        } finally {
            // Both streams are closed in finally, and errors while closing are ignored so they
            // cannot replace the result or the original exception.
            try {
                if (fileIn != null) fileIn.close();
                if (in != null) in.close();
            } catch (IOException e) {

            }
        }
        return byteArray;
    }

    /**
     * Joins char arrays in argument order. For example, {'a','b'}, {'c'} and {'d','e'} give
     * "abcde". With no extra arrays, the result is a copy of first.
     */
    public static char[] concat(char first[], char[]... rest) {
        int totalLength = first.length;
        for (char[] array : rest) {
            totalLength += array.length;
        }
        char[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (char[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Expects root's children to be issuer folders, each holding a USER folder, which in turn
     * holds one folder per certificate.
     */
    public static ArrayList<byte[][]> getCertPriListFromNpkiDir(Context context, DocumentFile root) {
        return collectFromIssuerDirs(context, root.listFiles());
    }


    public static ArrayList<byte[][]> collectFromIssuerDirs(Context context, DocumentFile[] folders) {
        ArrayList<byte[][]> list = new ArrayList<>();
        // Non-folder entries at this level are skipped.
        for (DocumentFile folder : folders) { //looking for folder named yessign, signkorea
            if (folder.isDirectory()) {
                list.addAll(collectFromUserDirs(context, folder.listFiles()));
            }
        }
        return list;
    }


    public static ArrayList<byte[][]> collectFromUserDirs(Context context, DocumentFile[] folders) {
        ArrayList<byte[][]> list = new ArrayList<>();
        for (DocumentFile folder : folders) {
            // The test looks at the whole uppercased URI string, so "USER" in any earlier path
            // segment also matches.
            if (folder.isDirectory() && folder.getUri().toString().toUpperCase().contains("USER")) {
                list.addAll(collectCertKeyPairs(context, folder.listFiles()));
            }
        }
        return list;
    }


    public static ArrayList<byte[][]> collectCertKeyPairs(Context context, DocumentFile[] folders) {
        ArrayList<byte[][]> list = new ArrayList<>();
        for (DocumentFile folder : folders) {
            byte[][] fileBytes;
            // only folders holding both a sign certificate and its private key
            if (folder.isDirectory() && (fileBytes = readCertKeyFiles(context,folder.listFiles()))[0]!=null && fileBytes[1]!=null ) {

                    list.add(readCertKeyFiles(context,folder.listFiles()));
            }
        }
        return list;
    }

    public static byte[][] readCertKeyFiles(Context context, DocumentFile[] documentFiles) {
        // Fixed slot layout: 0 is signCert.der, 1 is signPri.key, 2 is kmCert.der and 3 is
        // kmPri.key. Slots with no matching file stay null. Matching is a case-insensitive
        // substring test on the URI, and a later match overwrites an earlier one.
        byte fileBytes[][] = new byte[4][];
        for (DocumentFile file : documentFiles) {
            if (file.getUri().toString().toLowerCase().contains("signcert.der")) {
                fileBytes[0] = readFileBytes(context, file);
            } else if (file.getUri().toString().toLowerCase().contains("signpri.key")) {
                fileBytes[1] = readFileBytes(context, file);
            } else if (file.getUri().toString().toLowerCase().contains("kmcert.der")) {
                fileBytes[2] = readFileBytes(context, file);
            } else if (file.getUri().toString().toLowerCase().contains("kmpri.key")) {
                fileBytes[3] = readFileBytes(context, file);
            }
        }
        return fileBytes;
    }

    /**
     * Reads the document's content through the ContentResolver in 1024-byte chunks. Any I/O
     * failure returns null instead of throwing, and try-with-resources closes the stream in every
     * case.
     */
    public static byte[] readFileBytes(Context context, DocumentFile file) {
        byte[] fileBytes = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(file.getUri())) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            fileBytes = byteBuffer.toByteArray();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

    /**
     * Before KitKat, read access is always assumed. From KitKat on, access is granted when a
     * persisted permission with read access covers a URI that is a string prefix of uri.
     */
    public static boolean isReadPermissionGranted(Context context, Uri uri) {
        boolean isReadPermissionGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            isReadPermissionGranted = true;
        } else {
            List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission uriPermission : list) {
                if (uri.toString().startsWith(uriPermission.getUri().toString())) {
                    if (uriPermission.isReadPermission()) {
                        isReadPermissionGranted = true;
                        break;
                    }
                }
            }
        }
        return isReadPermissionGranted;
    }

    /**
     * Same prefix matching as the read check, but it needs a persisted permission with write
     * access.
     */
    public static boolean isWritePermissionGranted(Context context, Uri uri) {
        boolean isReadPermissionGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            isReadPermissionGranted = true;
        } else {
            List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission uriPermission : list) {
                if (uri.toString().startsWith(uriPermission.getUri().toString())) {
                    if (uriPermission.isWritePermission()) {
                        isReadPermissionGranted = true;
                        break;
                    }
                }
            }
        }
        return isReadPermissionGranted;
    }

    /**
     * Returns the existing child folder whose name matches ignoring case, or creates one with the
     * exact name given.
     */
    public static DocumentFile getCreatedDirectory(DocumentFile rootFolder, String newFolder) {
        if (hasDirectory(rootFolder, newFolder)) {
            return getDirectory(rootFolder, newFolder);
        } else {
            return rootFolder.createDirectory(newFolder);
        }
    }

    /**
     * Returns the existing file whose name matches ignoring case, or creates one with MIME type
     * application/octet-stream.
     */
    public static DocumentFile getCreatedFile(DocumentFile rootFolder, String newFile) {
        if (hasFile(rootFolder, newFile)) {
            return getFile(rootFolder, newFile);
        } else {
            return rootFolder.createFile("application/octet-stream", newFile);
        }
    }

    /**
     * Names are compared ignoring case, and a child must also be a folder to match. A child with
     * no name makes requireNonNull throw.
     */
    public static boolean hasDirectory(DocumentFile rootFolder, String targetFolder) {

        for (DocumentFile folder : rootFolder.listFiles()) {
            if (Objects.requireNonNull(folder.getName()).equalsIgnoreCase(targetFolder)
                    && folder.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same name match as hasDirectory, but the child must be a plain file.
     */
    public static boolean hasFile(DocumentFile rootFolder, String targetFile) {

        for (DocumentFile file : rootFolder.listFiles()) {
            if (Objects.requireNonNull(file.getName()).equalsIgnoreCase(targetFile)
                    && file.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first folder found with that name in any case, or null when there is none.
     */
    public static DocumentFile getDirectory(DocumentFile rootFolder, String targetFolder) {

        for (DocumentFile folder : rootFolder.listFiles()) {
            if (Objects.requireNonNull(folder.getName()).equalsIgnoreCase(targetFolder)
                    && folder.isDirectory()) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Returns the first plain file found with that name in any case, or null when there is none.
     */
    public static DocumentFile getFile(DocumentFile rootFolder, String targetFile) {
        for (DocumentFile file : rootFolder.listFiles()) {
            if (Objects.requireNonNull(file.getName()).equalsIgnoreCase(targetFile)
                    && file.isFile()) {
                return file;
            }
        }
        return null;
    }

}
