package com.lordara.xsafe.cert;

import com.lordara.xsafe.util.mlog.IniSafeLog;
import com.lordara.xsafe.util.x509CertificateInfo;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate policy OIDs: matching a certificate's policy against a "|"-separated list, and the
 * display name of a policy from the OID properties that CertificateManager loaded.
 */
public class AliasOID {

	/**
	 * The certificate's (first) policy OID must be in the list. An empty list matches every
	 * certificate.
	 */
	public boolean isMatchedCertByFilter(X509Certificate cert, String oidFilter) {
		return CertUtil.isInFilterList(x509CertificateInfo.getCertOID(cert), oidFilter);
	}

	/**
	 * The display name given to the policy OID by the "oid[name]" entries, or null.
	 */
	public String getAlias(String oid) {
		String[] policies = CertificateManager.certPolicies;
		if (oid == null || policies == null) {
			return null;
		}
		for (String policy : policies) {
			int i = policy == null ? -1 : policy.indexOf('[');
			if (i > 0 && policy.substring(0, i).equals(oid)) {
				String name = policy.substring(i + 1, policy.length() - 1);
				try {
					// The properties were read as ISO-8859-1; the names are UTF-8.
					return new String(name.getBytes("8859_1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					IniSafeLog.error(e.toString(), e);
					return name;
				}
			}
		}
		return null;
	}
}
