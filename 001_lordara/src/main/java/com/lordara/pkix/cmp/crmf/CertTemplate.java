package com.lordara.pkix.cmp.crmf;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;

import javax.security.auth.x500.X500Principal;
import java.security.PublicKey;

/**
 * The certificate asked for: the public key and, for a renewal, the subject.
 */
public class CertTemplate
{
	private PublicKey publicKey;
	private String subjectDN;

	public void setPublicKey(PublicKey key)
	{
		publicKey = key;
	}

	/** A DN as a certificate prints it, e.g. "CN=a, OU=b, O=c, C=KR". */
	public void setSubjectDN(String dn)
	{
		subjectDN = dn;
	}

	public org.bouncycastle.asn1.crmf.CertTemplate toASN1()
	{
		CertTemplateBuilder b = new CertTemplateBuilder();
		if (publicKey != null)
			b.setPublicKey(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
		if (subjectDN != null)
			b.setSubject(X500Name.getInstance(new X500Principal(subjectDN).getEncoded()));
		return b.build();
	}
}
