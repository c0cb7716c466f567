package com.lordara.pkix.cmp.crmf;

import com.lordara.pkix.cmp.PBMParameter;
import org.bouncycastle.asn1.DERBitString;

import java.security.PublicKey;

/**
 * The publicKeyMAC of RFC 4211: a password-based MAC over the DER SubjectPublicKeyInfo, keyed with
 * the shared secret.
 */
public class PKMACValue
{
	private final PBMParameter param = new PBMParameter();
	private final byte[] value;

	public PKMACValue(byte[] secret, PublicKey key) throws Exception
	{
		param.setETRIParam();
		value = param.calculate(secret, key.getEncoded());
	}

	org.bouncycastle.asn1.crmf.PKMACValue toASN1()
	{
		return new org.bouncycastle.asn1.crmf.PKMACValue(param.toASN1(), new DERBitString(value));
	}
}
