package com.lordara.core.x509;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AnotherName;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.SubjectAltName;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/** The toolkit's certificate with the NPKI reads: the policy OIDs and the VID. */
public class X509CertImpl extends com.lordara.x509.X509CertImpl {
	/** The otherName of subjectAltName that holds the identity data (KISA IdentifyData). */
	public static final String IDENTIFY_DATA = "1.2.410.200004.10.1.1";

	public X509CertImpl(byte[] cert) throws CertificateException {
		super(cert);
	}

	/** The certificate policy OIDs, dotted and comma-separated, or null when there are none. */
	public String getPolicy() throws ASN1Exception {
		byte[] ext = getExtensionValue("2.5.29.32");
		if (ext == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (ASN1OID oid : new CertificatePolicies(ext).getPolicyIDs()) {
			buf.append(buf.length() > 0 ? "," : "").append(oid.get());
		}
		return buf.length() > 0 ? buf.toString() : null;
	}

	/** The VID (the hashed identity, the OCTET STRING of IdentifyData), or null when there is none. */
	public byte[] getVid() throws ASN1Exception, IOException {
		byte[] ext = getExtensionValue("2.5.29.17");
		if (ext == null) {
			return null;
		}
		for (Enumeration<GeneralName> e = new SubjectAltName(ext).elements(); e.hasMoreElements();) {
			Object n = e.nextElement().getGeneralNameInterface();
			if (n instanceof AnotherName && IDENTIFY_DATA.equals(((AnotherName) n).getOID())) {
				return firstOctetString(ASN1Primitive.fromByteArray(((AnotherName) n).getBytes()));
			}
		}
		return null;
	}

	private static byte[] firstOctetString(ASN1Primitive p) {
		if (p instanceof ASN1OctetString) {
			return ((ASN1OctetString) p).getOctets();
		}
		if (p instanceof ASN1TaggedObject) {
			return firstOctetString(((ASN1TaggedObject) p).getBaseObject().toASN1Primitive());
		}
		if (p instanceof ASN1Sequence) {
			for (ASN1Encodable c : (ASN1Sequence) p) {
				byte[] found = firstOctetString(c.toASN1Primitive());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
