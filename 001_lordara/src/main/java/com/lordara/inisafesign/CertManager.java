/*
 * Reads certificates out of the SignedData held by an INISAFESign's PKCS7Manager. It returns
 * either the first signer's certificate, found by matching its signer identifier, or the whole
 * certificate list. Every failure surfaces as SignCertificateException.
 */
package com.lordara.inisafesign;

import com.lordara.inisafesign.exception.SignCertificateException;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SignerInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 서명 데이터(INISAFESign에 설정된 SignedData)의 인증서를 다룬다.
 */
public class CertManager
{
	public INISAFESign sign;

	public CertManager(INISAFESign sign) {
		this.sign = sign;
	}

	/**
	 * 서명자(첫 서명자)의 인증서.
	 */
	public X509Certificate getCertificate() throws SignCertificateException {
		try {
			PKCS7Manager manager = sign.getPKCS7Manager();
			SignedData sd = manager.getSignedDataObject();
			Enumeration signers = sd.getSignerInfos();
			X509Certificate cert = signers.hasMoreElements()
					? manager.findCertificate(sd, (SignerInfo)signers.nextElement()) : null;
			if (cert == null) {
				throw new SignCertificateException("no signer certificate in the signed data");
			}
			return cert;
		} catch (SignCertificateException e) {
			throw e;
		} catch (Exception e) {
			throw new SignCertificateException(e);
		}
	}

	/**
	 * 서명 데이터에 든 인증서들.
	 */
	public List getCertificates() throws SignCertificateException {
		try {
			return new ArrayList(sign.getPKCS7Manager().getSignedDataObject().getCertificatesAsVector());
		} catch (Exception e) {
			throw new SignCertificateException(e);
		}
	}
}
