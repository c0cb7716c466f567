package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.pkix.cmp.util.ASN1Bridge;
import com.lordara.x509.X509CertImpl;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.CertOrEncCert;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A CMP message: the existing PKIHeader, a body of the given type, the protection over header and
 * body (a password-based MAC or a signature) and extra certificates. The header does its own
 * encoding; the body and the rest go through BouncyCastle.
 */
public class PKIMessage extends com.lordara.asn1.useful.ASN1Object
{
	private PKIHeader header = new PKIHeader();
	private int bodyType = -1;
	private Object content;
	private PKIBody body;
	private byte[] protection;
	private final Vector<X509Certificate> extraCerts = new Vector<>();

	public PKIMessage()
	{
	}

	public PKIMessage(byte[] enc) throws ASN1Exception
	{
		try {
			org.bouncycastle.asn1.cmp.PKIMessage m = org.bouncycastle.asn1.cmp.PKIMessage.getInstance(enc);
			header = new PKIHeader(m.getHeader().getEncoded(ASN1Encoding.DER));
			setBody(m.getBody());
			protection = m.getProtection() == null ? null : m.getProtection().getOctets();
			CMPCertificate[] certs = m.getExtraCerts();
			for (int i = 0; certs != null && i < certs.length; i++)
				extraCerts.add(new X509CertImpl(certs[i].getEncoded(ASN1Encoding.DER)));
		} catch (ASN1Exception e) {
			throw e;
		} catch (Exception e) {
			throw new ASN1Exception("not a PKIMessage[" + e + "]");
		}
	}

	public PKIHeader getHeader()
	{
		return header;
	}

	public int getBodyType()
	{
		return bodyType;
	}

