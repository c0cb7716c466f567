/*
 * Builds the signed CMP messages of a client whose keys live on a USIMAdapter. An ir (body 0), a
 * genm of a type other than 2 and a pkiconf under PBM go to PKIMessageFormatter_YesSign. A kur
 * (7), a genm of type 2 and any other pkiconf are built here. Each of these gets its header from
 * header(), then its content, and last sign().
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.pkix.cmp.crmf.CertReqMsg;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.pkix.cmp.crmf.PKMACValue;
import com.lordara.pkix.cmp.crmf.ProofOfPossession;
import com.lordara.pkix.cmp.crmf.control.CertId;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * The messages of PKIMessageFormatter_YesSign with the keys on a USIM: the pair to certify is made
 * on the USIM, which signs its POP, and the messages of a renewal (genm type 2, kur and its
 * confirmation) are signed with the USIM's current key.
 */
public class USIM_PKIMessageFormatter_YesSign
{
	private final USIMAdapter usim;

	public USIM_PKIMessageFormatter_YesSign(USIMAdapter usim)
	{
		this.usim = usim;
	}

	public PKIMessage format(CMPContext context, int bodyType) throws Exception
	{
		switch (bodyType) {
		case 0:
			// The ir certifies the USIM's key, so the context is given that key before the shared
			// formatter runs.
			context.setSignPubKey(usim.getPublicKey());
			return PKIMessageFormatter_YesSign.format(context, 0, usim);
		case 7:
			return createKeyUpdateRequest(context);
		case 21:
			if (context.getGENMType() != 2)
				return PKIMessageFormatter_YesSign.format(context, 21);
			PKIMessage genm = new PKIMessage();
			PKIHeader header = header(context, genm);
			GeneralName recipient = new GeneralName();
			recipient.set(1, " ");
			header.setRecipient(recipient);
			header.setTransacID(context.genTransactionID());
			header.setSenderNonce(context.genSenderNonce());
			header.setMessageTime();
			genm.addExtraCertificate(context.getOldSignCertificate());
			genm.setContent(21, new GeneralMessage());
			return sign(context, genm);
		case 19:
			// A confirmation follows the exchange's protection: under PBM it goes to the shared
			// formatter, otherwise it is signed here, for instance after sign() has set
			// SHA256withRSA on a kur.
			if (PKICMP_YesSign.PBM.equals(context.getProtectionAlgID().getAlg()))
				return PKIMessageFormatter_YesSign.format(context, 19);
			PKIMessage conf = new PKIMessage();
			PKIHeader h = header(context, conf);
			// Recipient, nonces and transaction ID are taken from the context, so the confirmation
			// joins the current transaction instead of opening a new one.
			h.setRecipient(context.getRecipient());
			h.setSenderNonce(context.getSenderNonce());
			h.setRecipNonce(context.getRecipientNonce());
			h.setTransacID(context.getTransactionID());
			conf.setContent(19, null);
			return sign(context, conf);
		default:
			throw new Exception("Not Yet Implemented");
		}
	}

	/** kur for a new USIM pair, with the old certificate's subject and oldCertID control. */
	private PKIMessage createKeyUpdateRequest(CMPContext context) throws Exception
	{
		// getOldSignCertificate must be non-null, because its subject, serial and issuer fill the
		// template, the oldCertID control and extraCerts.
		X509Certificate oldCert = context.getOldSignCertificate();
		PublicKey pubKey = usim.getPublicKey();
		context.setSignPubKey(pubKey);
		PKIMessage kur = new PKIMessage();
		PKIHeader header = header(context, kur);
		header.setTransacID(context.genTransactionID());
		header.setSenderNonce(context.genSenderNonce());

		CertTemplate certTemplate = new CertTemplate();
		certTemplate.setPublicKey(pubKey);
		certTemplate.setSubjectDN(oldCert.getSubjectDN().toString());
		CertReqMsg crm = new CertReqMsg();
		crm.setCertReqId(0);
		context.setSignCertReqID(0);
		crm.setCertTemplate(certTemplate);

		// The EVID reg info is built from the context's Idn and the issuer's encryption
		// certificate, and the random inside its HashContent is passed on to the USIM.
		HashContent hc = new HashContent(context.getIdn());
		X509Certificate rCert = context.getIssuerEncCert();
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
		isn.set(rCert);
		EVID evid = new EVID();
		evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, isn, hc, rCert.getPublicKey());
		crm.addRegInfo(EVID.OID, evid.getEncoded());
		usim.onCreatedCertificateR(hc.getRandom());

		crm.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"),
				new CertId(oldCert.getSerialNumber(), new Name(oldCert.getIssuerDN().getName())));
		// pop is the request's own object, so these calls change what crm encodes. setSignature
		// must come before getSigningKeyInputData, which returns null otherwise.
		ProofOfPossession pop = crm.getProofOfPossession();
		pop.setSignature(new PKMACValue("dummy".getBytes(), pubKey), pubKey);
		// The key must be RSA or the cast throws. A 1024-bit modulus gives SHA1WithRSA and a
		// 2048-bit one gives SHA256WithRSA.
		AlgorithmID popAlg = ((RSAPublicKey) pubKey).getModulus().bitLength() <= 1024 ? AlgorithmID.SHA1WithRSA
				: AlgorithmID.SHA256WithRSA;
		pop.signSignature(usim.getProofOfPossessionSignature(pop.getSigningKeyInputData()), popAlg);

		CertReqMessages certReqMessages = new CertReqMessages();
		certReqMessages.add(crm);
		kur.setContent(7, certReqMessages);
		kur.addExtraCertificate(oldCert);
		return sign(context, kur);
	}

	/**
	 * protectionAlgOmit false keeps a protectionAlg in the header, which sign() fills.
	 */
	private static PKIHeader header(CMPContext context, PKIMessage message)
	{
		PKIHeader header = message.getHeader();
		header.setProtectionAlgOmit(false);
		header.setVersion(context.getVersion());
		header.setSender(context.getSender());
		header.setSenderKID(context.getSenderKID());
		header.setRecipKID(context.getRecipientKID());
		return header;
	}

	/** SHA256withRSA with the USIM's current key. */
	private PKIMessage sign(CMPContext context, PKIMessage message) throws Exception
	{
		// This must run last. The header is part of getProtectedPart, so the algorithm is set in
		// it before the USIM signs those bytes. The context keeps SHA256withRSA too, which a later
		// pkiconf checks.
		context.setProtectionAlgID(AlgorithmID.SHA256WithRSA);
		message.getHeader().setProtectionAlg(AlgorithmID.SHA256WithRSA);
		message.setProtection(usim.signWithUserKey(message.getProtectedPart(), AlgorithmID.SHA256WithRSA.getAlgName()));
		return message;
	}
}
