package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

import org.bouncycastle.asn1.ASN1OctetString;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** The key store's certificate look-ups that PublicKeyEntry uses. */
public class TBMKeyStore {
	/** The certificate's issuer and serial number, or null when it is no X.509 certificate. */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			return null;
		}
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
		isn.set((X509Certificate) cert);
		return isn;
	}

	/** The subjectKeyIdentifier extension's key id, or null when the certificate has none. */
	public static byte[] getSubjectKeyIdentifier(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			return null;
		}
		byte[] ext = ((X509Certificate) cert).getExtensionValue("2.5.29.14");
		if (ext == null) {
			return null;
		}
		return ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
	}
}
