// Stand-in for the outside ASN.1 toolkit's OIDDictionary: a name <-> OID table.
package com.lordara.asn1;

import java.util.HashMap;
import java.util.Map;

/**
 * Names for the attribute, content and CMP info types the toolkit hands out by name. Policy
 * OIDs are deliberately absent: callers read a policy's getName() as its dotted OID.
 */
public class OIDDictionary
{
    private static final Map<String, String> byName = new HashMap<String, String>();
    private static final Map<String, String> byOID = new HashMap<String, String>();

    static {
        String[][] table = {
            // PKCS#7 content types
            {"data", "1.2.840.113549.1.7.1"},
            {"signedData", "1.2.840.113549.1.7.2"},
            {"envelopedData", "1.2.840.113549.1.7.3"},
            {"signedAndEnvelopedData", "1.2.840.113549.1.7.4"},
            {"digestedData", "1.2.840.113549.1.7.5"},
            {"encryptedData", "1.2.840.113549.1.7.6"},
            // PKCS#9 attributes
            {"emailAddress", "1.2.840.113549.1.9.1"},
            {"unstructuredName", "1.2.840.113549.1.9.2"},
            {"contentType", "1.2.840.113549.1.9.3"},
            {"messageDigest", "1.2.840.113549.1.9.4"},
            {"signingTime", "1.2.840.113549.1.9.5"},
            {"counterSignature", "1.2.840.113549.1.9.6"},
            {"challengePassword", "1.2.840.113549.1.9.7"},
            {"extensionRequest", "1.2.840.113549.1.9.14"},
            {"friendlyName", "1.2.840.113549.1.9.20"},
            {"localKeyId", "1.2.840.113549.1.9.21"},
            // PKCS#12 bag types
            {"keyBag", "1.2.840.113549.1.12.10.1.1"},
            {"pkcs8ShroudedKeyBag", "1.2.840.113549.1.12.10.1.2"},
            {"certBag", "1.2.840.113549.1.12.10.1.3"},
            {"crlBag", "1.2.840.113549.1.12.10.1.4"},
            {"x509Certificate", "1.2.840.113549.1.9.22.1"},
            {"x509CRL", "1.2.840.113549.1.9.23.1"},
            // CMP info types (RFC 4210)
            {"caProtEncCert", "1.3.6.1.5.5.7.4.1"},
            {"signKeyPairTypes", "1.3.6.1.5.5.7.4.2"},
            {"encKeyPairTypes", "1.3.6.1.5.5.7.4.3"},
            {"preferredSymmAlg", "1.3.6.1.5.5.7.4.4"},
            {"caKeyUpdateInfo", "1.3.6.1.5.5.7.4.5"},
            {"currentCRL", "1.3.6.1.5.5.7.4.6"},
            {"implicitConfirm", "1.3.6.1.5.5.7.4.13"},
            {"confirmWaitTime", "1.3.6.1.5.5.7.4.14"},
            // CRMF controls and registration info
            {"regToken", "1.3.6.1.5.5.7.5.1.1"},
            {"authenticator", "1.3.6.1.5.5.7.5.1.2"},
            {"pkiPublicationInfo", "1.3.6.1.5.5.7.5.1.3"},
            {"pkiArchiveOptions", "1.3.6.1.5.5.7.5.1.4"},
            {"oldCertID", "1.3.6.1.5.5.7.5.1.5"},
            {"protocolEncrKey", "1.3.6.1.5.5.7.5.1.6"},
            {"utf8Pairs", "1.3.6.1.5.5.7.5.2.1"},
            {"certReq", "1.3.6.1.5.5.7.5.2.2"},
            // access methods
            {"ocsp", "1.3.6.1.5.5.7.48.1"},
            {"caIssuers", "1.3.6.1.5.5.7.48.2"},
        };
        for (int i = 0; i < table.length; i++) {
            byName.put(table[i][0].toLowerCase(), table[i][1]);
            byOID.put(table[i][1], table[i][0]);
        }
    }

    /** The OID for a name (case-insensitive), or null when the name is unknown. */
    public static String getOIDbyName(String name)
    {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    /** The name of an OID, or null when it has none. */
    public static String getNamebyOID(String oid)
    {
        return oid == null ? null : byOID.get(oid);
    }
}
