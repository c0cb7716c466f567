package com.lordara.xsafe.cert;

import com.lordara.asn1.useful.Name;

import java.security.cert.X509Certificate;

/**
 * Matches a certificate's issuer against a "|"-separated list of CAs. An empty list matches
 * every certificate.
 */
public class AliasCA {

	/**
	 * Each entry is a CA name: the issuer's O (e.g. "yessign", ignoring case) or its Korean name
	 * (e.g. "금융결제원").
	 */
	public boolean isMatchedCertByFilter(X509Certificate cert, String caFilter) {
		if (caFilter == null || caFilter.trim().length() == 0) {
			return true;
		}
		String[] o = new Name(cert.getIssuerX500Principal().getName()).get("O");
		String issuerO = o != null && o.length > 0 ? o[0] : "";
		String koreanName = CertUtil.getConvertIssuerLanguageToKorean(issuerO);
		for (String ca : caFilter.split("\\|")) {
			if (ca.trim().equalsIgnoreCase(issuerO) || ca.trim().equals(koreanName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each entry is a whole issuer DN.
	 */
	public boolean isMatchedFullCertByFilter(X509Certificate cert, String caFilter) {
		return CertUtil.isMatchedFullCertByFilter(cert, caFilter);
	}
}
