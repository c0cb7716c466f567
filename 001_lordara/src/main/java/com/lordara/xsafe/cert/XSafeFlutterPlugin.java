/*
 * Exposes certificate issuance, storage and signing to a Flutter caller by delegating each call to
 * CertificateManager, INIPluginCertHandler or XSafeSign and returning strings, mostly Base64 or
 * JSON text. Stored certificates are addressed by certId: each per-certificate method builds a
 * fresh CertificateManager from the shared context, finds the entry with getCertInfoFromId, then
 * uses its index or its certificate and key file paths. Issuance returns the certificate and
 * encrypted private key as Base64 in JSON, which saveCert takes back to store them.
 */
package com.lordara.xsafe.cert;

import android.content.Context;
import android.util.Base64;

import com.lordara.x509.X509CertImpl;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.iniplugin.CMPResult;
import com.lordara.xsafe.iniplugin.INIPluginCertHandler;
import com.lordara.xsafe.iniplugin.PKCS10Result;
import com.lordara.xsafe.util.MTransKeyXSafeRandomKey;
import com.lordara.xsafe.util.NFilterXSafePublicKey;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XSafeFlutterPlugin {

    public final Context context;

    public XSafeFlutterPlugin(Context context) {
        this.context = context;
    }

    public String getVersion() {
        return INISAFEXSAFE.getVersion();
    }

    /**
     * Issues a certificate over CMP at ip:port with the reference number and authorization code,
     * returning JSON whose cert is the issued certificate's encoded bytes and whose priv is the
     * encrypted private key, both Base64. Nothing is stored here; pass both values to saveCert.
     */
    public String issueCertWithCmp(int caType, String ip, int port, String refNum, String authCode, char[] password, int cipherMode) throws Exception {

        JSONObject json = new JSONObject();

        // Throws "Invalid CA Type" before any network call if caType is outside 0 to 3.
        int type = mapCaType(caType);
        INIPluginCertHandler handler = new INIPluginCertHandler();
        CMPResult result = handler.IssueCertificate(ip, port, refNum, authCode, password, type, cipherMode);
        // Base64.DEFAULT wraps output with newlines, so the reader must accept line breaks, as
        // saveCert's Base64.decode does.
        if ( result.isSuccess() ) {
            byte[] cert = result.getX509UserCert().getEncoded();
            byte[] priv = result.getEncPrivateKey();
            json.put("cert", Base64.encodeToString(cert, Base64.DEFAULT));
            json.put("priv", Base64.encodeToString(priv, Base64.DEFAULT));

            return json.toString();
        }
        else {
            // The handler's error message becomes the exception text.
            throw new Exception(result.getErrorMsg());
        }
    }

    /**
     * Renews the stored certificate over CMP, giving the handler its existing certificate and key
     * paths in place of the reference number and authorization code, which go in as null; returns
     * the same cert/priv JSON as issueCertWithCmp.
     */
    public String updateCertWithCmp(int caType, String ip, int port, String certId, char[] password, int cipherMode) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        JSONObject json = new JSONObject();

        int type = mapCaType(caType);
        INIPluginCertHandler handler = new INIPluginCertHandler();
        CMPResult result = handler.UpdateCertificate(ip, port, null, null, certInfo.certPath, certInfo.priPath, password, type, cipherMode);
        if ( result.isSuccess() ) {
            byte[] cert = result.getX509UserCert().getEncoded();
            byte[] priv = result.getEncPrivateKey();

            json.put("cert", Base64.encodeToString(cert, Base64.DEFAULT));
            json.put("priv", Base64.encodeToString(priv, Base64.DEFAULT));

            return json.toString();
        }
        else {
            throw new Exception(result.getErrorMsg());
        }
    }

    /**
     * Asks the handler for a PKCS#10 request for subject with a keySize-bit key, returning JSON
     * with the request as pkcs10 and the encrypted private key as Base64 priv; no CA is contacted
     * here.
     */
    public String issueCertWithPkcs10(String subject, char[] password, int keySize, int keypadCipherMode) throws Exception {

        JSONObject json = new JSONObject();

        INIPluginCertHandler handler = new INIPluginCertHandler();
        PKCS10Result result = handler.makePKCS10RequestMessage(subject, null, password, keySize, keypadCipherMode);
        if (result.isSuccess() ) {
            json.put("pkcs10", result.getMessage());
            json.put("priv", Base64.encodeToString(result.getEncPrivateKey(), Base64.DEFAULT));

            return json.toString();
        }
        else {
            throw new Exception(result.getErrorMsg());
        }
    }

    /**
     * Decodes the Base64 pair produced by the issue and update methods and stores it; the
     * certificate bytes are parsed into X509CertImpl first, so malformed input throws before
     * saveCertificate runs.
     */
    public void saveCert(String cert, String priv) throws Exception {
        CertificateManager manager = new CertificateManager(context);

        byte[] decodedCert = Base64.decode(cert, Base64.DEFAULT);
        byte[] decodedPriv = Base64.decode(priv, Base64.DEFAULT);

        manager.saveCertificate(new X509CertImpl(decodedCert), decodedPriv);
    }

    /**
     * Lists stored certificates as a JSON array, narrowing by each non-null argument in the order
     * issuer, issuerDn, valid, oid, serialNumber, subjectDn; all null returns every stored
     * certificate.
     */
    public String getCertInfoList(
            List<String> issuer,
            List<String> issuerDn,
            Boolean valid,
            List<String> oid,
            List<String> serialNumber,
            List<String> subjectDn
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);

        ArrayList<CertInfo> list = manager.getCertList();

        if ( issuer != null ) {
            // The copy lets the loop read the old entries while matches are added back into the
            // cleared list.
            ArrayList<CertInfo> listBefore = new ArrayList<CertInfo>(list);
            list.clear();

            for (CertInfo item : listBefore) {
                for (String pattern : issuer) {
                    // This is a case-insensitive substring test on issuerDn. A certificate
                    // matching two patterns is added once.
                    if ( item.issuerDn.toLowerCase().contains(pattern.toLowerCase()) ) {
                        list.add(item);
                        break;
                    }
                }
            }
        }

        if ( issuerDn != null ) {
            // List filters reach the manager as one bar-joined string, so ["A", "B"] becomes
            // "A|B".
            list = manager.getCertListIssuerDnFilter(list, String.join("|", issuerDn));
        }

        if ( valid != null ) {
            // Any non-null valid, true or false, applies the same expiry filter; its value is
            // never read.
            list = manager.getCertListExpiredFilter(list);
        }

        if ( oid != null ) {
            list = manager.getCertListOidFilter(list, String.join("|", oid));
        }

        if ( serialNumber != null ) {
            list = manager.getCertListSerialNumberFilter(list, String.join("|", serialNumber));
        }

        if ( subjectDn != null ) {
            list = manager.getCertListSubjectDnFilter(list, String.join("|", subjectDn));
        }

        JSONArray array = new JSONArray();

        // issueDate in the output carries the entry's beforeDate.
        for (CertInfo item : list) {
            JSONObject itemJSON = new JSONObject();
            itemJSON.put("certId", item.certId);
            itemJSON.put("subjectDn", item.subjectDn);
            itemJSON.put("issuerDn", item.issuerDn);
            itemJSON.put("issueDate", item.beforeDate);
            itemJSON.put("expireDate", item.expireDate);
            itemJSON.put("expired", item.expired);
            itemJSON.put("serialNumber", item.serialNumber);
            itemJSON.put("oid", item.oid);
            array.put(itemJSON);
        }

        return array.toString();
    }

    /**
     * Returns the stored certificate's encoded bytes as Base64, fetched by the index
     * getCertInfoFromId found.
     */
    public String getCert(String certId) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        byte[] cert = manager.viewCertificateInfo(certInfo.index).getEncoded();
        return Base64.encodeToString(cert, Base64.DEFAULT);
    }

    public String getCertHashAlgo(String certId) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        X509Certificate x509Certificate = manager.viewCertificateInfo(certInfo.index);
        return CertUtil.getHashAlgorithm(x509Certificate);
    }

    /**
     * For standard keys PublicKey.getEncoded gives the X.509 SubjectPublicKeyInfo encoding,
     * returned here as Base64.
     */
    public String getPublicKey(String certId) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        X509Certificate x509Certificate = manager.viewCertificateInfo(certInfo.index);
        PublicKey publicKey = x509Certificate.getPublicKey();
        return Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
    }

    /**
     * The manager's VID random bytes become a String with the platform default charset; password
     * and keypadMode are passed through unchanged.
     */
    public String getVidRandom(
            String certId,
            char[] password,
            int keypadMode
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        return new String(manager.getVIDRandom(certInfo.index, password, true, keypadMode));
    }

    public boolean checkPassword(
            String certId,
            char[] password,
            int keypadMode
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        return manager.checkPassword(certInfo.index, password, keypadMode);
    }

    public void changePassword(
            String certId,
            char[] oldPassword,
            char[] newPassword,
            int keypadMode
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        manager.changePassword(certInfo.index, oldPassword, newPassword, keypadMode);
    }

    /**
     * The index comes from a list read just before the call, so it matches the store at that
     * moment.
     */
    public void deleteCert(String certId) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        manager.deleteUserCert(certInfo.index);
    }

    /**
     * Signs the fixed bytes of "login" with the certificate and key files, using authSign only
     * when isAuth is true; null counts as false. The signature bytes are returned as a String.
     */
    public String login(
            String certId,
            char[] password,
            String message,
            int keypadMode,
            Boolean isAuth
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        byte[] data = "login".getBytes();

        byte[] signData;

        if ( isAuth != null && isAuth ) {
            signData = XSafeSign.authSign(certInfo.certPath, certInfo.priPath, password, data, message, true, keypadMode);
        }
        else {
            signData = XSafeSign.sign(certInfo.certPath, certInfo.priPath, password, data, message, true, keypadMode);
        }

        return new String(signData);
    }

    /**
     * Signs each entry of _contentList, a JSON array of Base64 strings, and returns a JSON array
     * with one result per entry in the same order. signAlg 0 means RSA15 and 1 means PSS; signType
     * picks the XSafeSign call.
     */
    public String sign(
            String certId,
            char[] password,
            String _contentList,
            int signType,
            int keypadMode,
            int signAlg,
            String message,
            Boolean isAuth,
            Boolean withContent
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        String alg;

        switch ( signAlg ) {
            case 0:
                alg = "RSA15";
                break;
            case 1:
                alg = "PSS";
                break;
            default:
                throw new Exception("지원하지 않은 서명 알고리즘: " + signAlg);
        }

        JSONArray resultList = new JSONArray();
        JSONArray contentList = new JSONArray(_contentList);
        byte[] contentData;
        byte[] resultData;

        String content;

        // An exception on any entry propagates, so the caller gets no partial result list.
        for (int i = 0; i < contentList.length(); i++) {
            resultData = null;
            content = contentList.getString(i);
            contentData = null;

            if ( content != null ) {
                contentData = Base64.decode(content, Base64.DEFAULT);
            }

            // Type 0 signs by stored index with pkcs1_sign and passes alg as an argument rather
            // than through setSignatureAlg.
            if ( signType == 0 ) {
                resultData = XSafeSign.pkcs1_sign(certInfo.index, contentData, password, alg, true, keypadMode);

                resultList.put(new String(resultData));
            }
            else if ( signType == 2 ) {
                // The algorithm is set statically just for this call and reset to "" afterwards.
                // If signing throws, the reset still happens.
                XSafeSign.setSignatureAlg(alg);
                try {
                    resultData = XSafeSign.signAndRemoveHashData(certInfo.certPath, certInfo.priPath, password, contentData, message, true, keypadMode);

                    resultList.put(new String(resultData));
                } finally {
                    XSafeSign.setSignatureAlg("");
                }
            }
            else if ( signType == 1 ) {
                // Type 1 sets alg for the call and resets it to "" after; withContent true uses
                // authSign or sign by isAuth, otherwise signAndRemovePlainData. Any other signType
                // adds nothing for that entry.
                if ( withContent != null && withContent ) {
                    if ( isAuth != null && isAuth ) {
                        XSafeSign.setSignatureAlg(alg);
                        resultData = XSafeSign.authSign(certInfo.certPath, certInfo.priPath, password, contentData, message, true, keypadMode);
                        XSafeSign.setSignatureAlg("");

                        resultList.put(new String(resultData));
                    }
                    else {
                        XSafeSign.setSignatureAlg(alg);
                        resultData = XSafeSign.sign(certInfo.certPath, certInfo.priPath, password, contentData, message, true, keypadMode);
                        XSafeSign.setSignatureAlg("");

                        resultList.put(new String(resultData));
                    }
                }
                else {
                    XSafeSign.setSignatureAlg(alg);
                    resultData = XSafeSign.signAndRemovePlainData(
                            certInfo.certPath, certInfo.priPath, password, contentData, message, true, keypadMode);

                    XSafeSign.setSignatureAlg("");
                    resultList.put(new String(resultData));
                }
            }
        }

        return resultList.toString();
    }

    public String exportCert(
            String certId,
            char[] password,
            int keypadMode
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        CertInfo certInfo = getCertInfoFromId(manager, certId);
        assert certInfo != null;

        return manager.exportCertificate_v12(certInfo.index, password, keypadMode);
    }

    /**
     * No existing entry is looked up; data, password and keypadMode go straight to
     * importCertificate_v12.
     */
    public void importCert(
            String data,
            char[] password,
            int keypadMode
    ) throws Exception {
        CertificateManager manager = new CertificateManager(context);
        manager.importCertificate_v12(data, password, keypadMode);
    }

    /**
     * Scans a freshly loaded list for an exact, case-sensitive certId and returns the first match,
     * or null when none matches.
     */
    public CertInfo getCertInfoFromId(CertificateManager manager, String certId) {
        ArrayList<CertInfo> list = manager.getCertList();

        for (CertInfo certInfo : list) {
            if (certInfo.certId.equals(certId)) {
                return certInfo;
            }
        }

        return null;
    }

    /**
     * Hands value to NFilterXSafePublicKey for MODE_NFILTER or to MTransKeyXSafeRandomKey for
     * MODE_MTRANSKEY; any other mode does nothing.
     */
    public void setKeypadInitValue(int keypadMode, String value) {
        switch ( keypadMode ) {
            case KeyPadCipher.MODE_NFILTER:
                NFilterXSafePublicKey.setPublicKey(value);
                break;
            case KeyPadCipher.MODE_MTRANSKEY:
                MTransKeyXSafeRandomKey.setSecureRandomKey(value);
                break;
        }
    }

    // Maps the caller's CA type to the CA code used by INIPluginCertHandler
    public final int mapCaType(int caType) throws Exception {
        int type = 0;
        // Fixed table: 0 gives 2, 1 gives 5, 2 gives 3, 3 gives 1, so caType 1 yields code 5;
        // anything else throws.
        switch ( caType ) {
            case 0:
                type = 2;
                break;
            case 1:
                type = 5;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 1;
                break;
            default:
                throw new Exception("Invalid CA Type");
        }
        return type;
    }
}
