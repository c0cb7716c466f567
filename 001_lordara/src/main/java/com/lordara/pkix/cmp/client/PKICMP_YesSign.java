package com.lordara.pkix.cmp.client;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkix.cmp.CertRepMessage;
import com.lordara.pkix.cmp.CertResponse;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.transport.HttpTransport;
import com.lordara.pkix.cmp.client.transport.TcpTransport;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.IOException;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CMP client of a CA (cmp://host:port over TCP, or http://host:port/caName): the CA certificates
 * (genm), a first certificate (ir), its renewal with the old key (genm, kur) and the confirmation.
 * Keys and certificates are kept in an in-memory key store under the caller's aliases; an
 * encryption (KM) pair sits under alias + ENC_CERT_SURFIX.
 */
public class PKICMP_YesSign
{
	public static final String ENC_CERT_SURFIX = "_enc";
	/** The free-text entry of a CA that also issues an encryption certificate. */
	public static final String ENC_CERT_AVAIL = "enc_cert_avail";
	static final String PBM = "1.2.840.113533.7.66.13";

	static {
		// The formatter and the key encryption name the provider.
		LordaraProvider.changeMode();
	}

	public KeyStore keyStore;
	public int version;
	public URI uri;
	/** The POP signature algorithm; "" follows the key size. */
	public String signAlgorithm = "";
	/** name=value entries of the CA's free text (key_size...). */
	public Hashtable freeText = new Hashtable();

	public PKICMP_YesSign(int version, URI uri) throws CMPException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException
	{
		if (!"cmp".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))
			throw new CMPException(4, "not supported scheme[" + uri + "]");
		this.version = version;
		this.uri = uri;
		keyStore = KeyStore.getInstance("PKCS12", LordaraProvider.NAME);
		keyStore.load(null, null);
	}

	/**
	 * Puts the CA certificates (files; null leaves them to requestPreKUR) and the user's
	 * certificate and key, opened by the caller with password, into the key store.
	 */
	public void initKeyStore(String caAlias, String caCertPath, String caEncCertPath, X509Certificate userCert,
			PrivateKey userKey, char[] password, String alias, String aliasPass) throws Exception
	{
		if (caCertPath != null)
			keyStore.setCertificateEntry(caAlias, x509CertificateInfo.loadCertificateFromFile(caCertPath));
		if (caEncCertPath != null)
			keyStore.setCertificateEntry(caAlias + ENC_CERT_SURFIX, x509CertificateInfo.loadCertificateFromFile(caEncCertPath));
		keyStore.setKeyEntry(alias, userKey, aliasPass.toCharArray(), new Certificate[] { userCert });
	}

	/** genm type 1: the CA's signing and encryption certificates, under caAlias. */
	public void requestGetCACert(String caAlias, String refNum, String authCode) throws CMPException
	{
		Vector param = new Vector();
		param.add(caAlias);
		param.add(refNum);
		param.add(authCode);
		requestGENM(1, param);
	}

	/** genm type 2, signed with the old key: the CA certificates before a renewal. */
	public void requestPreKUR(String userAlias, String oldPasswd) throws CMPException
	{
		Vector param = new Vector();
		param.add(userAlias);
		param.add(oldPasswd);
		requestGENM(2, param);
	}

	public void requestIR(String userAlias, String oldPasswd, String idn, String caAlias, String oriId, String refNum,
			int requestNum) throws CMPException
	{
		requestIR(userAlias, oldPasswd, idn, caAlias, oriId, refNum, requestNum, null);
	}

	/**
	 * ir: oriId (the reference number) is the senderKID and refNum (the authorisation code) the MAC
	 * secret. With an adapter, the adapter holds the key and signs the POP.
	 */
	public void requestIR(String userAlias, String oldPasswd, String idn, String caAlias, String oriId, String refNum,
			int requestNum, PKICMPAdapter adapter) throws CMPException
	{
		requestCertificate(userAlias, oldPasswd, idn, caAlias, oriId, refNum, requestNum, adapter, 0);
	}

	/** ir (0) or krr (9), MAC-protected, then the certificates are stored under userAlias. */
	void requestCertificate(String userAlias, String oldPasswd, String idn, String caAlias, String oriId, String refNum,
			int requestNum, PKICMPAdapter adapter, int bodyType) throws CMPException
	{
		CMPContext context = newContext(requestNum, idn);
		setFromKeyStore(context, keyStore, null, oldPasswd, caAlias);
		context.setSenderKID(oriId.getBytes());
		context.setAuthCode(refNum.getBytes());
		PKIMessage request;
		try {
			if (adapter != null)
				context.setSignPubKey(adapter.getPublicKey());
			request = PKIMessageFormatter_YesSign.format(context, 0, adapter);
			if (bodyType != 0) {
				request.setContent(bodyType, request.getContentBody());
				PKIMessageFormatter_YesSign.protectMessage(context, request);
			}
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(1, "on formatting request[" + e + "]");
		}
		exchange(context, request, bodyType + 1);
		store(context, userAlias, oldPasswd);
	}

	/** kur signed with the old key of userAlias; the new pair replaces the old one. */
	public void requestKUR(String userAlias, String oldPasswd, String idn, int requestNum) throws CMPException
	{
		CMPContext context = newContext(requestNum, idn);
		setFromKeyStore(context, keyStore, userAlias, oldPasswd, null);
		PKIMessage request;
		try {
			request = PKIMessageFormatter_YesSign.format(context, 7);
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(1, "on formatting request[" + e + "]");
		}
		exchange(context, request, 8);
		store(context, userAlias, oldPasswd);
	}

	/**
	 * genm type 1 (param: CA alias, reference number, authorisation code) or 2 (param: user alias,
	 * password). Stores the CA certificates and returns { number of certificates the CA issues }.
	 */
	public Vector requestGENM(int type, Vector param) throws CMPException
	{
		CMPContext context = new CMPContext(version);
		context.setURI(uri);
		if (type == 1) {
			GeneralName sender = new GeneralName();
			sender.set(1, " ");
			context.setSender(sender);
			context.setCAAlias((String) param.elementAt(0));
			context.setSenderKID(((String) param.elementAt(1)).getBytes());
			context.setAuthCode(((String) param.elementAt(2)).getBytes());
		} else if (type == 2) {
			setFromKeyStore(context, keyStore, (String) param.elementAt(0), (String) param.elementAt(1), null);
		} else {
			throw new CMPException(4, "not supported type");
		}
		context.setGENMType(type);
		PKIMessage response;
		try {
			response = exchange(context, PKIMessageFormatter_YesSign.format(context, 21), 22);
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(1, "on formatting request[" + e + "]");
		}
		parseFreeText(response.getHeader().getFreeText().toString());
		Vector vec = new Vector();
		vec.add(freeText.containsKey(ENC_CERT_AVAIL) ? 2 : 1);
		GeneralMessage generalMessage = (GeneralMessage) response.getContentBody();
		X509Certificate[] certs = new X509Certificate[2];
		try {
			for (int i = 0; i < generalMessage.size(); i++) {
				String typeId = generalMessage.getTypeIdAt(i).get();
				if (typeId.equals("1.3.6.1.5.5.7.4.1"))
					certs[0] = new X509CertImpl(generalMessage.getValueAt(i));
				else if (typeId.equals("1.2.410.200005.1.10.1"))
					certs[1] = new X509CertImpl(generalMessage.getValueAt(i));
			}
			if (certs[0] == null || certs[1] == null)
				throw new CMPException(1, "not all ca cert are received");
			if (context.getCAAlias() == null)
				context.setCAAlias("caCertAlias");
			keyStore.setCertificateEntry(context.getCAAlias(), certs[0]);
			keyStore.setCertificateEntry(context.getCAAlias() + ENC_CERT_SURFIX, certs[1]);
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(3, "on saving ca certs[" + e + "]");
		}
		return vec;
	}

	public byte[] getUserCert(String userAlias) throws CMPException
	{
		try {
			return keyStore.getCertificate(userAlias).getEncoded();
		} catch (Exception e) {
			throw new CMPException(3, "no certificate under " + userAlias + "[" + e + "]");
		}
	}

	/**
	 * The private key of userAlias as an NPKI key file: PKCS#8 (keeping its VID random attribute)
	 * encrypted under seedCBCWithSHA1 (1.2.410.200004.1.15) with password.
	 */
	public byte[] getEncUserPrivateKey(String userAlias, String aliasPass, char[] password) throws CMPException
	{
		try {
			PrivateKey key = (PrivateKey) keyStore.getKey(userAlias, aliasPass.toCharArray());
			if (key == null)
				throw new CMPException(3, "no private key under " + userAlias);
			PrivateKeyInfo pki = new PrivateKeyInfo(key);
			AlgorithmID algoID = new AlgorithmID("1.2.410.200004.1.15");
			AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
			byte[] salt = new byte[8];
			SecureRandom.getInstance("FIPS186-2Appendix3", LordaraProvider.NAME).nextBytes(salt);
			params.init(new PBEParameterSpec(salt, 2048));
			algoID.setParameter(params.getEncoded());
			return new EncryptedPrivateKeyInfo(pki, new PBEKeySpec(password), algoID).getEncoded();
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(3, "on encrypting private key[" + e + "]");
		}
	}

	/**
	 * With caAlias: the CA certificates stored under it. Else the user's certificate and key under
	 * userAlias, the CA whose O= is its issuer's, and the user's encryption pair if any.
	 */
	public void setFromKeyStore(CMPContext context, KeyStore store, String userAlias, String oldPasswd, String CAAlias)
			throws CMPException
	{
		try {
			if (CAAlias != null && store.isCertificateEntry(CAAlias)) {
				setIssuer(context, store, CAAlias);
				return;
			}
			if (userAlias != null && store.isKeyEntry(userAlias)) {
				X509CertImpl signCert = toolkitCert(store.getCertificate(userAlias));
				context.setUserAlias(userAlias);
				context.setOldSignCertificate(signCert);
				context.setOldSignPubKey(signCert.getPublicKey());
				context.setOldSignPrivKey((PrivateKey) store.getKey(userAlias, oldPasswd.toCharArray()));
				context.setSenderKID(new SubjectKeyIdentifier(signCert.getExtensionValue("2.5.29.14")).getKID());
				context.setSender(new GeneralName("DN:" + signCert.getSubjectDN().getName()));
				String issuerO = organization(signCert.getIssuerDN().toString());
				for (Enumeration e = store.aliases(); e.hasMoreElements();) {
					String a = (String) e.nextElement();
					if (!a.endsWith(ENC_CERT_SURFIX) && store.isCertificateEntry(a) && issuerO.equalsIgnoreCase(
							organization(((X509Certificate) store.getCertificate(a)).getSubjectDN().toString()))) {
						setIssuer(context, store, a);
						break;
					}
				}
				if (store.isKeyEntry(userAlias + ENC_CERT_SURFIX)) {
					X509CertImpl encCert = toolkitCert(store.getCertificate(userAlias + ENC_CERT_SURFIX));
					context.setOldEncCertificate(encCert);
					context.setOldEncPubKey(encCert.getPublicKey());
					context.setOldEncPrivKey((PrivateKey) store.getKey(userAlias + ENC_CERT_SURFIX, oldPasswd.toCharArray()));
				} else {
					context.setRequestCertNum(1);
				}
				return;
			}
			throw new CMPException(3, "no such key or cerfiticate entry");
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(3, "fail to retrive key pair from keystore[" + e + "]");
		}
	}

	/** The formatter reads the DNs of the old certificates as the toolkit's Name. */
	private static X509CertImpl toolkitCert(Certificate cert) throws Exception
	{
		return cert instanceof X509CertImpl ? (X509CertImpl) cert : new X509CertImpl(cert.getEncoded());
	}

	private static void setIssuer(CMPContext context, KeyStore store, String caAlias) throws Exception
	{
		X509CertImpl issuerSignCert = (X509CertImpl) store.getCertificate(caAlias);
		context.setIssuerSignCert(issuerSignCert);
		context.setRecipientDN(issuerSignCert.getSubjectDN().toString());
		context.setRecipientKID(new SubjectKeyIdentifier(issuerSignCert.getExtensionValue("2.5.29.14")).getKID());
		Certificate issuerEncCert = store.getCertificate(caAlias + ENC_CERT_SURFIX);
		if (issuerEncCert == null)
			throw new CMPException(3, "no encryption CA cert!");
		context.setIssuerEncCert(issuerEncCert);
		context.setCAAlias(caAlias);
	}

	/** The value of O= in a printed DN, or "". */
	private static String organization(String dn)
	{
		for (String rdn : dn.split(",\\s*"))
			if (rdn.startsWith("O="))
				return rdn.substring(2);
		return "";
	}

	/** cmp: TCP with RFC 2510 framing; http: net.HttpCmpTransport. */
	public CMPTransport getTransport(CMPContext context) throws CMPException
	{
		URI u = context.getURI() != null ? context.getURI() : uri;
		if ("cmp".equals(u.getScheme()))
			return new TcpTransport(u.getHost(), u.getPort());
		try {
			return new HttpTransport(new URL(u.toString()));
		} catch (IOException e) {
			throw new CMPException(4, "not supported uri[" + u + "]");
		}
	}

	/**
	 * The reply must belong to this transaction, answer our nonce, be of the expected body type
	 * and carry a valid protection: the MAC with the authorisation code, or the signature of the
	 * CA (its stored certificate, else the one it sends that issued the user's old certificate).
	 * An error body is the CA's refusal.
	 */
	public void checkMsg(CMPContext context, PKIMessage response, int bodyType) throws CMPException
	{
		PKIHeader header = response.getHeader();
		if (!Arrays.equals(header.getTransacID(), context.getTransactionID()))
			throw new CMPException(1, "transactionID of the reply does not match");
		if (response.getBodyType() == 23)
			checkPKIStatusInfo((PKIStatusInfo) response.getContentBody());
		if (response.getBodyType() != bodyType)
			throw new CMPException(1, "expected body type " + bodyType + ", but this time[" + response.getBodyType() + "]");
		if (!Arrays.equals(header.getRecipNonce(), context.getSenderNonce()))
			throw new CMPException(1, "recipNonce of the reply does not match");
		boolean valid;
		try {
			AlgorithmID alg = header.getProtectionAlg();
			if (alg == null) {
				valid = false;
			} else if (PBM.equals(alg.getAlg())) {
				valid = context.getAuthCode() != null && response.verify(context.getAuthCode());
			} else {
				X509Certificate ca = context.getIssuerSignCert();
				if (ca == null && context.getOldSignCertificate() != null)
					for (X509Certificate extra : response.getExtraCertificates())
						if (issued(context.getOldSignCertificate(), extra)) {
							ca = extra;
							break;
						}
				valid = ca != null && response.verify(ca.getPublicKey());
			}
		} catch (Exception e) {
			valid = false;
		}
		if (!valid)
			throw new CMPException(1, "protection of the reply does not verify");
		context.setRecipientNonce(header.getSenderNonce());
	}

	private static boolean issued(X509Certificate cert, X509Certificate issuer)
	{
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Only accepted (0) and grantedWithMods (1) pass; anything else is the CA's refusal. */
	public void checkPKIStatusInfo(PKIStatusInfo status) throws CMPException
	{
		int s = status.getStatus().intValue();
		if (s == 0 || s == 1)
			return;
		String text = status.getStatusString() == null || status.getStatusString().size() == 0 ? ""
				: status.getStatusString().getStringAtUTF8(0).getString();
		int failInfo = status.getFailInfo() == null ? 0 : status.getFailInfo().intValue();
		throw new CMPException(1, "CA refused[status " + s + ", failInfo " + failInfo + "] " + text, s, failInfo);
	}

	/** Takes the name=value lines of the CA's free text. */
	public void parseFreeText(String text)
	{
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				freeText.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	CMPContext newContext(int requestNum, String idn)
	{
		CMPContext context = new CMPContext(version);
		context.setURI(uri);
		context.setRequestCertNum(requestNum);
		context.setIdn(idn);
		context.setSignAlgorithm(signAlgorithm);
		context.setFreeText(freeText);
		return context;
	}

	/**
	 * Sends the request and checks the reply. A certificate reply's certificates go into the
	 * context (the encryption one decrypted with the new encryption key) and are confirmed.
	 */
	PKIMessage exchange(CMPContext context, PKIMessage request, int replyType) throws CMPException
	{
		CMPTransport transport = getTransport(context);
		try {
			PKIMessage response = transport.process(request);
			PKIMessageDump.dumpFile(response, "reply_" + replyType + ".dump");
			checkMsg(context, response, replyType);
			if (replyType == 22)
				return response;
			CertRepMessage certRepMessage = (CertRepMessage) response.getContentBody();
			if (certRepMessage.nOfResponses() != context.getRequestCertNum())
				throw new CMPException(1, "expected number of response is " + context.getRequestCertNum()
						+ ", but this time[" + certRepMessage.nOfResponses() + "]");
			CertResponse resp = certRepMessage.responseAt(0);
			checkPKIStatusInfo(resp.getStatusInfo());
			context.setSignCertificate(resp.getIssuedCert());
			if (context.getRequestCertNum() == 2) {
				CertResponse resp2 = certRepMessage.responseAt(1);
				checkPKIStatusInfo(resp2.getStatusInfo());
				EncryptedValue encCert = resp2.getCertifiedKeyPair().getEncryptedCert();
				context.setEncCertificate(new X509CertImpl(encCert.getData(context.getEncPrivKey())));
			}
			transport.process(PKIMessageFormatter_YesSign.format(context, 19));
			return response;
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(1, "on processing message[" + e + "]");
		} finally {
			transport.close();
		}
	}

	/** The new certificates with their keys (an adapter's key stays with the adapter). */
	void store(CMPContext context, String userAlias, String password) throws CMPException
	{
		try {
			if (context.getSignPrivKey() != null)
				keyStore.setKeyEntry(userAlias, context.getSignPrivKey(), password.toCharArray(),
						new Certificate[] { context.getSignCertificate() });
			else
				keyStore.setCertificateEntry(userAlias, context.getSignCertificate());
			if (context.getRequestCertNum() == 2)
				keyStore.setKeyEntry(userAlias + ENC_CERT_SURFIX, context.getEncPrivKey(), password.toCharArray(),
						new Certificate[] { context.getEncCertificate() });
		} catch (Exception e) {
			throw new CMPException(3, "on saving private key and cert into keystore[" + e + "]");
		}
	}
}
