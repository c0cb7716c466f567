/*
 * Runs the CMP clients end to end against a CA started once for the class on a free loopback port,
 * and checks what the clients store. The CA registers nine reference numbers, each with an
 * authorisation code and a real name, and the tests use separate references. checkIssued and
 * assertVid check an issued certificate and its password-encrypted key: the CA signature, the
 * issuer, the policy, a sign-and-verify round trip and the VID in IdentifyData. Further tests
 * cover renewal from existing keys, a USIM key store, HTTP transport, refused requests, and the
 * client's own message and status checks.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.x509.IdentifyData;
import com.lordara.core.x509.X509CertImpl;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.util.URI;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.lordara.standin.cmp.MemoryUSIM;
import com.lordara.standin.cmp.StandInCA;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import static org.junit.Assert.*;

/** The CMP clients against the stand-in CA on a free loopback port. */
public class CMPClientTest
{
	/**
	 * IDN is the identity number bound into the VID; ALIAS and ALIAS_PASS name the key store
	 * entry; PASSWORD encrypts the exported private keys.
	 */
	static final String IDN = "1234561234567", ALIAS = "User", ALIAS_PASS = "user0909";
	static final char[] PASSWORD = "secret12!".toCharArray();
	/**
	 * The tests pick a CA alias by index, using 0 and 4 here.
	 */
	static final String[] CA_NAME = { "yessignCA", "crossCert", "signKorea", "LordaraCA", "signgateCA", "inipassCA" };
	static StandInCA ca;
	static String cmp;

	@BeforeClass
	public static void startCA() throws Exception
	{
		ca = new StandInCA("yessign", "1.2.410.200005.1.1.1");
		// Registers references 1000000001 to 1000000009, each with AUTHCODEn and the real name
		// usern, for example 1000000007 with AUTHCODE7 and user7.
		for (int i = 1; i <= 9; i++)
			ca.register("100000000" + i, "AUTHCODE" + i, "user" + i);
		// start(0) binds a free port and returns it, which completes the cmp URI.
		cmp = "cmp://127.0.0.1:" + ca.start(0);
	}

	@AfterClass
	public static void stopCA() throws Exception
	{
		ca.stop();
	}

	static X509Certificate x509(byte[] der) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** The certificate is the CA's, NPKI-listed, carries the VID of (idn, R); the key opens with the password. */
	static PrivateKey checkIssued(byte[] der, byte[] encKey, String idn) throws Exception
	{
		X509Certificate cert = x509(der);
		// This throws unless the CA's signing key signed the certificate.
		cert.verify(ca.getSignCert().getPublicKey());
		assertTrue(cert.getIssuerDN().toString().contains("O=yessign,"));
		assertTrue(new X509CertImpl(der).getPolicy().contains("1.2.410.2"));
		PrivateKey key = INIHandlerKeyPair.loadPrivateKey(encKey, PASSWORD);
		// Signing with the decrypted key and verifying with the certificate's key shows that the
		// two form a pair.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(der);
		byte[] sig = s.sign();
		s.initVerify(cert.getPublicKey());
		s.update(der);
		assertTrue(s.verify(sig));
		// A null idn skips the VID check; the key-management certificates are checked this way.
		if (idn != null)
			assertVid(der, idn, INIHandlerKeyPair.getVIDRandom(encKey, PASSWORD, false));
		return key;
	}

