package com.lordara.pkix.cmp;

import com.lordara.pkix.cmp.util.ASN1Bridge;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The parameters of the password-based MAC (RFC 4210, 1.2.840.113533.7.66.13): the key is the
 * one-way function applied iterationCount times to secret || salt, and the MAC runs over the data
 * with that key.
 */
public class PBMParameter
{
	private org.bouncycastle.asn1.cmp.PBMParameter param;

	public PBMParameter()
	{
	}

	/** From the DER parameters of a PBM AlgorithmIdentifier. */
	public PBMParameter(byte[] encoded)
	{
		param = org.bouncycastle.asn1.cmp.PBMParameter.getInstance(encoded);
	}

	/** A fresh 16-byte salt, SHA-1, 1024 iterations, HMAC-SHA1. */
	public void setETRIParam()
	{
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		param = new org.bouncycastle.asn1.cmp.PBMParameter(salt,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26")), 1024,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.5.5.8.1.2")));
	}

	public byte[] getEncoded() throws IOException
	{
		return param.getEncoded(ASN1Encoding.DER);
	}

	public org.bouncycastle.asn1.cmp.PBMParameter toASN1()
	{
		return param;
	}

	public byte[] calculate(byte[] secret, byte[] data) throws GeneralSecurityException
	{
		MessageDigest owf = MessageDigest.getInstance(param.getOwf().getAlgorithm().getId(), ASN1Bridge.BC);
		byte[] salt = param.getSalt().getOctets();
		byte[] key = new byte[secret.length + salt.length];
		System.arraycopy(secret, 0, key, 0, secret.length);
		System.arraycopy(salt, 0, key, secret.length, salt.length);
		for (int i = param.getIterationCount().intValueExact(); i > 0; i--)
			key = owf.digest(key);
		Mac mac = Mac.getInstance(param.getMac().getAlgorithm().getId(), ASN1Bridge.BC);
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		return mac.doFinal(data);
	}
}
