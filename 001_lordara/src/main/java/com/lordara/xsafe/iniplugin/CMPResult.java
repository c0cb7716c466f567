/*
 * Holds the outcome of a CMP issue or update for callers to fill and read. Every field is public
 * and each setter just stores its argument, so nothing keeps the success flag and the error fields
 * consistent. A reader should check success before trusting the certificate or key bytes, because
 * error fields and certificate bytes may both be set.
 */
package com.lordara.xsafe.iniplugin;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The outcome of a CMP issue or update: the certificates and encrypted private keys on success,
 * the error otherwise.
 */
public class CMPResult {
	public boolean success;
	public byte[] userCert;
	public byte[] userKmCert;
	public byte[] encPrivateKey;
	public byte[] kmEncPrivateKey;
	public String errorMsg;
	public int errorCode;
	public int classCode;
	public int methodCode;
	public Exception ex;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setUserCert(byte[] userCert) {
		this.userCert = userCert;
	}

	/** The certificate given to setUserCert, parsed; null when there is none. */
	public X509Certificate getX509UserCert() throws CertificateException {
		// No certificate set gives null rather than an exception.
		if (userCert == null) {
			return null;
		}
		// Parses again on every call, building a new object each time; bytes that are not a valid
		// X.509 encoding raise CertificateException.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(userCert));
	}

	public void setUserKmCert(byte[] userKmCert) {
		this.userKmCert = userKmCert;
	}

	public byte[] getEncPrivateKey() {
		return encPrivateKey;
	}

	public void setEncPrivateKey(byte[] encPrivateKey) {
		this.encPrivateKey = encPrivateKey;
	}

	public void setKmEncPrivateKey(byte[] kmEncPrivateKey) {
		this.kmEncPrivateKey = kmEncPrivateKey;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setClassCode(int classCode) {
		this.classCode = classCode;
	}

	public void setMethodCode(int methodCode) {
		this.methodCode = methodCode;
	}

	public void setEx(Exception ex) {
		this.ex = ex;
	}
}