	/** The certificate's VID (in IdentifyData) is H(H(HashContent { idn, r })). */
	static void assertVid(byte[] der, String idn, byte[] r) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// HashContent is the DER SEQUENCE of idn as a PrintableString and r as a BIT STRING,
		// hashed twice with SHA-256.
		byte[] hc = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(r) }).getEncoded();
		assertArrayEquals(md.digest(md.digest(hc)), new X509CertImpl(der).getVid());
	}

	/** CA codes 1, 2, 6 (and SignKorea's 3, the same exchanges) differ only in the CA alias. */
	@Test
	public void issuesCertificateAndNPKIKey() throws Exception
	{
		PKICMP_YesSign client = new PKICMP_YesSign(1, new URI(cmp));
		// Every issuing test here fetches the CA certificate before sending its request.
		client.requestGetCACert(CA_NAME[0], "1000000001", "AUTHCODE1");
		client.requestIR(ALIAS, ALIAS_PASS, IDN, CA_NAME[0], "1000000001", "AUTHCODE1", 1);
		checkIssued(client.getUserCert(ALIAS), client.getEncUserPrivateKey(ALIAS, ALIAS_PASS, PASSWORD), IDN);
	}

	@Test
	public void signGateIssuesSignAndKMPairThenReissuesAndRenews() throws Exception
	{
		PrivateKey key = null, kmKey = null;
		byte[] cert = null, km = null;
		// The same reference and code serve both passes, first an IR and then a KRR reissue, and
		// each pass checks both the signing pair and the key-management pair.
		for (boolean reissue : new boolean[] { false, true }) {
			PKICMP_SignGate client = new PKICMP_SignGate(1, new URI(cmp));
			client.requestGetCACert(CA_NAME[4], "1000000005", "AUTHCODE5");
			if (reissue)
				client.requestKRR(ALIAS, ALIAS_PASS, IDN, CA_NAME[4], "1000000005", "AUTHCODE5", 2);
			else
				client.requestIR(ALIAS, ALIAS_PASS, IDN, CA_NAME[4], "1000000005", "AUTHCODE5", 2);
			cert = client.getUserCert(ALIAS);
			key = checkIssued(cert, client.getEncUserPrivateKey(ALIAS, ALIAS_PASS, PASSWORD), IDN);
			km = client.getUserEncCert(ALIAS);
			kmKey = checkIssued(km, client.getEncUserEncPrivateKey(ALIAS, ALIAS_PASS, PASSWORD), null);
			// Bit 2 of X.509 KeyUsage is keyEncipherment.
			assertTrue(new X509CertImpl(km).getKeyUsage()[2]);
		}
		// Renewal of both pairs, from certificates as the JDK reads them.
		PKICMP_SignGate client = new PKICMP_SignGate(1, new URI(cmp));
		// The key store is built from the second pass's certificates and keys, under the new alias
		// me with password pw.
		client.initKeyStore(CA_NAME[4], null, null, x509(cert), key, x509(km), kmKey, PASSWORD, "me", "pw");
		// requestPreKUR comes before requestKUR in every renewal here.
		client.requestPreKUR("me", "pw");
		client.requestKUR("me", "pw", IDN, 2);
		checkIssued(client.getUserCert("me"), client.getEncUserPrivateKey("me", "pw", PASSWORD), IDN);
		checkIssued(client.getUserEncCert("me"), client.getEncUserEncPrivateKey("me", "pw", PASSWORD), null);
		// The key-management key has to be replaced on renewal, not carried over.
		assertNotEquals(x509(km).getPublicKey(), x509(client.getUserEncCert("me")).getPublicKey());
	}

	@Test
	public void refusesWrongAuthorisationCodeAndUnknownReference() throws Exception
	{
		// Each case holds a reference number, a code and the text expected in the guide message.
		String[][] cases = { { "1000000006", "WRONG", "wrong authorisation code" }, { "9999999999", "AUTHCODE6", "unknown reference number" } };
		for (String[] c : cases) {
			try {
				new PKICMP_YesSign(1, new URI(cmp)).requestGetCACert(CA_NAME[0], c[0], c[1]);
				fail();
			} catch (CMPException e) {
				assertEquals(PKIStatus.REJECTION, e.getClassCode());
				assertTrue(e.getGuideMessage(), e.getGuideMessage().contains(c[2]));
			}
		}
	}

	@Test
	public void renewsWithOldKeyAndCertificate() throws Exception
	{
		PKICMP_YesSign issuer = new PKICMP_YesSign(1, new URI(cmp));
		issuer.requestGetCACert(CA_NAME[0], "1000000007", "AUTHCODE7");
		issuer.requestIR(ALIAS, ALIAS_PASS, IDN, CA_NAME[0], "1000000007", "AUTHCODE7", 1);
		X509Certificate old = x509(issuer.getUserCert(ALIAS));
		PrivateKey oldKey = INIHandlerKeyPair.loadPrivateKey(issuer.getEncUserPrivateKey(ALIAS, ALIAS_PASS, PASSWORD), PASSWORD);

		PKICMP_YesSign client = new PKICMP_YesSign(1, new URI(cmp));
		// This initKeyStore overload takes only a signing pair.
		client.initKeyStore(CA_NAME[0], null, null, old, oldKey, PASSWORD, "me", "pw");
		client.requestPreKUR("me", "pw");
		client.requestKUR("me", "pw", IDN, 1);
		byte[] renewed = client.getUserCert("me");
		checkIssued(renewed, client.getEncUserPrivateKey("me", "pw", PASSWORD), IDN);
		X509Certificate cert = x509(renewed);
		assertEquals(old.getSubjectX500Principal(), cert.getSubjectX500Principal());
		assertNotEquals(old.getPublicKey(), cert.getPublicKey());
		// The real name registered for reference 7 survives renewal.
		assertEquals("user7", realName(renewed));
	}

	/** The realName of the certificate's IdentifyData. */
	static String realName(byte[] der) throws Exception
	{
		GeneralNames names = GeneralNames.fromExtensions(new X509CertificateHolder(der).getExtensions(), Extension.subjectAlternativeName);
		IdentifyData id = new IdentifyData();
		// The first subjectAltName entry is an OtherName whose value is the encoded IdentifyData.
		id.decode(OtherName.getInstance(names.getNames()[0].getName()).getValue().toASN1Primitive().getEncoded());
		return id.getRealName();
	}

	@Test
	public void issuesOverHttp() throws Exception
	{
		// The http scheme with a CA path selects HTTP transport, and this request takes no
		// identity number.
		PKICMP client = new PKICMP(2, new URI(cmp.replace("cmp:", "http:") + "/LordaraCA"));
		client.requestIR(ALIAS, ALIAS_PASS, "LORDARA_CA", "1000000008", "AUTHCODE8", 2048);
		// An empty idn still runs the VID check, which here hashes the empty string.
		checkIssued(client.getUserCert(ALIAS), client.getEncUserPrivateKey(ALIAS, ALIAS_PASS, PASSWORD), "");
	}

	@Test
	public void issuesAndRenewsThroughUSIM() throws Exception
	{
		// The 1024 given here reappears below as the checked modulus length.
		MemoryUSIM usim = new MemoryUSIM(1024);
		USIM_PKICMP_YesSign client = new USIM_PKICMP_YesSign(1, new URI(cmp), usim);
		client.requestGetCACert(CA_NAME[0], "1000000009", "AUTHCODE9");
		client.requestIR(ALIAS, ALIAS_PASS, IDN, CA_NAME[0], "1000000009", "AUTHCODE9", 1);
		// The certificate is read from the USIM rather than from the client.
		X509Certificate cert = (X509Certificate) usim.getSelectedUserCertificate();
		cert.verify(ca.getSignCert().getPublicKey());
		assertEquals(1024, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(cert.getPublicKey());
		s.update(IDN.getBytes());
		// The key pair is checked by signing through the USIM.
		assertTrue(s.verify(usim.signWithUserKey(IDN.getBytes(), "SHA256withRSA")));
		// The VID random also comes from the USIM.
		assertVid(cert.getEncoded(), IDN, usim.getUserRandom());

		client.requestPreKUR(ALIAS, ALIAS_PASS);
		client.requestKUR(ALIAS, ALIAS_PASS, IDN, 1);
		X509Certificate renewed = (X509Certificate) usim.getSelectedUserCertificate();
		assertEquals(cert.getSubjectX500Principal(), renewed.getSubjectX500Principal());
		assertNotEquals(cert.getPublicKey(), renewed.getPublicKey());
	}

	/** A genp for the context's exchange, MAC-protected with secret, as read from the wire. */
	static PKIMessage reply(CMPContext context, byte[] transactionID, byte[] secret) throws Exception
	{
		PKIMessage m = new PKIMessage();
		// Transaction ID and recipient nonce echo the context, so only the changes the test makes
		// on purpose fail checkMsg.
		m.getHeader().setTransacID(transactionID);
		m.getHeader().setRecipNonce(context.getSenderNonce());
		m.getHeader().setSenderNonce(new byte[16]);
		m.getHeader().setProtectionAlgOmit(false);
		m.setContent(22, new GeneralMessage());
		PBMParameter p = new PBMParameter();
		p.setETRIParam();
		// The MAC is keyed with secret under the parameters set by setETRIParam.
		m.mac(secret, new AlgorithmID("1.2.840.113533.7.66.13", p.getEncoded()));
		// Decoding the encoding again gives the message in the form a client would receive it.
		return new PKIMessage(m.getEncoded());
	}

	@Test
	public void checksProtectionTransactionAndStatus() throws Exception
	{
		PKICMP_YesSign client = new PKICMP_YesSign(1, new URI(cmp));
		CMPContext context = new CMPContext(1);
		context.setAuthCode("AUTHCODE1".getBytes());
		// The context generates its transaction ID and sender nonce here, as a request would, so
		// the reply can echo them.
		byte[] id = context.genTransactionID();
		context.genSenderNonce();
		client.checkMsg(context, reply(context, id, "AUTHCODE1".getBytes()), 22);

		// With the wrong MAC secret and the right ID, the check fails on protection; with the
		// right secret and a different ID, it fails on transactionID.
		String[][] bad = { { "AUTHCODE2", "protection" }, { "AUTHCODE1", "transactionID" } };
		for (String[] b : bad) {
			try {
				client.checkMsg(context, reply(context, b[1].equals("protection") ? id : new byte[16], b[0].getBytes()), 22);
				fail();
			} catch (CMPException e) {
				assertTrue(e.getGuideMessage(), e.getGuideMessage().contains(b[1]));
			}
		}
		// A grantedWithMods status must not throw.
		client.checkPKIStatusInfo(new PKIStatusInfo(PKIStatus.grantedWithMods));
		try {
			client.checkPKIStatusInfo(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("no"), new PKIFailureInfo(PKIFailureInfo.badPOP)));
			fail();
		} catch (CMPException e) {
			// The failure info bit is reported as the method code.
			assertEquals(PKIFailureInfo.badPOP, e.getMethodCode());
		}
	}
}
