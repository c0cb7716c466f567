package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkix.cmp.util.ASN1Bridge;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.crmf.POPOPrivKey;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.SubsequentMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * The proof of possession of a request: RA-verified, a signature over a POPOSigningKeyInput, or for
 * an encryption key a subsequent message (the certificate comes back encrypted to the key).
 */
public class ProofOfPossession
{
	private int type = -1;
	private POPOSigningKeyInput input;
	private AlgorithmIdentifier signatureAlg;
	private byte[] signature;
	private int subsequentMessage;

	public void setRAVerified()
	{
		type = org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_RA_VERIFIED;
	}

	/** The signed input: the publicKeyMAC and the key. */
	public void setSignature(PKMACValue mac, PublicKey key)
	{
		type = org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_SIGNING_KEY;
		input = new POPOSigningKeyInput(mac.toASN1(), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
	}

	/** The DER of the POPOSigningKeyInput to sign. */
	public byte[] getSigningKeyInputData() throws IOException
	{
		return input == null ? null : input.getEncoded(ASN1Encoding.DER);
	}

	/** A signature made elsewhere over getSigningKeyInputData. */
	public void signSignature(byte[] signature, AlgorithmID alg) throws IOException
	{
		this.signatureAlg = ASN1Bridge.toASN1(alg);
		this.signature = signature;
	}

	public void signSignature(PrivateKey key, AlgorithmID alg, String provider) throws Exception
	{
		Signature s = Signature.getInstance(alg.getAlgName(), provider);
		s.initSign(key);
		s.update(getSigningKeyInputData());
		signSignature(s.sign(), alg);
	}

	/** popType 2 keyEncipherment or 3 keyAgreement; subsequentMessage 0 encrCert, 1 challengeResp. */
	public void setPOPSubSeqMsg(int popType, int subsequentMessage)
	{
		this.type = popType;
		this.subsequentMessage = subsequentMessage;
	}

	org.bouncycastle.asn1.crmf.ProofOfPossession toASN1()
	{
		switch (type) {
		case org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_RA_VERIFIED:
			return new org.bouncycastle.asn1.crmf.ProofOfPossession();
		case org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_SIGNING_KEY:
			return new org.bouncycastle.asn1.crmf.ProofOfPossession(new POPOSigningKey(input, signatureAlg, new DERBitString(signature)));
		case org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_KEY_ENCIPHERMENT:
		case org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_KEY_AGREEMENT:
			return new org.bouncycastle.asn1.crmf.ProofOfPossession(type, new POPOPrivKey(SubsequentMessage.valueOf(subsequentMessage)));
		default:
			return null;
		}
	}
}
