/*
 * Checks certificate reading, certification path validation, and revocation status through CRL,
 * OCSPGD and VFSVR; every certificate, CRL and server is created by the test itself. setUp makes a
 * temporary directory and starts a CRL distribution point that serves its "dp" folder over HTTP on
 * a loopback port. It then generates four RSA key pairs and issues a root, a CA, a non-CA
 * intermediate and several user certificates. Finally it writes the DER files, two CRLs and the
 * properties files the validator reads. cert and crl take the signing key separately from the
 * issuer name, which is how signatures that must fail are produced. Before each test the CRL store
 * singleton is cleared, so CRLs cached by one test cannot answer for another.
 */
package com.lordara.cpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.core.exception.INICoreException;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.cpv.crl.CRLChecker;
import com.lordara.cpv.crl.manager.CRLManager;
import com.lordara.cpv.crl.manager.CRLStoreManager;
import com.lordara.cpv.exception.CertRevokedException;
import com.lordara.cpv.exception.CertSigVerifyFailException;
import com.lordara.cpv.exception.CertTimeVerifyFailException;
import com.lordara.cpv.exception.ExplicitPolicyRequiredException;
import com.lordara.cpv.exception.MaxPathLengthLimitException;
import com.lordara.cpv.exception.NotCACertificateException;
import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.vfsvf.VFSVRClient;
import com.lordara.cpv.vfsvf.VFSVRException;
import com.lordara.cpv.wrapper.CPVWrapper;
import com.lordara.inibase.util.oid.CertOIDUtil;
import com.lordara.standin.cpv.CRLDirectory;
import com.lordara.standin.cpv.CRLDistributionPoint;
import com.lordara.standin.cpv.OCSPGDGateway;
import com.lordara.standin.cpv.StatusList;
import com.lordara.standin.cpv.VFSVRServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Certificate information, path validation and the CRL, OCSPGD and VFSVR status checks, against
 * the stand-in servers on loopback ports, with certificates and CRLs made here.
 */
public class CpvTest {
	/**
	 * The policy every user certificate carries; the CA certificates from setUp carry a different
	 * one, and CertOIDUtil is configured to accept only this one.
	 */
	static final String POLICY = "1.2.410.200005.1.1.1";
	/**
	 * Hashed together with vidRandom into each user certificate's identity data; checkVID must
	 * match it and reject a number differing in the last digit.
	 */
	static final String IDN = "8001011234567";
	static final long DAY = 86400000L;
	/**
	 * Taken once so that all validity periods and CRL dates share one reference time.
	 */
	static final Date NOW = new Date();

	/**
	 * Files written under crlDir are served by dp, so "dp/x" on disk is base + "x" over HTTP.
	 */
	static File dir, crlDir;
	static CRLDistributionPoint dp;
	static String base;
	/**
	 * otherKp signs whatever must not verify: the forged user certificate, the forged CRL, and the
	 * non-CA intermediate together with its child.
	 */
	static KeyPair rootKp, caKp, userKp, otherKp;
	static X509Certificate root, ca, user, revokedUser, suspendedUser, badSig, expired, notCa, underNotCa;
	/**
	 * Filled with fresh random bytes in setUp, so the identity data differs on each run.
	 */
	static byte[] vidRandom = new byte[20];
	static X500Name rootName = new X500Name("C=KR,O=Lordara,CN=Root CA"), caName = new X500Name("C=KR,O=Lordara,CN=Lordara CA");

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("cpv").toFile();
		crlDir = new File(dir, "dp");
		crlDir.mkdirs();
		// Port 0 lets the server pick a free port, which is read back with getPort to build base;
		// the certificates embed URLs that contain that port.
		dp = new CRLDistributionPoint(0, crlDir).start();
		base = "http://127.0.0.1:" + dp.getPort() + "/";
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		rootKp = kpg.generateKeyPair();
		caKp = kpg.generateKeyPair();
		userKp = kpg.generateKeyPair();
		otherKp = kpg.generateKeyPair();
		new java.security.SecureRandom().nextBytes(vidRandom);

