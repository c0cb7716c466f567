/*
 * Holds the state of one CMP exchange, filled in steps by PKICMP_YesSign. newContext sets the URI,
 * certificate count, idn, signing algorithm and free text, and setFromKeyStore adds the CA
 * certificates and the user's old keys. The formatter then draws the transaction ID and sender
 * nonce, and checkMsg compares the reply against them and records the reply's nonce. exchange puts
 * the issued certificates here and store writes them to the key store.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.x509.X509CertImpl;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * The state of one CMP exchange: who talks to whom, the keys and certificates involved, and the
 * transaction ID and nonces the formatter generates and the client checks against the reply.
 */
public class CMPContext
{
	/**
	 * Static, so every context draws its IDs and nonces from one generator rather than creating
	 * one per exchange.
	 */
	private static final SecureRandom random = new SecureRandom();

	private int version;
	private URI uri;
	private byte[] authCode;
	private String caAlias;
	private String userAlias;
	private String idn;
	private int keysize = -1;
	/**
	 * exchange requires the reply to hold exactly this many responses and reads the second as the
	 * encrypted KM certificate only when it is 2; setFromKeyStore resets it to 1 when the user has
	 * no encryption pair.
	 */
	private int requestCertNum = 1;
	/**
	 * requestGENM sets 1 to fetch the CA certificates with a MAC or 2 to fetch them signed with
	 * the old key.
	 */
	private int genmType;
	// 0 would mark the POP as RA-verified; clients prove possession by signature.
	private int signPopMode = 1;
	/**
	 * setSignAlgorithm turns null into "", so this is never null.
	 */
	private String signAlgorithm = "";
	/**
	 * newContext passes the client's own table, so key_size put there by PKICMP.requestIR, or
	 * parsed from a genm reply, is the same object the formatter reads.
	 */
	private Hashtable freeText = new Hashtable();
	private EVID evid;
	private AlgorithmID protectionAlgID;

	/**
	 * Replaced by requestGENM type 1 and by setFromKeyStore, which uses the old certificate's
	 * subject DN.
	 */
	private GeneralName sender = new GeneralName();
	private GeneralName recipient;
	private byte[] senderKID;
	private byte[] recipientKID;
	private byte[] transactionID;
	private byte[] senderNonce;
	/**
	 * Set by checkMsg from the reply's senderNonce, and only after that reply's protection has
	 * verified.
	 */
	private byte[] recipientNonce;

	private X509CertImpl issuerSignCert;
	/**
	 * getIssuerEncCert casts this to X509CertImpl, so only that type can be read back.
	 */
	private Certificate issuerEncCert;
	private int signCertReqID;
	private int encCertReqID;
	private PublicKey signPubKey;
	private PrivateKey signPrivKey;
	/**
	 * exchange decrypts the returned KM certificate with the matching private key, so the new
	 * encryption pair must be set before the reply arrives.
	 */
	private PublicKey encPubKey;
	private PrivateKey encPrivKey;
	private X509Certificate signCertificate;
	private Certificate encCertificate;
	/**
	 * setFromKeyStore fills this old pair from the key store, and checkMsg uses the old signing
	 * certificate to find the CA among the reply's extra certificates.
	 */
	private X509CertImpl oldSignCertificate;
	private PublicKey oldSignPubKey;
	private PrivateKey oldSignPrivKey;
	private X509Certificate oldEncCertificate;
	private PublicKey oldEncPubKey;
	private PrivateKey oldEncPrivKey;

	public CMPContext(int version)
	{
		this.version = version;
	}

	/** A fresh 16-byte transaction ID, kept for the check of the reply and the confirmation. */
	public byte[] genTransactionID()
	{
		transactionID = new byte[16];
		random.nextBytes(transactionID);
		// The field keeps the original for the check of the reply, and callers get a copy, so
		// changing the returned array cannot alter what checkMsg compares.
		return transactionID.clone();
	}

	/** A fresh 16-byte sender nonce, which the reply must return as its recipNonce. */
	public byte[] genSenderNonce()
	{
		senderNonce = new byte[16];
		random.nextBytes(senderNonce);
		// Same pattern as the transaction ID: checkMsg requires the reply's recipNonce to equal
		// this stored value.
		return senderNonce.clone();
	}

	/** The recipient as a directory name. */
	public void setRecipientDN(String dn)
	{
		// Choice 4 of GeneralName is directoryName. A new object is created, so a GeneralName
		// passed earlier to setRecipient is not changed; setIssuer calls this with the CA
		// certificate's subject DN.
		recipient = new GeneralName();
		recipient.set(4, dn);
	}

