// Stand-in for the "Lordara" provider's X.509 CertificateFactory: the JDK parses, the toolkit's X509CertImpl and X509CRLImpl come back.
package com.lordara.provider.crypto;

import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;

/** DER or PEM, as the JDK's factory reads them. */
public class X509CertificateFactory extends CertificateFactorySpi {
	private static CertificateFactory jdk() throws CertificateException {
		Provider sun = Security.getProvider("SUN");
		return sun != null ? CertificateFactory.getInstance("X.509", sun) : CertificateFactory.getInstance("X.509");
	}

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return new X509CertImpl(jdk().generateCertificate(in).getEncoded());
	}

	public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
		Collection<Certificate> out = new ArrayList<Certificate>();
		for (Certificate c : jdk().generateCertificates(in)) {
			out.add(new X509CertImpl(c.getEncoded()));
		}
		return out;
	}

	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		try {
			return new X509CRLImpl(((java.security.cert.X509CRL) jdk().generateCRL(in)).getEncoded());
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage());
		}
	}

	public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
		Collection<CRL> out = new ArrayList<CRL>();
		try {
			for (CRL c : jdk().generateCRLs(in)) {
				out.add(new X509CRLImpl(((java.security.cert.X509CRL) c).getEncoded()));
			}
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage());
		}
		return out;
	}
}
