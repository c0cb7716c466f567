/*
 * Holds an issuer name and a serial number and encodes them as a CRMF CertId, with the issuer as a
 * directoryName.
 */
package com.lordara.pkix.cmp.crmf.control;

import com.lordara.asn1.useful.Name;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

import java.math.BigInteger;

/**
 * A certificate by issuer and serial number, as in the oldCertID control.
 */
public class CertId
{
	private BigInteger serialNumber;
	private Name issuer;

	/**
	 * With this constructor both setters must be called before toASN1, which reads the issuer's
	 * encoding.
	 */
	public CertId()
	{
	}

	public CertId(BigInteger serialNumber, Name issuer)
	{
		this.serialNumber = serialNumber;
		this.issuer = issuer;
	}

	public void setSerialNumber(BigInteger serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setIssuer(Name issuer)
	{
		this.issuer = issuer;
	}

	public org.bouncycastle.asn1.crmf.CertId toASN1()
	{
		return new org.bouncycastle.asn1.crmf.CertId(new GeneralName(X500Name.getInstance(issuer.getEncoded())), serialNumber);
	}
}
