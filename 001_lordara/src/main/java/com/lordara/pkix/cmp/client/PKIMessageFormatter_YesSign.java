/*
 * Builds CMP request messages of four body types (initialization, key update, general message and
 * confirmation), and format dispatches to the matching builder by body type number. Each builder
 * fills the header from a shared CMPContext, attaches the body, and then calls protectMessage. The
 * context is used in both directions: builders read identities, nonces, keys and certificates from
 * it, and write back what they generate, such as signing and encryption key pairs, certificate
 * request IDs and the protection algorithm. The protection algorithm must be stored in the context
 * before protectMessage runs, because protectMessage reads it from there to choose between MAC
 * protection and a signature.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.pkix.cmp.crmf.CertReqMsg;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.pkix.cmp.crmf.PKMACValue;
import com.lordara.pkix.cmp.crmf.ProofOfPossession;
import com.lordara.pkix.cmp.crmf.control.CertId;
import com.lordara.provider.crypto.ecdsa.ECDSA_Fp_PublicKeyImpl;
import com.lordara.provider.crypto.interfaces.ECDSAPrivateKey;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.x509.X509CertImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class PKIMessageFormatter_YesSign
{
	/**
	 * Same as the three-argument format with a null adapter, so an initialization request signs
	 * its proof of possession locally instead of asking an adapter.
	 */
	public static PKIMessage format(CMPContext cmpContext, int bodyType)
			throws Exception 
	{
		
		return format(cmpContext, bodyType, null);		
	}
	/**
	 * Body type numbers must match the content tags the builders pass to setContent: 0, 7, 21 and
	 * 19. Any other number throws before a message is built, so nothing is dumped in that case.
	 */
	public static PKIMessage format(CMPContext cmpContext, int bodyType, PKICMPAdapter adapter) 
			throws Exception 
	{
		PKIMessage pkiMessage = null;
		String dumpFileName = "init.dump";
		
		switch (bodyType) {
		case 0: // initialization request
			pkiMessage = createInitRequest(cmpContext, adapter);
			dumpFileName = "ir_yessign.dump";
			
			break;			
		case 7: // key update request
			pkiMessage = createKeyUpdateRequest(cmpContext);
			dumpFileName = "kur_yessign.dump";	
			break;
			
		case 21: // general message
			pkiMessage = createGeneralMessage(cmpContext);
			dumpFileName = "genm_yessign.dump";
			break;
		
		case 19: // confirmation
			pkiMessage = createConfirmMessage(cmpContext);
			dumpFileName = "conf_yessign.dump";
			
			break;
			
			default:
				throw new Exception("Not Yet Implemented");
				
		} // end of switch
		
		
		// A failed dump is only printed, never rethrown, so a dump problem cannot stop an
		// otherwise valid message from being returned.
		try{
			PKIMessageDump.dumpFile(pkiMessage, dumpFileName);			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return pkiMessage;
	}
	
	/**
	 * Assembles an initialization request from up to two certificate requests: a signing request
	 * (ID 0) that may reuse a public key already in the context, and an optional encryption
	 * request (ID 1) with a freshly generated key. It then protects the message with the MAC OID.
	 * When an adapter is given, the adapter supplies the public key and the POP signature, and
	 * receives the random value created for the EVID.
	 */
	public static PKIMessage createInitRequest(CMPContext cmpContext, PKICMPAdapter adapter) 
			throws CMPException {
	
		String strKeySize;
		
		PKIMessage pkiMessage = new PKIMessage();

		// A key size of -1 means none was set; for example, 2048 becomes the string "2048", which
		// later also picks the POP algorithm.
		int reqKeyLength = cmpContext.getKeysize();

		// without an explicit key size, the size comes from the free text "key_size" entry
		if (reqKeyLength != -1)
			strKeySize = reqKeyLength + "";
		else
			strKeySize = (String) cmpContext.getFreeText().get("key_size");

		/********************** 1. PKIHeader **********************/
		PKIHeader pkiHeader = pkiMessage.getHeader();
		pkiHeader.setProtectionAlgOmit(false); // Protection Alg is not omitted
		
		pkiHeader.setVersion(cmpContext.getVersion());
	
		GeneralName generalName = new GeneralName();
		generalName.set(1, " ");
		pkiHeader.setRecipient(generalName);
		
		pkiHeader.setSenderKID(cmpContext.getSenderKID());
		
		pkiHeader.setRecipKID(cmpContext.getRecipientKID());

		
		// New transaction ID and sender nonce are generated here, while createConfirmMessage reads
		// them back from the context through getters.
		pkiHeader.setTransacID(cmpContext.genTransactionID());
		pkiHeader.setSenderNonce(cmpContext.genSenderNonce());

		/********************** 2. PKIBody **********************/
		CertTemplate certTemplate = null;
		CertReqMsg crm1;
		CertReqMsg crm2;
		KeyPairGenerator keyGen;
		RSAPrivateKey rsaPrivKey;
		RSAPublicKey rsaPubKey;

		CertReqMessages certReqMessages = new CertReqMessages();

		// ir key generating
		try {
			// subject
			keyGen = KeyPairGenerator.getInstance("RSA");
			// If "key_size" is missing, parseInt receives null and throws NumberFormatException,
			// which is wrapped into CMPException code 1 like any other setup failure.
			keyGen.initialize(Integer.parseInt(strKeySize));   
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to initialize keypair generator[" + e.toString() + "]");
		}

		/********************** 2.2 CertReqMsg - 1 **********************/
		crm1 = new CertReqMsg();
		crm1.setCertReqId(0);
		cmpContext.setSignCertReqID(0);

		certTemplate = new CertTemplate();
		try {
			PublicKey signPubKey = cmpContext.getSignPubKey();
			// An existing signing public key in the context is reused and no private key is
			// generated for it; only when none is present does a new RSA pair get created and
			// stored back into the context.
			if(signPubKey == null){
				KeyPair subjectKeyPair = keyGen.generateKeyPair();
				rsaPrivKey = (RSAPrivateKey) subjectKeyPair.getPrivate();
				rsaPubKey = (RSAPublicKey) subjectKeyPair.getPublic();			
				cmpContext.setSignPubKey(rsaPubKey);		
				cmpContext.setSignPrivKey(rsaPrivKey);
				certTemplate.setPublicKey(rsaPubKey);
			}else{
				certTemplate.setPublicKey(signPubKey);
			}
		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}
		
	
		
		crm1.setCertTemplate(certTemplate);

		// reg info
		EVID evid = null;
		HashContent hc = null;
		try {
			
			evid = cmpContext.getEVID();
			// An EVID already in the context is sent as is; only a newly built one creates a
			// HashContent, so hc stays null on the reuse path and the private key attribute below
			// then gets no value.
			if ( evid == null ){
				hc = new HashContent(cmpContext.getIdn());
				X509CertImpl rCert = cmpContext.getIssuerEncCert();		
			
				IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
				isn.set((X509Certificate) rCert);
				
				evid = new EVID();
				evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption,isn, hc, rCert.getPublicKey());
				
				// hand the generated certificate R value to the adapter
				if(adapter != null){	
					// The CMPException thrown here is caught by the surrounding catch and
					// rewrapped, so the caller sees "fail to generate EVID[...]" with this message
					// nested inside.
					byte[] rand = hc.getRandom();
					if(rand == null || rand.length <= 0)
						throw new CMPException(1, "fail to generate EVID[fail to create Certificate R]");
	
					adapter.onCreatedCertificateR(rand);
				}
			}
			
			crm1.addRegInfo(EVID.OID, evid.getEncoded());
			
			// The private key can be null when the signing public key came from the context or the
			// adapter without a matching private key, in which case no key rewrapping takes place.
			PrivateKey priKey = cmpContext.getSignPrivKey();
			if(priKey != null){				

				byte[] encoded =  priKey.getEncoded();

				PrivateKeyInfo pkInfo = new PrivateKeyInfo(encoded);				
				// The attribute is always attached to the PrivateKeyInfo, but it holds the DER bit
				// string of the HashContent random only when an EVID was built in this call.
				Attribute as = new Attribute("1.2.410.200004.10.1.1.3");

				if(hc != null){
					DEREncoder encoder = new DEREncoder();
					ASN1BitString abs = new ASN1BitString(0, (hc.getRandom()));
					encoder.encodeBitString(abs);
					as.add(encoder.toByteArray());
				}
					
				pkInfo.addAttribute(as);				
					
				// For RSA, the context's signing private key is replaced by one rebuilt from the
				// PKCS#8 encoding that now carries the attribute.
				if(priKey instanceof RSAPrivateKey){
					cmpContext.setSignPrivKey(new RSAPrivateCrtKeyImpl(pkInfo.getEncoded()));
				} else if(priKey instanceof ECDSAPrivateKey){
					new ECDSA_Fp_PublicKeyImpl(pkInfo.getEncoded());			
				}
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e.toString() + "]");
		}

			
			// Certificate Request Message
		try{		
			ProofOfPossession proofOfPossession = crm1.getProofOfPossession();
			// On the adapter path, the POP value is created from the auth code and the adapter's
			// public key, and the adapter signs the resulting input externally. The algorithm
			// depends only on the key size string: "1024" selects SHA1WithRSA, "2048" selects
			// SHA256WithRSA, and anything else, e.g. "3072", ends as "fail to generate
			// POP[...Invalid key_size: 3072]".
			if(adapter != null){
				
				PublicKey publicKey = adapter.getPublicKey();
				if( publicKey == null)
					throw new CMPException(1, "fail to generate POP[PublicKey is null.]");
				
				proofOfPossession.setSignature(new PKMACValue(cmpContext.getAuthCode(), publicKey), publicKey);
				
				AlgorithmID algID = null;
				if (strKeySize.equals("1024")) 
					algID = AlgorithmID.SHA1WithRSA;
				else if (strKeySize.equals("2048"))
					algID = AlgorithmID.SHA256WithRSA;
				else
					throw new Exception("Invalid key_size: " + strKeySize);
	
				// The signing input exists only after setSignature has run, so the setSignature
				// call must stay ahead of this read.
				byte[] signingKeyInput = proofOfPossession.getSigningKeyInputData();
				if( signingKeyInput == null || signingKeyInput.length == 0)
					throw new CMPException(1, "fail to generate POP[SigningKeyInput is null.]");
					
				byte[] signature = adapter.getProofOfPossessionSignature(signingKeyInput);
				if( signature == null || signature.length == 0)
					throw new CMPException(1, "fail to generate POP[Signature is null.]");
				
				proofOfPossession.signSignature(signature, algID);
			}else {
				
				// POP mode 0 marks the request as RA-verified and attaches no signature; any other
				// mode signs locally with the context's signing private key.
				if (cmpContext.getSignPopMode() == 0) {
					proofOfPossession.setRAVerified();
				}
				else {
					proofOfPossession.setSignature(new PKMACValue(cmpContext.getAuthCode(), cmpContext.getSignPubKey()), cmpContext.getSignPubKey());
	
					// sign the PKMACValue				
					String popSignatureAlg = cmpContext.getSignAlgorithm();
	
					AlgorithmID algID = null;
					// An explicit algorithm name must be one of the four SHA-RSA names; an empty
					// name falls back to the same key-size mapping that the adapter path uses.
					if (!(popSignatureAlg.equals(""))) {
						if (popSignatureAlg.equals("SHA1withRSA"))
							algID = AlgorithmID.SHA1WithRSA;
						else if (popSignatureAlg.equals("SHA256withRSA"))
							algID = AlgorithmID.SHA256WithRSA;
						else if (popSignatureAlg.equals("SHA384withRSA"))
							algID = AlgorithmID.SHA384WithRSA;
						else if (popSignatureAlg.equals("SHA512withRSA"))
							algID = AlgorithmID.SHA512WithRSA;
						else
							throw new Exception("Invalid algorithm: "
									+ popSignatureAlg);
	
						proofOfPossession.signSignature(cmpContext.getSignPrivKey(), algID, "Lordara");
					} 
					else {
						if (strKeySize.equals("1024"))
							algID = AlgorithmID.SHA1WithRSA;
						else if (strKeySize.equals("2048"))
							algID = AlgorithmID.SHA256WithRSA;
						else
							throw new Exception("Invalid key_size: " + strKeySize);
	
						proofOfPossession.signSignature(cmpContext.getSignPrivKey(), algID, "Lordara");
					}
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();

			throw new CMPException(1,
					"fail to generate POP[" + e1.toString() + "]");
		}

		certReqMessages.add(crm1);
		
		/********************** 2.3 CertReqMsg - 2 **********************/
		if (cmpContext.getRequestCertNum() == 2) {
			crm2 = new CertReqMsg();
			crm2.setCertReqId(1);
			cmpContext.setEncCertReqID(1);

			certTemplate = new CertTemplate();
			// encryption key
			try {
				KeyPair issuerKeyPair = keyGen.generateKeyPair();
				rsaPrivKey = (RSAPrivateKey) issuerKeyPair.getPrivate();
				rsaPubKey = (RSAPublicKey) issuerKeyPair.getPublic();
				cmpContext.setEncPubKey(rsaPubKey);
				cmpContext.setEncPrivKey(rsaPrivKey);

				certTemplate.setPublicKey(rsaPubKey);
			} catch (Exception e) {				
				throw new CMPException(1,
						"keypair generate failed[" + e.toString() + "]");
			}
			crm2.setCertTemplate(certTemplate);

			try {
				crm2.getProofOfPossession().setPOPSubSeqMsg(2, 0);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CMPException(1,
						"fail to generate POP[" + e.toString() + "]");
			}

			certReqMessages.add(crm2);
		}
		// attach certification request message
		try {
			pkiMessage.setContent(0, certReqMessages);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		// If encoding the parameters fails, algID stays null, and protectMessage then fails on
		// getAlg() and reports it as a CMPException.
		PBMParameter pbmParam = new PBMParameter();
		pbmParam.setETRIParam();
		AlgorithmID algID = null;
		String oid = "1.2.840.113533.7.66.13";
		try {
			algID = new AlgorithmID(oid, pbmParam.getEncoded());
		} catch (Exception e) {
			// protection algorithm stays null
		}
		
		cmpContext.setProtectionAlgID(algID);		
		protectMessage(cmpContext, pkiMessage);
		
		return pkiMessage;
	}

	/*************************************************
	 * create KeyUpdate Request message
	 ******************************************************/
	public static PKIMessage createKeyUpdateRequest(CMPContext cmpContext) 
			throws CMPException 
		{
		// Builds a key update request that always generates a new signing key pair and copies the
		// subject from the old signing certificate. It identifies each old certificate with a
		// CertId control, always builds a new EVID, and signs the message with the old signing
		// private key under the old certificate's signature algorithm.
		PKIMessage pkiMessage;
		// item defintions
		PKIHeader pkiHeader;
		
		GeneralName generalName;
		// PKIBody
		CertReqMessages certReqMessages;
		// CertReqMsg
		CertReqMsg crm1;
		CertTemplate certTemplate;

		CertReqMsg crm2;

		KeyPairGenerator keyGen;
		PrivateKey priKey;
		PublicKey pubKey;

		pkiMessage = new PKIMessage();

		int reqKeyLength = cmpContext.getKeysize();

		// without an explicit key size, the old signing certificate's modulus length is used
		String strKeySize = null;
		// Without an explicit size, the old certificate's modulus length is used; for example, a
		// 2048-bit modulus gives "2048". This cast sits outside any try block, so a non-RSA old
		// key escapes as ClassCastException instead of CMPException.
		if (reqKeyLength != -1) {
			strKeySize = reqKeyLength + "";
		} else {
			RSAPublicKey rsaPubKey = (RSAPublicKey) cmpContext.getOldSignCertificate().getPublicKey();
			strKeySize = rsaPubKey.getModulus().bitLength() + "";
		}

		// init with local data

		pkiHeader = pkiMessage.getHeader();
		pkiHeader.setProtectionAlgOmit(false);
		
		pkiHeader.setVersion(cmpContext.getVersion());
		
		pkiHeader.setSender(cmpContext.getSender());
		generalName = new GeneralName();
		generalName.set(1, " ");
		
		pkiHeader.setSenderKID(cmpContext.getSenderKID());
		
		pkiHeader.setRecipKID(cmpContext.getRecipientKID());

		pkiHeader.setTransacID(cmpContext.genTransactionID());
		pkiHeader.setSenderNonce(cmpContext.genSenderNonce());

		certReqMessages = new CertReqMessages();

		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(Integer.parseInt(strKeySize));
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to initialize keypair generator[" + e.toString() + "]");
		}

		/************** 2.1 according preference CertReqMsg **************/
		// crm1
		crm1 = new CertReqMsg();
		crm1.setCertReqId(0);
		cmpContext.setSignCertReqID(0);

		certTemplate = new CertTemplate();
		try {
			// Unlike the initialization request, any signing key already in the context is
			// overwritten here.
			KeyPair kp = keyGen.generateKeyPair();
			priKey = kp.getPrivate();
			pubKey = kp.getPublic();

			cmpContext.setSignPubKey(pubKey);
			cmpContext.setSignPrivKey(priKey);

			certTemplate.setPublicKey(pubKey);

		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}
		certTemplate.setSubjectDN(((X509Certificate) cmpContext.getOldSignCertificate()).getSubjectDN().toString());

		crm1.setCertTemplate(certTemplate);

		try {
			// add register info(CertReqMsg)
			HashContent hc = new HashContent(cmpContext.getIdn());

			X509CertImpl rCert = cmpContext.getIssuerEncCert();

			IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
			isn.set((X509Certificate) rCert);

			EVID evid = new EVID();
			evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, isn,
					hc, rCert.getPublicKey());

			/* add register info */
			crm1.addRegInfo(EVID.OID, evid.getEncoded());

			priKey = cmpContext.getSignPrivKey();

			byte[] encoded = priKey.getEncoded();
			PrivateKeyInfo pkInfo = new PrivateKeyInfo(encoded);

			Attribute as = new Attribute("1.2.410.200004.10.1.1.3");
			DEREncoder encoder = new DEREncoder();
			ASN1BitString abs = new ASN1BitString(0, hc.getRandom());
			encoder.encodeBitString(abs);
			as.add(encoder.toByteArray());

			pkInfo.addAttribute(as);

			// Rebuilding the key as an RSAPrivateCrtKeyImpl fits because keyGen only produces RSA
			// keys.
			priKey = new RSAPrivateCrtKeyImpl(pkInfo.getEncoded());
			cmpContext.setSignPrivKey(priKey);

		} catch (Exception e1) {
			e1.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e1.toString() + "]");

		}

		try {
			X509Certificate oldCert = (X509Certificate) cmpContext.getOldSignCertificate();
			// The serial number and issuer of the old signing certificate go into a CertId control
			// under this OID, so the request points at the certificate being replaced.
			Name isn = new Name(oldCert.getIssuerDN().getName());

			CertId certId = new CertId();
			certId.setSerialNumber(oldCert.getSerialNumber());
			certId.setIssuer(isn);

			ASN1OID oidControl = new ASN1OID("1.3.6.1.5.5.7.5.1.5");
			crm1.addControl(oidControl, certId);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new CMPException(1,
					"fail to add oldCertID control[" + e1.toString() + "]");
		}

		ProofOfPossession proofOfPossession;
		try {
			proofOfPossession = crm1.getProofOfPossession();
			// The POP value here is created from the fixed bytes of the string "dummy" rather than
			// from the auth code.
			proofOfPossession.setSignature(new PKMACValue("dummy"
					.getBytes(), cmpContext.getSignPubKey()), cmpContext.getSignPubKey());

			String popSignatureAlg = cmpContext.getSignAlgorithm();

			AlgorithmID algID = null;
			if (!(popSignatureAlg.equals(""))) {
				if (popSignatureAlg.equals("SHA1withRSA"))
					algID = AlgorithmID.SHA1WithRSA;
				else if (popSignatureAlg.equals("SHA256withRSA"))
					algID = AlgorithmID.SHA256WithRSA;
				else if (popSignatureAlg.equals("SHA384withRSA"))
					algID = AlgorithmID.SHA384WithRSA;
				else if (popSignatureAlg.equals("SHA512withRSA"))
					algID = AlgorithmID.SHA512WithRSA;
				else
					throw new Exception("Invalid algorithm: " + popSignatureAlg);

				proofOfPossession.signSignature(cmpContext.getSignPrivKey(), algID, "Lordara");
			} else {
				// Without a configured algorithm, the old certificate's signature algorithm name
				// is used, and only SHA1withRSA and SHA256withRSA are accepted; e.g.
				// "SHA384withRSA" fails as "fail to generate POP[...]".
				popSignatureAlg = cmpContext.getOldSignCertificate().getSigAlgName();
				if (popSignatureAlg.equals("SHA1withRSA"))
					algID = AlgorithmID.SHA1WithRSA;
				else if (popSignatureAlg.equals("SHA256withRSA"))
					algID = AlgorithmID.SHA256WithRSA;
				else {
					throw new Exception("Invalid signAlgorithm: "
							+ popSignatureAlg);
				}

				proofOfPossession.signSignature(cmpContext.getSignPrivKey(), algID, "Lordara");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate POP[" + e.toString() + "]");
		}

		certReqMessages.add(crm1);

		/***************** 2.2 encryption CertReqMsg ***********************/
		if (cmpContext.getRequestCertNum() == 2) {
			crm2 = new CertReqMsg();
			crm2.setCertReqId(1);
			cmpContext.setEncCertReqID(1);

			certTemplate = new CertTemplate();
			try {
				KeyPair kp = keyGen.generateKeyPair();
				RSAPrivateKey rsaPrivKey = (RSAPrivateKey) kp.getPrivate();
				RSAPublicKey rsaPubKey = (RSAPublicKey) kp.getPublic();
				

				cmpContext.setEncPubKey(rsaPubKey);
				cmpContext.setEncPrivKey(rsaPrivKey);

				certTemplate.setPublicKey(rsaPubKey);

			} catch (Exception e) {
				throw new CMPException(1,
						"keypair generate failed[" + e.toString() + "]");
			}

			// The encryption request takes its subject from the old encryption certificate, just
			// as the signing request takes it from the old signing certificate.
			certTemplate.setSubjectDN(cmpContext.getOldEncCertificate().getSubjectDN().toString());

			crm2.setCertTemplate(certTemplate);

			try {
				// The issuer DN is cast to Name; if it is another Principal type, the
				// ClassCastException is caught and reported as "failt to add old certid".
				CertId certId = new CertId(cmpContext.getOldEncCertificate()
						.getSerialNumber(), (Name) cmpContext
						.getOldEncCertificate().getIssuerDN());
				ASN1OID oidControl = new ASN1OID("1.3.6.1.5.5.7.5.1.5");
				
				crm2.addControl(oidControl, certId);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new CMPException(1,
						"failt to add old certid[" + e1.toString() + "]");
			}

			try {
				crm2.getProofOfPossession().setPOPSubSeqMsg(
						2, 0);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CMPException(1,
						"failt to generate POP[" + e.toString() + "]");
			}

			certReqMessages.add(crm2);
		}

		try {
			pkiMessage.setContent(7, certReqMessages);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		// The old signing certificate is attached as an extra certificate, and its signature
		// algorithm name becomes the protection algorithm. protectMessage compares that
		// algorithm's getAlg() with the MAC OID, and any other value makes it sign with
		// getOldSignPrivKey().
		pkiMessage.addExtraCertificate((X509Certificate) cmpContext.getOldSignCertificate());

		String oldCertSigAlg = ((X509Certificate) cmpContext.getOldSignCertificate()).getSigAlgName();

		AlgorithmID algID1 = new AlgorithmID(oldCertSigAlg);

		cmpContext.setProtectionAlgID(algID1);

		protectMessage(cmpContext, pkiMessage);
		return pkiMessage;
	}
	
	/**
	 * Builds a general message whose body is an empty GeneralMessage; the GENM type only changes
	 * the header and extra certificates. The message is MAC-protected when the context has an auth
	 * code, and otherwise signed with SHA1WithRSA using the old signing private key.
	 */
	public static PKIMessage createGeneralMessage(CMPContext cmpContext) 
			throws CMPException
	{
		PKIMessage pkiMessage;
		PKIHeader pkiHeader;
		GeneralName generalName;
		GeneralMessage generalMessage;		
		
		pkiMessage = new PKIMessage();
		
		pkiHeader = pkiMessage.getHeader();
		
		
		pkiHeader.setProtectionAlgOmit(false);// Protection Alg is not omitted
		
		pkiHeader.setVersion(cmpContext.getVersion());
		
		pkiHeader.setSender(cmpContext.getSender());
		generalName = new GeneralName();
		generalName.set(1, " ");
		pkiHeader.setRecipient(generalName);
		
		pkiHeader.setSenderKID(cmpContext.getSenderKID());
		
		pkiHeader.setTransacID(cmpContext.genTransactionID());
		pkiHeader.setSenderNonce(cmpContext.genSenderNonce());
		
		/********* General Message*********/
		generalMessage = new GeneralMessage();
	
		// Type 1 adds nothing beyond the common header. Type 2 adds the recipient key ID, a
		// message time and the old signing certificate. Any other type throws before a body is
		// attached.
		switch(cmpContext.getGENMType()){
		case 1: // CA info request
			break;
			
		case 2: // signing certificate request
			pkiHeader.setRecipKID(cmpContext.getRecipientKID());
			pkiHeader.setMessageTime();
			
			// extra cert
			pkiMessage.addExtraCertificate((X509Certificate) cmpContext.getOldSignCertificate()); 
			break;
			
		default:			
			throw new CMPException(1, "not supported info type");
			
		}
		
		/* attach General Message */
		try {
			pkiMessage.setContent(21, generalMessage);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		// The presence of an auth code alone decides between MAC protection and a signature.
		if(cmpContext.getAuthCode() != null){										
			PBMParameter pbmParam = new PBMParameter();			
			pbmParam.setETRIParam();
			AlgorithmID algID = null;
			String oid = "1.2.840.113533.7.66.13";
			try {
				algID = new AlgorithmID(oid, pbmParam.getEncoded());
			} catch (Exception e) {				
				// protection algorithm stays null
			}			
			cmpContext.setProtectionAlgID(algID);
		}else{
			cmpContext.setProtectionAlgID(AlgorithmID.SHA1WithRSA);
		}
		
		protectMessage(cmpContext, pkiMessage);	
		return pkiMessage;
	}
	
	/*************************************************
	 * create confirm message
	 ******************************************************/
	public static PKIMessage createConfirmMessage(CMPContext cmpContext) 
			throws CMPException 
	{
		// Builds the confirmation from values already in the context: recipient, sender nonce,
		// recipient nonce and transaction ID are read, not generated. It never sets a protection
		// algorithm, so protectMessage uses whatever an earlier builder stored in the context.
		PKIMessage pkiMessage;
		PKIHeader pkiHeader;
		
		pkiMessage = new PKIMessage();
		pkiHeader = pkiMessage.getHeader();
		pkiHeader.setProtectionAlgOmit(false);
		
		pkiHeader.setVersion(cmpContext.getVersion());
		
		pkiHeader.setRecipient(cmpContext.getRecipient());
		
		pkiHeader.setSenderNonce(cmpContext.getSenderNonce());
		pkiHeader.setRecipNonce(cmpContext.getRecipientNonce());
		
		pkiHeader.setTransacID(cmpContext.getTransactionID());
		
		pkiHeader.setSenderKID(cmpContext.getSenderKID());
		
		pkiHeader.setRecipKID(cmpContext.getRecipientKID());
		
		try {
			// The confirmation carries no body content, so null is passed for tag 19.
			pkiMessage.setContent(19, null);
		} catch (Exception e) {
			System.err.println("this can't emerge!");
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		protectMessage(cmpContext, pkiMessage);
		
		return pkiMessage;
	}
	
	
	/**
	 * Chooses the protection by the context's algorithm OID: the MAC OID means a MAC keyed with
	 * the auth code, and any other value means a signature with the old signing private key. Every
	 * failure, including a null algorithm or key, is wrapped as CMPException code 1.
	 */
	public static void protectMessage(CMPContext cmpContext, PKIMessage pkiMessage) 
			throws CMPException
	{
		try {
			// password based MAC protection, otherwise signed with the old signing key
			if (cmpContext.getProtectionAlgID().getAlg().equals(
					"1.2.840.113533.7.66.13")) {
				pkiMessage.mac(cmpContext.getAuthCode(), cmpContext.getProtectionAlgID());
			} else {
				pkiMessage.sign(cmpContext.getOldSignPrivKey(), cmpContext.getProtectionAlgID());								
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate PKIProtection[" + e.toString() + "]");
		}
	}
	
	
}