	public int getVersion() { return version; }
	public URI getURI() { return uri; }
	public void setURI(URI uri) { this.uri = uri; }
	public byte[] getAuthCode() { return authCode; }
	public void setAuthCode(byte[] authCode) { this.authCode = authCode; }
	public String getCAAlias() { return caAlias; }
	public void setCAAlias(String caAlias) { this.caAlias = caAlias; }
	public void setUserAlias(String userAlias) { this.userAlias = userAlias; }
	public String getIdn() { return idn; }
	public void setIdn(String idn) { this.idn = idn; }
	/** -1: take key_size from the CA's free text. */
	public int getKeysize() { return keysize; }
	public void setKeysize(int keysize) { this.keysize = keysize; }
	public int getRequestCertNum() { return requestCertNum; }
	public void setRequestCertNum(int n) { this.requestCertNum = n; }
	public int getGENMType() { return genmType; }
	public void setGENMType(int type) { this.genmType = type; }
	public int getSignPopMode() { return signPopMode; }
	public String getSignAlgorithm() { return signAlgorithm; }
	public void setSignAlgorithm(String alg) { this.signAlgorithm = alg == null ? "" : alg; }
	public Hashtable getFreeText() { return freeText; }
	public void setFreeText(Hashtable freeText) { this.freeText = freeText; }
	/** Null: the formatter builds the EVID itself. */
	public EVID getEVID() { return evid; }
	public AlgorithmID getProtectionAlgID() { return protectionAlgID; }
	public void setProtectionAlgID(AlgorithmID alg) { this.protectionAlgID = alg; }

	public GeneralName getSender() { return sender; }
	public void setSender(GeneralName sender) { this.sender = sender; }
	public GeneralName getRecipient() { return recipient; }
	public void setRecipient(GeneralName recipient) { this.recipient = recipient; }
	public byte[] getSenderKID() { return senderKID; }
	public void setSenderKID(byte[] kid) { this.senderKID = kid; }
	public byte[] getRecipientKID() { return recipientKID; }
	public void setRecipientKID(byte[] kid) { this.recipientKID = kid; }
	public byte[] getTransactionID() { return transactionID; }
	public byte[] getSenderNonce() { return senderNonce; }
	public byte[] getRecipientNonce() { return recipientNonce; }
	public void setRecipientNonce(byte[] nonce) { this.recipientNonce = nonce; }

	public X509CertImpl getIssuerSignCert() { return issuerSignCert; }
	public void setIssuerSignCert(X509CertImpl cert) { this.issuerSignCert = cert; }
	public X509CertImpl getIssuerEncCert() { return (X509CertImpl) issuerEncCert; }
	public void setIssuerEncCert(Certificate cert) { this.issuerEncCert = cert; }
	public void setSignCertReqID(int id) { this.signCertReqID = id; }
	public void setEncCertReqID(int id) { this.encCertReqID = id; }
	public PublicKey getSignPubKey() { return signPubKey; }
	public void setSignPubKey(PublicKey key) { this.signPubKey = key; }
	/**
	 * Null after an adapter request, where the adapter keeps the key; store then saves only the
	 * certificate under the alias.
	 */
	public PrivateKey getSignPrivKey() { return signPrivKey; }
	public void setSignPrivKey(PrivateKey key) { this.signPrivKey = key; }
	public void setEncPubKey(PublicKey key) { this.encPubKey = key; }
	public PrivateKey getEncPrivKey() { return encPrivKey; }
	public void setEncPrivKey(PrivateKey key) { this.encPrivKey = key; }
	public X509Certificate getSignCertificate() { return signCertificate; }
	public void setSignCertificate(X509Certificate cert) { this.signCertificate = cert; }
	public Certificate getEncCertificate() { return encCertificate; }
	public void setEncCertificate(Certificate cert) { this.encCertificate = cert; }
	public X509CertImpl getOldSignCertificate() { return oldSignCertificate; }
	public void setOldSignCertificate(X509CertImpl cert) { this.oldSignCertificate = cert; }
	public void setOldSignPubKey(PublicKey key) { this.oldSignPubKey = key; }
	public PrivateKey getOldSignPrivKey() { return oldSignPrivKey; }
	public void setOldSignPrivKey(PrivateKey key) { this.oldSignPrivKey = key; }
	public X509Certificate getOldEncCertificate() { return oldEncCertificate; }
	public void setOldEncCertificate(X509Certificate cert) { this.oldEncCertificate = cert; }
	public void setOldEncPubKey(PublicKey key) { this.oldEncPubKey = key; }
	public void setOldEncPrivKey(PrivateKey key) { this.oldEncPrivKey = key; }
}
