package com.lordara.pkix.cmp;

import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.x509.X509CertImpl;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * One answer of a CertRepMessage: the status and, when granted, the certificate in the clear or
 * encrypted to the requester's key.
 */
public class CertResponse
{
	private final org.bouncycastle.asn1.cmp.CertResponse response;

	CertResponse(org.bouncycastle.asn1.cmp.CertResponse response)
	{
		this.response = response;
	}

	public PKIStatusInfo getStatusInfo()
	{
		return response.getStatus();
	}

	/** The certificate sent in the clear, or null. */
	public X509Certificate getIssuedCert() throws CertificateException, IOException
	{
		CertifiedKeyPair kp = getCertifiedKeyPair();
		return kp == null ? null : kp.getCertificate();
	}

	public CertifiedKeyPair getCertifiedKeyPair()
	{
		return response.getCertifiedKeyPair() == null ? null : new CertifiedKeyPair(response.getCertifiedKeyPair().getCertOrEncCert());
	}

	/** The certificate of a response, in the clear or encrypted. */
	public static class CertifiedKeyPair
	{
		private final CertOrEncCert cert;

		CertifiedKeyPair(CertOrEncCert cert)
		{
			this.cert = cert;
		}

		public X509Certificate getCertificate() throws CertificateException, IOException
		{
			return cert.getCertificate() == null ? null : new X509CertImpl(cert.getCertificate().getEncoded(ASN1Encoding.DER));
		}

		public EncryptedValue getEncryptedCert()
		{
			return cert.getEncryptedCert() == null ? null
					: new EncryptedValue(org.bouncycastle.asn1.crmf.EncryptedValue.getInstance(cert.getEncryptedCert().getValue()));
		}
	}
}
