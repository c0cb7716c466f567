/*
 * Wraps a BouncyCastle PKCS12SafeBag for reading. getBagValue turns BouncyCastle value types into
 * JCA or package types, and getBagAttr turns the bag attributes into package Attribute objects.
 * The bag field is public, and SafeContents takes its ASN.1 structure from it when encoding.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * One PKCS#12 SafeBag: its value and its attributes (localKeyId first).
 */
public class SafeBag {
	public PKCS12SafeBag bag;

	public SafeBag(PKCS12SafeBag bag) {
		this.bag = bag;
	}

	/** the bag type OID */
	public String getBagId() {
		return bag.getType().getId();
	}

	/**
	 * An X509Certificate, a PrivateKeyInfo, an EncryptedPrivateKeyInfo or an X509CRLImpl;
	 * other bags give BouncyCastle's value.
	 */
	public Object getBagValue() throws Exception {
		Object value = bag.getBagValue();
		if (value instanceof X509CertificateHolder) {
			// The default X.509 CertificateFactory parses the holder's DER again.
			return CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(((X509CertificateHolder)value).getEncoded()));
		} else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
			// The key stays encrypted; the caller decrypts it.
			return new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo)value).getEncoded());
		} else if (value instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
			return new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo)value).getEncoded());
		} else if (value instanceof X509CRLHolder) {
			// CRLs come from the provider registered under LordaraProvider.NAME, which must be
			// installed.
			return CertificateFactory.getInstance("X.509", LordaraProvider.NAME).generateCRL(
					new ByteArrayInputStream(((X509CRLHolder)value).getEncoded()));
		}
		return value;
	}

	/** the bag attributes with localKeyId first, or null when there are none */
	public Attributes getBagAttr() throws ASN1Exception {
		org.bouncycastle.asn1.pkcs.Attribute[] attrs = bag.getAttributes();
		// A missing set and an empty set both give null, so callers only need to test for null.
		if (attrs == null || attrs.length == 0) {
			return null;
		}
		Attributes result = new Attributes();
		try {
			for (int i = 0; i < attrs.length; i++) {
				Attribute a = new Attribute();
				// Each attribute is parsed again from its DER by the package decoder.
				a.decode(new DERDecoder(attrs[i].getEncoded()));
				if (attrs[i].getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
					// Moved to the front: [friendlyName, localKeyId] becomes [localKeyId,
					// friendlyName]; with two localKeyIds the later one ends up first.
					result.insertElementAt(a, 0);
				} else {
					result.addElement(a);
				}
			}
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
		return result;
	}
}
