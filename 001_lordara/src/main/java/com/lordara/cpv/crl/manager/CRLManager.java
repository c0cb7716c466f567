package com.lordara.cpv.crl.manager;

import com.lordara.cpv.crl.CRLDPEntry;

import java.math.BigInteger;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * Gives the CRL of a distribution point through the CRL store, whose settings file is set once
 * with setStoreManagerConfigPath.
 */
public class CRLManager {
	private static String storeManagerConfigPath;

	public static void setStoreManagerConfigPath(String path) {
		storeManagerConfigPath = path;
	}

	public static X509CRL getCRL(CRLDPEntry entry) throws CRLManagerException {
		return CRLStoreManager.getInstance(storeManagerConfigPath).loadCRL(entry);
	}

	/**
	 * Tells whether a delta CRL applies to a full CRL: the same issuer, and a base CRL number
	 * (2.5.29.27) not above the full CRL's number (2.5.29.20).
	 */
	public static boolean checkCRLMatch(X509CRL crl, X509CRL deltaCRL) throws CRLManagerException {
		if (crl == null || deltaCRL == null)
			return false;
		if (!crl.getIssuerX500Principal().equals(deltaCRL.getIssuerX500Principal()))
			return false;
		BigInteger baseNumber = getNumber(deltaCRL, "2.5.29.27");
		BigInteger crlNumber = getNumber(crl, "2.5.29.20");
		if (baseNumber == null)
			return false;
		if (crlNumber == null)
			throw new CRLManagerException("The CRL has no CRL number.");
		return baseNumber.compareTo(crlNumber) <= 0;
	}

	private static BigInteger getNumber(X509CRL crl, String oid) throws CRLManagerException {
		byte[] value = crl.getExtensionValue(oid);
		if (value == null)
			return null;
		try {
			return ASN1Integer.getInstance(ASN1OctetString.getInstance(value).getOctets()).getValue();
		} catch (Exception e) {
			throw new CRLManagerException(e);
		}
	}
}