		// The root is self-signed and has no issuer certificate, so it gets no authority key
		// identifier and no distribution point.
		root = cert(rootName, rootKp.getPublic(), rootName, rootKp.getPrivate(), null, 1, 0, true, null, "2.5.29.32.0");
		ca = cert(caName, caKp.getPublic(), rootName, rootKp.getPrivate(), root, 2, 0, true, "root.crl", "2.5.29.32.0");
		user = cert(userName("user"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 100, 0, false, "ca.crl", POLICY);
		revokedUser = cert(userName("revoked"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 101, 0, false, "ca.crl", POLICY);
		suspendedUser = cert(userName("held"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 102, 0, false, "ca.crl", POLICY);
		// badSig names the CA as issuer and links to it, but it is signed with otherKp, so its
		// signature fails under the CA's key.
		badSig = cert(userName("forged"), userKp.getPublic(), caName, otherKp.getPrivate(), ca, 103, 0, false, "ca.crl", POLICY);
		// startDays -800 gives validity from NOW minus 801 days to NOW minus 435 days, a period
		// already over.
		expired = cert(userName("expired"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 104, -800, false, "ca.crl", POLICY);
		X500Name midName = new X500Name("C=KR,O=Lordara,CN=Not a CA");
		// notCa is issued straight by the root without the CA flag; cert still adds keyCertSign to
		// its key usage, so only the basic constraint stops it from issuing underNotCa.
		notCa = cert(midName, otherKp.getPublic(), rootName, rootKp.getPrivate(), root, 3, 0, false, null, "2.5.29.32.0");
		underNotCa = cert(userName("under"), userKp.getPublic(), midName, otherKp.getPrivate(), notCa, 105, 0, false, null, POLICY);

		write("root.der", root.getEncoded());
		write("ca.der", ca.getEncoded());
		write("notca.der", notCa.getEncoded());
		write("dp/root.crl", crl(rootName, rootKp.getPrivate(), 1, null, null));
		// ca.crl revokes serial 101 for key compromise and puts 102 on hold; root.crl lists
		// nothing, so the CA itself is not revoked.
		write("dp/ca.crl", crl(caName, caKp.getPrivate(), 1, null, null, 101, CRLReason.keyCompromise, 102, CRLReason.certificateHold));
		write("crl.properties", ("crl.store.path=" + path("crls") + "\n").getBytes());
		// The status manager is set under the "crl." prefix; the tests pass "crl" as validate's
		// third argument when they want it used.
		write("cpv.properties", ("TrustAnchor=" + path("root.der") + "\nCACert=" + path("ca.der") + "," + path("notca.der")
				+ "\ncrl.CertStatusManager=CRL\ncrl.CertStatusConfPath=" + path("crl.properties") + "\n").getBytes());
	}

	@AfterClass
	public static void tearDown() {
		dp.stop();
	}

	@Before
	public void freshCRLStore() {
		// Drops the CRLStoreManager singleton so that no store, with its cached CRLs, carries over
		// from an earlier test.
		CRLStoreManager.instance = null;
	}

	static X500Name userName(String cn) {
		return new X500Name("C=KR,O=Lordara,OU=Personal,CN=" + cn);
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	static void write(String name, byte[] data) throws Exception {
		Files.write(new File(dir, name).toPath(), data);
	}

	static X509Certificate cert(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer, X509Certificate issuerCert,
			long serial, int startDays, boolean isCA, String crlFile, String policy) throws Exception {
		// A plain CA flag with no path length limit.
		return cert(subject, key, issuer, signer, issuerCert, serial, startDays, new BasicConstraints(isCA), crlFile, policy);
	}

	static X509Certificate cert(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer, X509Certificate issuerCert,
			long serial, int startDays, BasicConstraints constraints, String crlFile, String policy) throws Exception {
		boolean isCA = constraints.isCA();
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		// Validity runs from one day before NOW plus startDays days to 365 days after that offset;
		// startDays 0 gives yesterday until a year from NOW.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
				new Date(NOW.getTime() + startDays * DAY - DAY), new Date(NOW.getTime() + (startDays + 365) * DAY), subject, key);
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
		// Only certificates given an issuer certificate get an authority key identifier, taken
		// from it; the root and the self-signed certificates in pathFailures have none.
		if (issuerCert != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerCert));
		b.addExtension(Extension.basicConstraints, true, constraints);
		// CAs get certificate and CRL signing; end entities get digital signature and
		// non-repudiation, plus certificate signing when issued straight by root.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(isCA ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | (issuerCert == root ? KeyUsage.keyCertSign : 0)));
		b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		// A crlFile containing ":" is used as a full URI, as in the LDAP test; otherwise it is a
		// file name under base.
		if (crlFile != null)
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlFile.contains(":") ? crlFile : base + crlFile))), null, null) }));
		// End-entity certificates also get an OCSP address, the clientAuth extended key usage, and
		// a subject alternative name whose other name carries identifyData.
		if (!isCA) {
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ocsp"))));
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
					new DERSequence(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identifyData())))));
		}
		// The signing key is independent of the issuer name, so a certificate can name an issuer
		// whose key did not sign it.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** IdentifyData with the VID: SHA-256(SHA-256(HashContent {idn, R})). */
	static DERSequence identifyData() throws Exception {
		// HashContent is the identity number as a PrintableString and the random bytes as a BIT
		// STRING, DER encoded.
		byte[] hashContent = new DERSequence(new DERPrintableString(IDN), new DERBitString(vidRandom)).getEncoded();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] vid = md.digest(md.digest(hashContent));
		// The hash algorithm sits in explicit tag 0, followed by the VID octets.
		DERSequence vidSeq = new DERSequence(new DERTaggedObject(true, 0, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new DEROctetString(vid));
		DERSequence userInfo = new DERSequence(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1"), vidSeq);
		return new DERSequence(new DERUTF8String("User"), new DERSequence(userInfo));
	}

	/** A CRL listing (serial, reason) pairs; deltaOf makes a delta CRL of that base number. */
	static byte[] crl(X500Name issuer, PrivateKey key, long number, Long deltaOf, String freshest, long... revoked) throws Exception {
		// Dated one day before NOW, with the next update seven days after, so the CRL is current
		// while the tests run.
		X509v2CRLBuilder b = new X509v2CRLBuilder(issuer, new Date(NOW.getTime() - DAY));
		b.setNextUpdate(new Date(NOW.getTime() + 7 * DAY));
		b.addExtension(Extension.cRLNumber, false, new ASN1Integer(number));
		if (deltaOf != null)
			b.addExtension(Extension.deltaCRLIndicator, true, new ASN1Integer(deltaOf));
		if (freshest != null)
			b.addExtension(Extension.freshestCRL, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + freshest))), null, null) }));
		// revoked is read in pairs, serial then reason code: (101, keyCompromise, 102,
		// certificateHold) adds two entries, both dated one day before NOW.
		for (int i = 0; i < revoked.length; i += 2)
			b.addCRLEntry(BigInteger.valueOf(revoked[i]), new Date(NOW.getTime() - DAY), (int) revoked[i + 1]);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
	}

	/**
	 * Asks one status manager of the given type, with its configuration file, about cert; the
	 * returned table holds RETURN_CODE and, in the DB query case, an INFO map.
	 */
	static Hashtable status(String type, String conf, X509Certificate cert) throws Exception {
		return x509CertificateInfo.checkCertStatus(null, new String[] { type }, new String[] { conf }, null, cert, null, null, null);
	}

	/**
	 * Validates with the shared cpv.properties and returns the cause of the INICoreException; a
	 * return without an exception, true or false, fails the test.
	 */
	static Throwable validationFailure(X509Certificate cert, String mgr) throws Exception {
		try {
			x509CertificateInfo.validate(cert, path("cpv.properties"), mgr);
		} catch (INICoreException e) {
			return e.getCause();
		}
		fail("validated: " + cert.getSubjectX500Principal());
		return null;
	}

	@Test
	public void certificateInfo() throws Exception {
		String pem = x509CertificateInfo.X509CertificateToPem(user);
		write("dp/user.pem", pem.getBytes());
		write("user.der", user.getEncoded());
		write("dp/user.der", user.getEncoded());
		// The same certificate is read five ways: from DER bytes, from PEM text, from a DER file,
		// and as PEM and DER fetched from the distribution point.
		X509Certificate[] loaded = { x509CertificateInfo.loadCertificate(user.getEncoded()), x509CertificateInfo.loadCertificate(pem),
				x509CertificateInfo.loadCertificateFromFile(path("user.der")), x509CertificateInfo.loadCertFromURL(base + "user.pem"),
				x509CertificateInfo.loadCertFromURL(base + "user.der") };
		for (X509Certificate c : loaded)
			assertEquals(user.getSerialNumber(), c.getSerialNumber());
		X509Certificate c = loaded[0];
		// getSubjectDN returns only the common name here.
		assertEquals("user", x509CertificateInfo.getSubjectDN(c));
		assertEquals(POLICY, x509CertificateInfo.getCertOID(c));
		assertEquals(POLICY, x509CertificateInfo.getCertificatePolicy(c));
		assertEquals("http://127.0.0.1/ocsp", x509CertificateInfo.getAuthorityInfoAccess(c));
		assertEquals(base + "ca.crl", x509CertificateInfo.getCRLDistPoints(c));
		HashMap usages = new HashMap();
		usages.put("1.3.6.1.5.5.7.3.2", "clientAuth");
		usages.put("1.3.6.1.5.5.7.3.1", "serverAuth");
		// The map gives labels for extended key usage OIDs; the label of the one found is then
		// read back from static state through getKeyUsageText.
		x509CertificateInfo.getX509ExtensionInfo(c, usages);
		assertEquals("clientAuth", x509CertificateInfo.getKeyUsageText().toString());
		assertTrue(x509CertificateInfo.verifyCert(c, ca));

		// checkVID takes the random bytes Base64 encoded and recomputes the VID from them and the
		// identity number given.
		byte[] r64 = Base64.getEncoder().encode(vidRandom);
		assertTrue(new x509CertificateInfo().checkVID(c, IDN, r64));
		assertFalse(new x509CertificateInfo().checkVID(c, "8001011234568", r64));
	}

	@Test
	public void pathValidates() throws Exception {
		assertTrue(x509CertificateInfo.validate(user, path("cpv.properties"), null));
		Properties p = new Properties();
		p.setProperty("TrustAnchor", path("root.der"));
		p.setProperty("CACert", path("ca.der"));
		// CPVWrapper can be built directly from Properties; the trust anchor and the one CA
		// certificate are enough for user.
		CPVWrapper cpv = new CPVWrapper(p, null);
		CertPathValidateResult r = cpv.validate(user);
		assertEquals(root, r.getTrustAnchorCert());
		assertEquals(userKp.getPublic(), r.getPublicKey());
		assertTrue(r.getPolicyTree().toString().contains(POLICY));
		// an identity's policy must then be carried by the path
		assertNotNull(cpv.validate(user, POLICY));
		try {
			// A required policy that the path does not carry is reported as
			// ExplicitPolicyRequiredException inside INICoreException.
			cpv.validate(user, "1.2.410.200005.1.1.5");
			fail();
		} catch (INICoreException e) {
			assertTrue(e.getCause() instanceof ExplicitPolicyRequiredException);
		}
		// the CRL status of each certificate below the anchor is asked
		assertTrue(x509CertificateInfo.validate(user, path("cpv.properties"), "crl"));
	}

	@Test
	public void pathFailures() throws Exception {
		// Each failing certificate maps to its own cause: wrong signer, expired validity, an
		// intermediate without the CA flag, and serial 101 revoked by ca.crl.
		assertTrue(validationFailure(badSig, null) instanceof CertSigVerifyFailException);
		assertTrue(validationFailure(expired, null) instanceof CertTimeVerifyFailException);
		assertTrue(validationFailure(underNotCa, null) instanceof NotCACertificateException);
		assertTrue(validationFailure(revokedUser, "crl") instanceof CertRevokedException);
		// a self-signed certificate under a CA's or the root's name is checked against that issuer's key
		assertTrue(validationFailure(cert(caName, otherKp.getPublic(), caName, otherKp.getPrivate(), null, 107, 0, false, null, POLICY), null)
				instanceof CertSigVerifyFailException);
		assertTrue(validationFailure(cert(rootName, otherKp.getPublic(), rootName, otherKp.getPrivate(), null, 108, 0, false, null, POLICY), null)
				instanceof CertSigVerifyFailException);
		// a CRL that no trusted CA signed decides nothing
		X509Certificate u = cert(userName("forged crl"), userKp.getPublic(), caName,
				caKp.getPrivate(), ca, 106, 0, false, "forged.crl", POLICY);
		// forged.crl names the CA as issuer but is signed with otherKp.
		write("dp/forged.crl", crl(caName, otherKp.getPrivate(), 1, null, null));
		assertTrue(validationFailure(u, "crl") instanceof UndeterminedCertStatusException);
		// no path to a trust anchor without the CA certificate
		Properties p = new Properties();
		p.setProperty("TrustAnchor", path("root.der"));
		// Given Properties instead of a file path, validate reports the missing path by returning
		// false rather than throwing.
		assertFalse(x509CertificateInfo.validate(user, p, null));
	}

	@Test
	public void pathLengthConstraint() throws Exception {
		// a CA with path length 0 may issue no CA below it
		X500Name subName = new X500Name("C=KR,O=Lordara,CN=Sub CA");
		// limited reuses the CA's name and key, so sub, signed with caKp, chains to it; its path
		// length of 0 forbids any CA below it.
		X509Certificate limited = cert(caName, caKp.getPublic(), rootName, rootKp.getPrivate(), root, 4, 0, new BasicConstraints(0), null, "2.5.29.32.0");
		X509Certificate sub = cert(subName, otherKp.getPublic(), caName, caKp.getPrivate(), limited, 5, 0, true, null, "2.5.29.32.0");
		write("limited.der", limited.getEncoded());
		write("sub.der", sub.getEncoded());
		Properties p = new Properties();
		p.setProperty("TrustAnchor", path("root.der"));
		// Both CA certificates are supplied, so the path root, limited, sub, user can be built and
		// fails only on the length limit.
		p.setProperty("CACert", path("limited.der") + "," + path("sub.der"));
		try {
			new CPVWrapper(p, null).validate(cert(userName("deep"), userKp.getPublic(), subName, otherKp.getPrivate(), sub, 300, 0, false, null, POLICY));
			fail();
		} catch (INICoreException e) {
			assertTrue(e.getCause() instanceof MaxPathLengthLimitException);
		}
	}

	@Test
	public void crlStatusThenCache() throws Exception {
		// Each CRL test uses its own store directory, so CRLs stored by other tests do not decide.
		write("crl1.properties", ("crl.store.path=" + path("crls1") + "\n").getBytes());
		String conf = path("crl1.properties");
		// A good certificate gives 000, serial 101 gives 938, and the held serial 102 gives 939.
		assertEquals("000", status("CRL", conf, user).get("RETURN_CODE"));
		assertEquals("938", status("CRL", conf, revokedUser).get("RETURN_CODE"));
		assertEquals("939", status("CRL", conf, suspendedUser).get("RETURN_CODE"));
		// The port is saved so the restarted server comes back on the same one, since every
		// certificate's distribution point URL contains it.
		int port = dp.getPort();
		dp.stop();
		try {
			// the stored CRL answers while the distribution point is down
			assertEquals("938", status("CRL", conf, revokedUser).get("RETURN_CODE"));
			// With the singleton cleared and an empty store directory, no CRL is available, and
			// the status comes back 940.
			CRLStoreManager.instance = null;
			write("crl2.properties", ("crl.store.path=" + path("empty") + "\n").getBytes());
			assertEquals("940", status("CRL", path("crl2.properties"), user).get("RETURN_CODE"));
			// no CRL to decide by: CRLChecker does not call the certificate good
			assertTrue(new CRLChecker(user).isRevoked());
		} finally {
			// Restarted in finally so that later tests can still fetch from base.
			dp = new CRLDistributionPoint(port, crlDir).start();
		}
	}

	@Test
	public void crlOverLdap() throws Exception {
		File ldapDir = new File(dir, "ldap");
		ldapDir.mkdirs();
		Files.copy(new File(crlDir, "ca.crl").toPath(), new File(ldapDir, "ca.crl").toPath());
		CRLDirectory ldap = new CRLDirectory(0, ldapDir).start();
		try {
			// An LDAP URL with the CA's name, the ;binary attribute and base scope; cert uses it
			// unchanged because it contains ":".
			String uri = "ldap://127.0.0.1:" + ldap.getPort() + "/cn=Lordara%20CA,o=Lordara,c=KR?certificateRevocationList;binary?base";
			// Serial 101 is revoked in ca.crl, so 938 shows the CRL came over LDAP, the only
			// source this certificate names.
			X509Certificate u = cert(userName("ldap"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 101, 0, false, uri, POLICY);
			write("crl4.properties", ("crl.store.path=" + path("crls4") + "\n").getBytes());
			assertEquals("938", status("CRL", path("crl4.properties"), u).get("RETURN_CODE"));
		} finally {
			ldap.stop();
		}
	}

	@Test
	public void deltaCRL() throws Exception {
		X509Certificate u = cert(userName("delta"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 200, 0, false, "base.crl", POLICY);
		X509Certificate v = cert(userName("removed"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 201, 0, false, "base.crl", POLICY);
		// Base CRL 5 holds 201 on hold and points to delta.crl; delta 6 applies to base 5, revokes
		// 200 and removes 201 from hold, so u is revoked and v is good.
		write("dp/base.crl", crl(caName, caKp.getPrivate(), 5, null, "delta.crl", 201, CRLReason.certificateHold));
		write("dp/delta.crl", crl(caName, caKp.getPrivate(), 6, 5L, null, 200, CRLReason.keyCompromise, 201, CRLReason.removeFromCRL));
		write("crl3.properties", ("crl.store.path=" + path("crls3") + "\n").getBytes());
		assertEquals("938", status("CRL", path("crl3.properties"), u).get("RETURN_CODE"));
		assertEquals("000", status("CRL", path("crl3.properties"), v).get("RETURN_CODE"));
		// the base CRL still decides when its delta CRL cannot be fetched
		X509Certificate w = cert(userName("no delta"), userKp.getPublic(), caName, caKp.getPrivate(), ca, 202, 0, false, "base2.crl", POLICY);
		// base2.crl points to a delta file that was not written, yet its own entry for 202 still
		// gives 938.
		write("dp/base2.crl", crl(caName, caKp.getPrivate(), 7, null, "missing.crl", 202, CRLReason.keyCompromise));
		assertEquals("938", status("CRL", path("crl3.properties"), w).get("RETURN_CODE"));

		java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
		X509CRL full = (X509CRL) cf.generateCRL(new java.io.FileInputStream(path("dp/base.crl")));
		X509CRL delta = (X509CRL) cf.generateCRL(new java.io.FileInputStream(path("dp/delta.crl")));
		// The base comes first: the reversed order fails, and a base numbered 4, below the delta's
		// indicator of 5, does not match either.
		assertTrue(CRLManager.checkCRLMatch(full, delta));
		assertFalse(CRLManager.checkCRLMatch(delta, full));
		X509CRL old = (X509CRL) cf.generateCRL(new java.io.ByteArrayInputStream(crl(caName, caKp.getPrivate(), 4, null, null)));
		assertFalse(CRLManager.checkCRLMatch(old, delta));
	}

	@Test
	public void ocspgd() throws Exception {
		StatusList list = new StatusList();
		// Statuses are keyed by serial; the valid entry also carries an identity number and a user
		// id, which the DB query case returns.
		list.put(BigInteger.valueOf(101), StatusList.REVOKED, null, null);
		list.put(BigInteger.valueOf(102), StatusList.SUSPENDED, null, null);
		list.put(BigInteger.valueOf(100), StatusList.VALID, "8001011234567", "user01");
		OCSPGDGateway gw = new OCSPGDGateway(0, list);
		gw.start();
		try {
			// The gateway address and the one issuer DN it serves; certificates from other issuers
			// cannot be asked about.
			String settings = "OCSPGD.IP=127.0.0.1\nOCSPGD.Port=" + gw.getPort() + "\nOCSPGD.Issuer.1=CN=Lordara CA\n";
			write("ocspgd.properties", settings.getBytes());
			String conf = path("ocspgd.properties");
			assertEquals("000", status("OCSPGD", conf, user).get("RETURN_CODE"));
			assertEquals("938", status("OCSPGD", conf, revokedUser).get("RETURN_CODE"));
			assertEquals("939", status("OCSPGD", conf, suspendedUser).get("RETURN_CODE"));
			// an issuer that is not listed makes the manager unusable
			assertEquals("940", status("OCSPGD", conf, ca).get("RETURN_CODE"));

			// With DBQuery=1, the answer's INFO map also carries the user id stored for the
			// serial.
			write("ocspgd2.properties", (settings + "OCSPGD.DBQuery=1\n").getBytes());
			Hashtable r = status("OCSPGD", path("ocspgd2.properties"), user);
			assertEquals("000", r.get("RETURN_CODE"));
			assertEquals("user01", ((HashMap) r.get("INFO")).get("scs_ocspgd_user_id"));
			assertEquals("938", status("OCSPGD", path("ocspgd2.properties"), revokedUser).get("RETURN_CODE"));

			// Version 5 makes the manager unusable, giving 940.
			write("ocspgd3.properties", (settings + "OCSPGD.Version=5\n").getBytes());
			assertEquals("940", status("OCSPGD", path("ocspgd3.properties"), user).get("RETURN_CODE"));
			// in path validation, the CA outside the gateway's issuers is undetermined, not revoked
			write("cpv-ocspgd.properties", ("TrustAnchor=" + path("root.der") + "\nCACert=" + path("ca.der") + "\nCertStatusManager=OCSPGD"
					+ "\nCertStatusConfPath=" + conf + "\nignore.IgnoreUndeterminedCertStatus=true\n").getBytes());
			// This file sets the status manager without a prefix, so it applies on every call,
			// while the option to ignore undetermined status needs the "ignore" prefix. The
			// root-issued CA is not among the gateway's issuers, so validation with a null prefix
			// fails as undetermined.
			try {
				x509CertificateInfo.validate(user, path("cpv-ocspgd.properties"), null);
				fail();
			} catch (INICoreException e) {
				assertTrue(e.getCause() instanceof UndeterminedCertStatusException);
			}
			// Under "ignore" the undetermined CA is let through, but a revoked user still fails.
			assertTrue(x509CertificateInfo.validate(user, path("cpv-ocspgd.properties"), "ignore"));
			try {
				x509CertificateInfo.validate(revokedUser, path("cpv-ocspgd.properties"), "ignore");
				fail();
			} catch (INICoreException e) {
				assertTrue(e.getCause() instanceof CertRevokedException);
			}
			// OPPRA has no engine: refused
			assertEquals("940", status("OPPRA", conf, user).get("RETURN_CODE"));
		} finally {
			gw.stop();
		}
	}

	@Test
	public void vfsvr() throws Exception {
		StatusList list = new StatusList();
		list.put(BigInteger.valueOf(101), StatusList.REVOKED, null, null);
		list.put(BigInteger.valueOf(102), StatusList.SUSPENDED, null, null);
		VFSVRServer srv = new VFSVRServer(0, list);
		srv.start();
		try {
			// The server returns one status string per certificate, in input order: 10 for the
			// good one, 30 for the revoked one and 40 for the held one here.
			String[] st = VFSVRClient.verify(null, null, "127.0.0.1", srv.getPort(), new X509Certificate[] { user, revokedUser, suspendedUser });
			assertEquals("10,30,40", String.join(",", st));
			try {
				// This is the byte array overload; bytes that are not a certificate make the
				// server reply with an error whose code [301] appears in the exception message.
				VFSVRClient.verify(null, null, "127.0.0.1", srv.getPort(), new byte[][] { user.getEncoded(), { 1, 2, 3 } });
				fail();
			} catch (VFSVRException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("[301]"));
			}
			write("vfsvr.properties", ("VFSVR.IP=127.0.0.1\nVFSVR.Port=" + srv.getPort() + "\n").getBytes());
			assertEquals("938", status("VFSVR", path("vfsvr.properties"), revokedUser).get("RETURN_CODE"));
		} finally {
			srv.stop();
		}
		// After the server stops, the VFSVR manager gets no answer and returns 940.
		assertEquals("940", status("VFSVR", path("vfsvr.properties"), user).get("RETURN_CODE"));
	}

	@Test
	public void certOIDUtil() throws Exception {
		// Lists the only accepted policy, so the CA's certificate, which has a different policy,
		// fails checkOID.
		write("oid.properties", ("Valid_CertPolicyID.1=" + POLICY + "\n").getBytes());
		CertOIDUtil util = new CertOIDUtil();
		util.loadProperties(path("oid.properties"));
		assertTrue(util.checkOID(user));
		assertFalse(util.checkOID(ca));
		// getCertIssuer maps the user's policy OID to an issuer constant and an unknown OID to
		// null.
		assertEquals(CertOIDUtil.YESSIGN, util.getCertIssuer(util.getCertOID(user)));
		assertNull(util.getCertIssuer("1.2.3"));
	}
}
