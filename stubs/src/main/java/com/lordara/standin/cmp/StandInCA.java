/*
 * Stand-in for the CMP certificate authority the CMP clients (PKICMP_YesSign, PKICMP_SignKorea,
 * PKICMP_SignGate, PKICMP) talk to. It listens on this machine, speaks RFC 2510 TCP framing and HTTP
 * (application/pkixcmp) on one port, checks the MAC or signature of each request and issues real
 * certificates with BouncyCastle.
 */
package com.lordara.standin.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKMACValue;
import org.bouncycastle.asn1.crmf.POPOPrivKey;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.crmf.SubsequentMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCA
{
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final String PBM = "1.2.840.113533.7.66.13";
	static final String EVID = "1.2.410.200004.10.1.1.2";
	static final String VID_OTHERNAME = "1.2.410.200004.10.1.1";
	static final String CA_ENC_CERT = "1.2.410.200005.1.10.1";
	static final String CA_PROT_ENC_CERT = "1.3.6.1.5.5.7.4.1";
	static final byte[] KM_IV = "0123456789012345".getBytes(StandardCharsets.US_ASCII);

	final String caOrg;
	final String policy;
	final SecureRandom random = new SecureRandom();
	final KeyPair signKeys, encKeys;
	final X509Certificate signCert, encCert;
	/** reference number -> {authorisation code, user name} */
	final Map<String, String[]> users = new ConcurrentHashMap<>();
	/** hex transaction ID -> state of the exchange */
	final Map<String, Txn> txns = new ConcurrentHashMap<>();
	ServerSocket server;

	static class Txn {
		byte[] authCode;
		X509Certificate signer;
		byte[] lastNonce;
	}

	/** Refusal answered with an error message (body 23). */
	static class Refusal extends Exception {
		final int failInfo;
		Refusal(int failInfo, String text) { super(text); this.failInfo = failInfo; }
	}

	/**
	 * org names the CA (the O= of its certificates, e.g. "yessign"), policy the certificate policy
	 * OID put in issued certificates (an NPKI policy starts with 1.2.410.2).
	 */
	public StandInCA(String org, String policy) throws Exception
	{
		this.caOrg = org;
		this.policy = policy;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		signKeys = kpg.generateKeyPair();
		encKeys = kpg.generateKeyPair();
		X500Name caName = dn("CN=" + org + "CA Class 2, OU=AccreditedCA, O=" + caOrg + ", C=KR");
		signCert = build(caName, signKeys.getPublic(), caName, signKeys, 3650, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
		// The encryption certificate's O= differs from the issuing name, so a client matching the
		// user's issuer O= against its stored CA certificates finds the signing one.
		encCert = build(dn("CN=" + org + "CA KM, OU=KeyManagement, O=" + org + " KM, C=KR"), encKeys.getPublic(),
				caName, signKeys, 3650, false, KeyUsage.keyEncipherment, null);
	}

	public void register(String refNum, String authCode, String userName)
	{
		users.put(refNum, new String[] { authCode, userName });
	}

	public X509Certificate getSignCert() { return signCert; }

	/** Starts listening on the loopback address; port 0 takes a free port. */
	public int start(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "StandInCA");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	/** java com.lordara.standin.cmp.StandInCA port [org policyOID] [refNum authCode userName]... */
	public static void main(String[] args) throws Exception
	{
		int i = args.length % 3 == 0 ? 3 : 1;
		StandInCA ca = i == 3 ? new StandInCA(args[1], args[2]) : new StandInCA("yessign", "1.2.410.200005.1.1.1");
		for (; i + 2 < args.length; i += 3)
			ca.register(args[i], args[i + 1], args[i + 2]);
		int port = ca.start(Integer.parseInt(args[0]));
		System.out.println("Stand-in CA " + ca.caOrg + " on 127.0.0.1:" + port + " (cmp:// and http://), users " + ca.users.keySet());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transports

	void serve(Socket s)
	{
		try (Socket sock = s) {
			BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			in.mark(1);
			int first = in.read();
			in.reset();
			// Only a connection whose first byte is 'P' is served as HTTP. Method, path and every
			// header except Content-Length go unchecked, unlike a general HTTP server, and each
			// HTTP connection gets exactly one reply. Any other first byte is read as RFC 2510 TCP
			// framing, so an HTTP GET is misread as a length prefix.
			if (first == 'P') {
				serveHttp(in, out);
				return;
			}
			// RFC 2510 TCP: 4-byte length of the rest, a flag byte (0 = pkiMsg), then the DER.
			DataInputStream din = new DataInputStream(in);
			DataOutputStream dout = new DataOutputStream(out);
			while (true) {
				int len;
				try {
					len = din.readInt();
				} catch (IOException eof) {
					return;
				}
				int flag = din.readUnsignedByte();
				byte[] value = new byte[len - 1];
				din.readFully(value);
				byte[] reply = flag == 0 ? handle(value) : null;
				if (reply == null) {
					byte[] text = "unsupported message".getBytes(StandardCharsets.US_ASCII);
					dout.writeInt(text.length + 1);
					dout.writeByte(6);
					dout.write(text);
				} else {
					dout.writeInt(reply.length + 1);
					dout.writeByte(0);
					dout.write(reply);
				}
				dout.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void serveHttp(BufferedInputStream in, OutputStream out) throws IOException
	{
		int length = 0;
		String line;
		while (!(line = readLine(in)).isEmpty()) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		// The body size comes only from Content-Length. A request without that header, such as one
		// sent with chunked transfer coding, is read as empty and answered as a malformed
		// PKIMessage, where an HTTP/1.1 server would decode the chunks.
		byte[] body = new DataInputStream(in).readNBytes(length);
		byte[] reply = handle(body);
		out.write(("HTTP/1.1 200 OK\r\nContent-type: application/pkixcmp\r\nContent-Length: " + reply.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(reply);
		out.flush();
	}

	static String readLine(BufferedInputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.US_ASCII);
	}

	// ---------------------------------------------------------------- messages

	/** Answers one DER PKIMessage; a refusal becomes an error message signed by the CA. */
	byte[] handle(byte[] der)
	{
		PKIMessage req;
		try {
			req = PKIMessage.getInstance(der);
		} catch (Exception e) {
			return error(null, new Refusal(PKIFailureInfo.badDataFormat, "malformed PKIMessage"));
		}
		PKIHeader h = req.getHeader();
		try {
			String id = h.getTransactionID() == null ? "" : hex(h.getTransactionID().getOctets());
			Txn txn = txns.get(id);
			if (txn == null) {
				if (req.getBody().getType() == PKIBody.TYPE_CONFIRM)
					throw new Refusal(PKIFailureInfo.badRequest, "unknown transaction");
				txn = new Txn();
			}
			boolean mac = verifyProtection(req, txn);
			PKIBody body;
			switch (req.getBody().getType()) {
			case PKIBody.TYPE_GEN_MSG:
				body = new PKIBody(PKIBody.TYPE_GEN_REP, new GenMsgContent(new InfoTypeAndValue[] {
						new InfoTypeAndValue(new ASN1ObjectIdentifier(CA_PROT_ENC_CERT), cmpCert(signCert)),
						new InfoTypeAndValue(new ASN1ObjectIdentifier(CA_ENC_CERT), cmpCert(encCert)) }));
				break;
			case PKIBody.TYPE_INIT_REQ:
			case PKIBody.TYPE_KEY_UPDATE_REQ:
			case PKIBody.TYPE_KEY_RECOVERY_REQ:
				body = issue(req, txn, mac);
				break;
			// Only an RFC 2510 style pkiconf (body 19) from the client closes an exchange here. An
			// RFC 4210 certConf (body 24) falls to the default branch and is refused as an
			// unsupported body type.
			case PKIBody.TYPE_CONFIRM:
				if (!Arrays.equals(octets(h.getRecipNonce()), txn.lastNonce))
					throw new Refusal(PKIFailureInfo.badRecipientNonce, "confirmation for another reply");
				body = new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
				break;
			default:
				throw new Refusal(PKIFailureInfo.badRequest, "unsupported body type " + req.getBody().getType());
			}
			txns.put(id, txn);
			return reply(h, body, mac ? txn.authCode : null, txn);
		} catch (Refusal r) {
			return error(h, r);
		} catch (Exception e) {
			e.printStackTrace();
			return error(h, new Refusal(PKIFailureInfo.systemFailure, e.toString()));
		}
	}

	/**
	 * MAC: senderKID is the reference number and the key its authorisation code. Signature: the
	 * signer is the first extra certificate (or the one of this transaction) and must be issued
	 * here. Returns true for a MAC.
	 */
	boolean verifyProtection(PKIMessage req, Txn txn) throws Exception
	{
		PKIHeader h = req.getHeader();
		if (h.getProtectionAlg() == null || req.getProtection() == null)
			throw new Refusal(PKIFailureInfo.badMessageCheck, "message is not protected");
		byte[] part = new DERSequence(new ASN1Encodable[] { h, req.getBody() }).getEncoded(ASN1Encoding.DER);
		AlgorithmIdentifier alg = h.getProtectionAlg();
		if (alg.getAlgorithm().getId().equals(PBM)) {
			if (txn.authCode == null) {
				String refNum = new String(octets(h.getSenderKID()), StandardCharsets.US_ASCII);
				String[] user = users.get(refNum);
				if (user == null)
					throw new Refusal(PKIFailureInfo.badRequest, "unknown reference number");
				txn.authCode = user[0].getBytes(StandardCharsets.US_ASCII);
				txn.signer = null;
			}
			byte[] mac = pbm(PBMParameter.getInstance(alg.getParameters()), txn.authCode, part);
			if (!MessageDigest.isEqual(mac, req.getProtection().getOctets()))
				throw new Refusal(PKIFailureInfo.badMessageCheck, "wrong authorisation code");
			return true;
		}
		X509Certificate signer = txn.signer;
		if (req.getExtraCerts() != null && req.getExtraCerts().length > 0)
			signer = new JcaX509CertificateConverter().getCertificate(
					new X509CertificateHolder(req.getExtraCerts()[0].getX509v3PKCert()));
		if (signer == null)
			throw new Refusal(PKIFailureInfo.badMessageCheck, "no signer certificate");
		try {
			signer.verify(signCert.getPublicKey());
			signer.checkValidity();
		} catch (Exception e) {
			throw new Refusal(PKIFailureInfo.signerNotTrusted, "signer certificate not issued here");
		}
		if (!verify(alg, signer.getPublicKey(), part, req.getProtection().getOctets()))
			throw new Refusal(PKIFailureInfo.badMessageCheck, "bad signature");
		txn.signer = signer;
		return false;
	}

	/** ir, kur, krr: one certificate per request, the KM one (encrCert POP) encrypted to its key. */
	PKIBody issue(PKIMessage req, Txn txn, boolean mac) throws Exception
	{
		int type = req.getBody().getType();
		if (mac == (type == PKIBody.TYPE_KEY_UPDATE_REQ))
			throw new Refusal(PKIFailureInfo.badMessageCheck, type == PKIBody.TYPE_KEY_UPDATE_REQ
					? "kur must be signed with the old key" : "ir/krr must be MAC-protected");
		X500Name subject;
		String name;
		if (mac) {
			name = users.get(new String(octets(req.getHeader().getSenderKID()), StandardCharsets.US_ASCII))[1];
			subject = dn("CN=" + name + ", OU=personal4IB, O=" + caOrg + ", C=KR");
		} else {
			subject = X500Name.getInstance(txn.signer.getSubjectX500Principal().getEncoded());
			name = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
		}
		List<CertResponse> out = new ArrayList<>();
		for (CertReqMsg m : CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray()) {
			ASN1Integer reqId = m.getCertReq().getCertReqId();
			SubjectPublicKeyInfo spki = m.getCertReq().getCertTemplate().getPublicKey();
			if (spki == null)
				throw new Refusal(PKIFailureInfo.badCertTemplate, "no public key in the template");
			// Every template key is parsed as RSA. An EC or other key makes KeyFactory throw, and
			// handle turns that into a systemFailure error message for the whole request rather
			// than a per-request rejection.
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
			ProofOfPossession pop = m.getPop();
			if (pop != null && pop.getType() == ProofOfPossession.TYPE_KEY_ENCIPHERMENT
					&& POPOPrivKey.getInstance(pop.getObject()).getType() == POPOPrivKey.subsequentMessage
					&& SubsequentMessage.encrCert.equals(POPOPrivKey.getInstance(pop.getObject()).getValue())) {
				// Key management certificate: only the holder of the private key can read it.
				X509Certificate km = build(subject, pub, x500(signCert), signKeys, 365, false,
						KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, null);
				out.add(new CertResponse(reqId, new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(
						new CertOrEncCert(encrypt(km.getEncoded(), pub))), null));
				continue;
			}
			if (pop == null || pop.getType() != ProofOfPossession.TYPE_SIGNING_KEY) {
				out.add(rejected(reqId, PKIFailureInfo.badPOP, "a signature POP is required"));
				continue;
			}
			POPOSigningKey ps = POPOSigningKey.getInstance(pop.getObject());
			byte[] signed = ps.getPoposkInput() != null ? ps.getPoposkInput().getEncoded(ASN1Encoding.DER)
					: m.getCertReq().getEncoded(ASN1Encoding.DER);
			boolean ok = verify(ps.getAlgorithmIdentifier(), pub, signed, ps.getSignature().getOctets());
			if (ok && ps.getPoposkInput() != null)
				ok = ps.getPoposkInput().getPublicKey().equals(spki);
			if (ok && mac && ps.getPoposkInput() != null && ps.getPoposkInput().getPublicKeyMAC() != null) {
				PKMACValue v = ps.getPoposkInput().getPublicKeyMAC();
				ok = MessageDigest.isEqual(v.getValue().getOctets(), pbm(PBMParameter.getInstance(
						v.getAlgId().getParameters()), txn.authCode, spki.getEncoded(ASN1Encoding.DER)));
			}
			if (!ok) {
				out.add(rejected(reqId, PKIFailureInfo.badPOP, "proof of possession does not verify"));
				continue;
			}
			byte[] vid = null;
			AttributeTypeAndValue[] regInfo = m.getRegInfo();
			for (int i = 0; regInfo != null && i < regInfo.length; i++)
				if (regInfo[i].getType().getId().equals(EVID))
					vid = identifyData(name, regInfo[i].getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
			X509Certificate cert = build(subject, pub, x500(signCert), signKeys, 365, false,
					KeyUsage.digitalSignature | KeyUsage.nonRepudiation, vid);
			out.add(new CertResponse(reqId, new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(
					new CertOrEncCert(cmpCert(cert))), null));
		}
		CertResponse[] responses = out.toArray(new CertResponse[0]);
		// The krp keeps only the first response as the new certificate. Every later response that
		// carries a CertifiedKeyPair goes into the key pair history, and any rejections among them
		// are dropped from the reply.
		if (type == PKIBody.TYPE_KEY_RECOVERY_REQ) {
			// krp: the new signing certificate, then the KM pairs as key pair history.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(responses[0].getStatus());
			if (responses[0].getCertifiedKeyPair() != null)
				v.add(new DERTaggedObject(true, 0, responses[0].getCertifiedKeyPair().getCertOrEncCert().getCertificate()));
			ASN1EncodableVector hist = new ASN1EncodableVector();
			for (int i = 1; i < responses.length; i++)
				if (responses[i].getCertifiedKeyPair() != null)
					hist.add(responses[i].getCertifiedKeyPair());
			if (hist.size() > 0)
				v.add(new DERTaggedObject(true, 2, new DERSequence(hist)));
			return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP,
					KeyRecRepContent.getInstance(new DERSequence(v)));
		}
		return new PKIBody(type == PKIBody.TYPE_INIT_REQ ? PKIBody.TYPE_INIT_REP : PKIBody.TYPE_KEY_UPDATE_REP,
				new CertRepMessage(null, responses));
	}

	static CertResponse rejected(ASN1Integer reqId, int failInfo, String text)
	{
		return new CertResponse(reqId, new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text),
				new PKIFailureInfo(failInfo)));
	}

	/**
	 * The EVID { version, vidHashAlg, keyEncryptionAlg, recipient, encrypted HashContent } carries
	 * the HashContent { PrintableString idn, BIT STRING R } RSA-encrypted to the CA encryption
	 * certificate. The certificate gets IdentifyData { realName, { { VID { vidHashAlg,
	 * H(H(HashContent)) } } } } as the otherName 1.2.410.200004.10.1.1.
	 */
	byte[] identifyData(String name, byte[] evid) throws Exception
	{
		ASN1Sequence e = ASN1Sequence.getInstance(evid);
		AlgorithmIdentifier hashAlg = AlgorithmIdentifier.getInstance(e.getObjectAt(1));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, encKeys.getPrivate());
		byte[] hashContent = rsa.doFinal(ASN1OctetString.getInstance(e.getObjectAt(4)).getOctets());
		MessageDigest md = MessageDigest.getInstance(hashAlg.getAlgorithm().getId(), BC);
		byte[] vid = md.digest(md.digest(hashContent));
		return new DERSequence(new ASN1Encodable[] { new DERUTF8String(name),
				new DERSequence(new DERSequence(new DERSequence(new ASN1Encodable[] {
						hashAlg, new DEROctetString(vid) }))) }).getEncoded(ASN1Encoding.DER);
	}

	/** A random SEED key, RSA-wrapped to the requester's key; the data SEED-CBC with the fixed IV. */
	EncryptedValue encrypt(byte[] data, PublicKey to) throws Exception
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(KM_IV));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, to);
		return new EncryptedValue(null,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(KM_IV)),
				new DERBitString(rsa.doFinal(key)), new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
				null, new DERBitString(seed.doFinal(data)));
	}

	/** The reply header echoes the transaction and answers the sender's nonce with a fresh one. */
	byte[] reply(PKIHeader rh, PKIBody body, byte[] authCode, Txn txn) throws Exception
	{
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		PKIHeaderBuilder hb = new PKIHeaderBuilder(rh.getPvno().intValueExact(),
				new GeneralName(x500(signCert)), rh.getSender());
		hb.setTransactionID(octets(rh.getTransactionID()));
		hb.setSenderNonce(nonce);
		hb.setRecipNonce(octets(rh.getSenderNonce()));
		hb.setMessageTime(new ASN1GeneralizedTime(new Date()));
		if (body.getType() == PKIBody.TYPE_GEN_REP)
			hb.setFreeText(new PKIFreeText(new String[] { "key_size=2048", "enc_cert_avail=true" }));
		if (txn != null)
			txn.lastNonce = nonce;
		CMPCertificate[] extra = null;
		byte[] prot;
		if (authCode != null) {
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			PBMParameter p = new PBMParameter(salt, new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26")), 1024,
					new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.5.5.8.1.2")));
			hb.setProtectionAlg(new AlgorithmIdentifier(new ASN1ObjectIdentifier(PBM), p));
			PKIHeader h = hb.build();
			prot = pbm(p, authCode, new DERSequence(new ASN1Encodable[] { h, body }).getEncoded(ASN1Encoding.DER));
			return new PKIMessage(h, body, new DERBitString(prot)).getEncoded(ASN1Encoding.DER);
		}
		hb.setProtectionAlg(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption));
		hb.setSenderKID(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(signCert.getPublicKey()).getKeyIdentifier());
		PKIHeader h = hb.build();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(signKeys.getPrivate());
		s.update(new DERSequence(new ASN1Encodable[] { h, body }).getEncoded(ASN1Encoding.DER));
		extra = new CMPCertificate[] { cmpCert(signCert) };
		return new PKIMessage(h, body, new DERBitString(s.sign()), extra).getEncoded(ASN1Encoding.DER);
	}

	byte[] error(PKIHeader rh, Refusal r)
	{
		try {
			PKIBody body = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection,
					new PKIFreeText(r.getMessage()), new PKIFailureInfo(r.failInfo))));
			if (rh == null)
				rh = new PKIHeader(PKIHeader.CMP_1999, PKIHeader.NULL_NAME, PKIHeader.NULL_NAME);
			return reply(rh, body, null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** RFC 4210 password-based MAC: key = OWF^n(secret || salt), then the MAC over data. */
	static byte[] pbm(PBMParameter p, byte[] secret, byte[] data) throws Exception
	{
		MessageDigest owf = MessageDigest.getInstance(p.getOwf().getAlgorithm().getId(), BC);
		byte[] salt = p.getSalt().getOctets();
		byte[] k = Arrays.copyOf(secret, secret.length + salt.length);
		System.arraycopy(salt, 0, k, secret.length, salt.length);
		for (int i = p.getIterationCount().intValueExact(); i > 0; i--)
			k = owf.digest(k);
		Mac mac = Mac.getInstance(p.getMac().getAlgorithm().getId(), BC);
		mac.init(new SecretKeySpec(k, mac.getAlgorithm()));
		return mac.doFinal(data);
	}

	static boolean verify(AlgorithmIdentifier alg, PublicKey key, byte[] data, byte[] sig)
	{
		try {
			Signature s = Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(alg), BC);
			s.initVerify(key);
			s.update(data);
			return s.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	X509Certificate build(X500Name subject, PublicKey pub, X500Name issuer, KeyPair issuerKeys, int days,
			boolean ca, int usage, byte[] identifyData) throws Exception
	{
		long now = System.currentTimeMillis();
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random).add(BigInteger.ONE),
				new Date(now - 60000), new Date(now + days * 86400000L), subject, pub);
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
		b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		if (ca)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		else
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
					new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		if (identifyData != null)
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
					new OtherName(new ASN1ObjectIdentifier(VID_OTHERNAME), ASN1Primitive.fromByteArray(identifyData)))));
		X509CertificateHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()));
		return new JcaX509CertificateConverter().getCertificate(h);
	}

	/** An RFC 2253 string in the usual reading order, encoded most general RDN first. */
	static X500Name dn(String s)
	{
		return X500Name.getInstance(new X500Principal(s).getEncoded());
	}

	static X500Name x500(X509Certificate c)
	{
		return X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
	}

	static CMPCertificate cmpCert(X509Certificate c) throws Exception
	{
		return CMPCertificate.getInstance(c.getEncoded());
	}

	static byte[] octets(ASN1OctetString o)
	{
		return o == null ? null : o.getOctets();
	}

	static String hex(byte[] b)
	{
		return new BigInteger(1, b).toString(16) + ":" + b.length;
	}
}
