package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkix.cmp.util.ASN1Bridge;
import org.bouncycastle.asn1.ASN1OctetString;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.PrivateKey;

/**
 * A value encrypted to the requester (RFC 4211 EncryptedValue): a symmetric key wrapped with the
 * requester's RSA key, and the data under that key (SEED-CBC, the IV in the symmetric algorithm's
 * parameters).
 */
public class EncryptedValue
{
	private static final String SEED_CBC = "1.2.410.200004.1.4";

	private final org.bouncycastle.asn1.crmf.EncryptedValue value;
	private String symmAlg;
	private byte[] iv;

	public EncryptedValue(org.bouncycastle.asn1.crmf.EncryptedValue value)
	{
		this.value = value;
		if (value.getSymmAlg() != null) {
			symmAlg = value.getSymmAlg().getAlgorithm().getId();
			if (value.getSymmAlg().getParameters() != null)
				iv = ASN1OctetString.getInstance(value.getSymmAlg().getParameters()).getOctets();
		}
	}

	/** Overrides the symmetric algorithm and IV (an OCTET STRING parameter) the value names. */
	public void setSymmAlg(AlgorithmID alg)
	{
		symmAlg = alg.getAlg();
		iv = ASN1OctetString.getInstance(alg.getParameter()).getOctets();
	}

	public byte[] getData(PrivateKey key) throws Exception
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] k = rsa.doFinal(value.getEncSymmKey().getOctets());
		if (!SEED_CBC.equals(symmAlg))
			throw new Exception("unsupported symmetric algorithm " + symmAlg);
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", ASN1Bridge.BC);
		seed.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "SEED"), new IvParameterSpec(iv));
		return seed.doFinal(value.getEncValue().getOctets());
	}
}