	/**
	 * ir 0, kur 7, krr 9: CertReqMessages; genm 21: GeneralMessage; pkiconf 19: null. The body is
	 * unprotected until mac or sign.
	 */
	public void setContent(int type, Object content) throws ASN1Exception
	{
		try {
			ASN1Encodable c;
			if (type == 0 || type == 7 || type == 9)
				c = ((CertReqMessages) content).toASN1();
			else if (type == 21 || type == 22)
				c = ((GeneralMessage) content).toASN1();
			else if (type == 19)
				c = DERNull.INSTANCE;
			else
				throw new ASN1Exception("unsupported body type " + type);
			body = new PKIBody(type, c);
			bodyType = type;
			this.content = content;
			protection = null;
			modified = true;
		} catch (ASN1Exception e) {
			throw e;
		} catch (Exception e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/**
	 * ip 1, kup 8, krp 10: CertRepMessage (a krp as its new signing certificate followed by its key
	 * pair history); genp 22 or genm 21: GeneralMessage; error 23: its PKIStatusInfo; sent
	 * requests: what setContent was given.
	 */
	public Object getContentBody()
	{
		return content;
	}

	private void setBody(PKIBody b) throws Exception
	{
		body = b;
		bodyType = b.getType();
		switch (bodyType) {
		case PKIBody.TYPE_INIT_REP:
		case PKIBody.TYPE_CERT_REP:
		case PKIBody.TYPE_KEY_UPDATE_REP:
			content = new CertRepMessage(Arrays.asList(
					org.bouncycastle.asn1.cmp.CertRepMessage.getInstance(b.getContent()).getResponse()));
			break;
		case PKIBody.TYPE_KEY_RECOVERY_REP:
			KeyRecRepContent krp = KeyRecRepContent.getInstance(b.getContent());
			List<org.bouncycastle.asn1.cmp.CertResponse> r = new ArrayList<>();
			if (krp.getNewSigCert() != null)
				r.add(new org.bouncycastle.asn1.cmp.CertResponse(new org.bouncycastle.asn1.ASN1Integer(0), krp.getStatus(),
						new CertifiedKeyPair(new CertOrEncCert(krp.getNewSigCert())), null));
			CertifiedKeyPair[] hist = krp.getKeyPairHist();
			for (int i = 0; hist != null && i < hist.length; i++)
				r.add(new org.bouncycastle.asn1.cmp.CertResponse(new org.bouncycastle.asn1.ASN1Integer(r.size()),
						krp.getStatus(), hist[i], null));
			content = new CertRepMessage(r);
			break;
		case PKIBody.TYPE_GEN_MSG:
		case PKIBody.TYPE_GEN_REP:
			content = new GeneralMessage(GenMsgContent.getInstance(b.getContent()));
			break;
		case PKIBody.TYPE_ERROR:
			content = ErrorMsgContent.getInstance(b.getContent()).getPKIStatusInfo();
			break;
		default:
			content = null;
		}
	}

	public void addExtraCertificate(X509Certificate cert)
	{
		extraCerts.add(cert);
		modified = true;
	}

	public X509Certificate[] getExtraCertificates()
	{
		return extraCerts.toArray(new X509Certificate[0]);
	}

	/**
	 * Protects with the password-based MAC 1.2.840.113533.7.66.13 keyed with secret; alg carries
	 * the PBMParameter. The algorithm goes into the header first, as the MAC covers it.
	 */
	public void mac(byte[] secret, AlgorithmID alg) throws Exception
	{
		header.setProtectionAlg(alg);
		protection = new PBMParameter(alg.getParameter()).calculate(secret, getProtectedPart());
		modified = true;
	}

	/** Protects with a signature, alg naming the signature algorithm (e.g. SHA256withRSA). */
	public void sign(PrivateKey key, AlgorithmID alg) throws Exception
	{
		header.setProtectionAlg(alg);
		Signature s = Signature.getInstance(alg.getAlgName());
		s.initSign(key);
		s.update(getProtectedPart());
		setProtection(s.sign());
	}

	/** The DER of SEQUENCE { header, body }, which the protection covers. */
	public byte[] getProtectedPart() throws Exception
	{
		return new DERSequence(new ASN1Encodable[] {
				org.bouncycastle.asn1.cmp.PKIHeader.getInstance(header.getEncoded()), body }).getEncoded(ASN1Encoding.DER);
	}

	/** A protection value made elsewhere (a device's signature over getProtectedPart). */
	public void setProtection(byte[] protection)
	{
		this.protection = protection;
		modified = true;
	}

	/** True when the MAC keyed with secret matches the protection. */
	public boolean verify(byte[] secret) throws Exception
	{
		return protection != null && header.getProtectionAlg() != null && MessageDigest.isEqual(protection,
				new PBMParameter(header.getProtectionAlg().getParameter()).calculate(secret, getProtectedPart()));
	}

	/** True when the protection is a valid signature of key. */
	public boolean verify(PublicKey key) throws Exception
	{
		if (protection == null || header.getProtectionAlg() == null)
			return false;
		Signature s = Signature.getInstance(header.getProtectionAlg().getAlgName());
		s.initVerify(key);
		s.update(getProtectedPart());
		return s.verify(protection);
	}

	org.bouncycastle.asn1.cmp.PKIMessage toASN1() throws Exception
	{
		CMPCertificate[] certs = null;
		if (!extraCerts.isEmpty()) {
			certs = new CMPCertificate[extraCerts.size()];
			for (int i = 0; i < certs.length; i++)
				certs[i] = CMPCertificate.getInstance(extraCerts.get(i).getEncoded());
		}
		return new org.bouncycastle.asn1.cmp.PKIMessage(org.bouncycastle.asn1.cmp.PKIHeader.getInstance(header.getEncoded()),
				body, protection == null ? null : new DERBitString(protection), certs);
	}

	@Override
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		try {
			ASN1Bridge.write(enc, toASN1());
		} catch (ASN1Exception e) {
			throw e;
		} catch (Exception e) {
			throw new ASN1Exception(e.toString());
		}
	}

	@Override
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		try {
			PKIMessage m = new PKIMessage(ASN1Bridge.read(dec).getEncoded(ASN1Encoding.DER));
			header = m.header;
			bodyType = m.bodyType;
			content = m.content;
			body = m.body;
			protection = m.protection;
			extraCerts.clear();
			extraCerts.addAll(m.extraCerts);
		} catch (ASN1Exception e) {
			throw e;
		} catch (Exception e) {
			throw new ASN1Exception(e.toString());
		}
	}
}
