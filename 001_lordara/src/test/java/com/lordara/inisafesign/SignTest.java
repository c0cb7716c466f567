/*
 * Exercises the signing library from end to end: two RSA key pairs with self-signed certificates
 * are made once, the first key is written as an encrypted PKCS#8 file carrying the R attribute,
 * and INISAFESign, INISAFESignEB, PKCS7Facade and PKCS12 are driven with them. Their output is
 * cross-checked with BouncyCastle's CMS classes and the JDK KeyStore, and messages from those
 * tools are fed back in to be verified. The class rule creates the temporary folder before the
 * BeforeClass method runs, so npki can write certPath and keyPath there and every test reads the
 * same files. The keys, certificates and key files are static and shared by all tests; no test
 * changes them.
 */
package com.lordara.inisafesign;

import static org.junit.Assert.*;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.inisafesign.exception.INISAFESignException;
import com.lordara.inisafesign.exception.SignPKCS7Exception;
import com.lordara.inisafesigneb.INISAFESignEB;
import com.lordara.pkcs.pkcs7.PKCS7Facade;
import com.lordara.pki.pkcs12.CertificateAndPrivateKey;
import com.lordara.pki.pkcs12.PKCS12;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The signing library's jobs; NPKI keys and certificates made with BouncyCastle. */
public class SignTest {
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * The value put into the key's attribute by npkiKey; authSignCarriesTheKeyRandom expects
	 * exactly these bytes back from getPrivatekeyRandom.
	 */
	static final byte[] R = "random-R-of-the-key!".getBytes();
	/**
	 * Encoded with the platform charset; the tests compare it with new String(DATA), which decodes
	 * with that same charset, so the non-ASCII part round-trips wherever it runs.
	 */
	static final byte[] DATA = "sign me, 서명".getBytes();
	static final String PW = "pass1234";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Written only by npki; the second pair is signed with a different password ("other-pw") so
	 * the add-signer and wrong-recipient tests need their own password.
	 */
	static KeyPair key1, key2;
	static X509Certificate cert1, cert2;
	static byte[] npki1, npki2;
	static String certPath, keyPath;

	@BeforeClass
	public static void npki() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		key1 = g.generateKeyPair();
		key2 = g.generateKeyPair();
		cert1 = cert("CN=signer one,O=Test,C=KR", key1);
		cert2 = cert("CN=signer two,O=Test,C=KR", key2);
		npki1 = npkiKey(key1.getPrivate(), PW);
		npki2 = npkiKey(key2.getPrivate(), "other-pw");
		certPath = write("signCert1.der", cert1.getEncoded());
		keyPath = write("signPri1.key", npki1);
	}

	static X509Certificate cert(String dn, KeyPair kp) throws Exception {
		return cert(dn, kp.getPublic(), dn, kp.getPrivate());
	}

	static X509Certificate cert(String dn, PublicKey key, String issuer, PrivateKey signer) throws Exception {
		// The serial comes from System.nanoTime so that certificates made in one run differ; the
		// validity window is fixed in milliseconds. The two-argument form passes the same name as
		// subject and issuer, giving a self-signed certificate.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(1577836800000L), new Date(4102444800000L),
				new X500Name(dn), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** An NPKI key file: PKCS#8 with the random R attribute (1.2.410.200004.10.1.1.3), encrypted with PBES2. */
	static byte[] npkiKey(PrivateKey key, String pw) throws Exception {
		// The key's own encoding is reparsed so the algorithm and key body are kept while the
		// attribute set is replaced with a single attribute whose value is R as a BIT STRING.
		PrivateKeyInfo pki = PrivateKeyInfo.getInstance(key.getEncoded());
		pki = new PrivateKeyInfo(pki.getPrivateKeyAlgorithm(), pki.parsePrivateKey(), new DERSet(new Attribute(
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(R)))));
		return new PKCS8EncryptedPrivateKeyInfoBuilder(pki).build(new JcePKCSPBEOutputEncryptorBuilder(
				NISTObjectIdentifiers.id_aes128_CBC).setProvider(BC).build(pw.toCharArray())).getEncoded();
	}

	static String write(String name, byte[] content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f.getPath();
	}

	/** BouncyCastle's verdict on every signer, the content given when detached */
	static boolean bcVerifies(byte[] signed, byte[] content) throws Exception {
		// A null content means the content is encapsulated in the message; otherwise the message
		// is read as detached and the content is supplied separately.
		CMSSignedData sd = content == null ? new CMSSignedData(signed) : new CMSSignedData(new CMSProcessableByteArray(content), signed);
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			// Only two signers occur in these tests, so any SignerInfo not matching cert1 is
			// checked against cert2.
			X509Certificate c = si.getSID().match(new org.bouncycastle.cert.X509CertificateHolder(cert1.getEncoded())) ? cert1 : cert2;
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(c))) {
				return false;
			}
		}
		// An empty signer set would leave the loop without failing, so it is reported as false
		// rather than verified.
		return !sd.getSignerInfos().getSigners().isEmpty();
	}

	/**
	 * The verify and get methods tested below read the message passed to setSignedData, so every
	 * check on a result goes through a new instance loaded this way.
	 */
	static INISAFESign loaded(byte[] signed) {
		INISAFESign s = new INISAFESign();
		s.setSignedData(signed);
		return s;
	}

	@Test
	public void settingsFileIsRefusedForWantOfALicence() throws Exception {
		// Three failure paths: the shipped settings fail with code Sign_5001, settings without a
		// LicenseKeyPath entry fail with Sign_5000 and a message ending in its null value, and the
		// two-argument constructor with an absent licence path gives a message without the code
		// prefix.
		String shipped = new File(getClass().getResource("/INISAFESign.properties").toURI()).getPath();
		try {
			new INISAFESign(shipped);
			fail();
		} catch (INISAFESignException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[Sign_5001] 라이센스 파일 검증에 실패했습니다."));
		}
		try {
			new INISAFESign(write("nolicence.properties", "LogMsgLanguage=KO\n".getBytes()));
			fail();
		} catch (INISAFESignException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[Sign_5000] 라이센스 파일이 존재하지 않습니다."));
			assertTrue(e.getMessage().endsWith("LicenseKeyPath=null"));
		}
		try {
			new INISAFESign(tmp.getRoot() + "/lordara.lic", true);
			fail();
		} catch (INISAFESignException e) {
			assertEquals("라이센스 파일 검증에 실패했습니다.", e.getMessage());
		}
	}

	@Test
	public void signsAFileWithContentAndReadsItBack() throws Exception {
		String file = write("data.txt", DATA);
		INISAFESign s = new INISAFESign();
		// signFile reads the certificate, key and content from the paths, and the content is
		// encapsulated, since BouncyCastle verifies the result with no content given.
		byte[] signed = s.signFile(certPath, keyPath, PW, file);
		assertTrue(bcVerifies(signed, null));

		INISAFESign v = loaded(signed);
		assertTrue(v.verifyPKCS7());
		assertArrayEquals(DATA, v.getbyteData());
		assertEquals(new String(DATA), v.getData());
		assertEquals(cert1, v.getCertificate());
		assertEquals(Arrays.asList(cert1), v.getCertificatesAsList());
		// The signing time comes back as fourteen digits.
		assertTrue(v.getSigningTime().matches("\\d{14}"));
		// Each entry of getSignatureObject is a String array indexed by the INISAFESign constants:
		// the certificate in Base64, the signed text and the algorithm name.
		String[] signer = (String[])v.getSignatureObject().get(0);
		assertEquals(Base64.getEncoder().encodeToString(cert1.getEncoded()), signer[INISAFESign.CERTIFICATE_IDX]);
		assertEquals(new String(DATA), signer[INISAFESign.PLANTEXT_IDX]);
		assertEquals("SHA256withRSA", signer[INISAFESign.ALGORISM_IDX]);
	}

	@Test
	public void signsWithRsa15AndPssOverSha1AndSha256() throws Exception {
		for (String hash : new String[] { "SHA1", "SHA-256" }) {
			for (String alg : new String[] { "RSA15", "PSS" }) {
				INISAFESign s = new INISAFESign();
				s.setSignatureHashAlg(hash);
				s.setSignatureAlg(alg);
				// The signing time is passed as a 14-digit string and read back unchanged at the
				// end of each round.
				byte[] signed = s.sign(cert1.getEncoded(), npki1, PW, DATA, "20240102030405", false);
				SignerInformation si = new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next();
				// The asserted digest OID follows setSignatureHashAlg and the signature OID
				// follows setSignatureAlg, one pair for each of the four combinations.
				assertEquals(hash.equals("SHA1") ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());
				assertEquals(alg.equals("PSS") ? "1.2.840.113549.1.1.10" : "1.2.840.113549.1.1.1", si.getEncryptionAlgOID());
				assertTrue(bcVerifies(signed, null));
				assertEquals("20240102030405", loaded(signed).getSigningTime());
			}
		}
		// the plug-in's digestEncryptionAlgorithm chooses over signatureAlg; one the engine lacks is refused
		INISAFESign s = new INISAFESign();
		s.setDigestEncryptionAlgorithm(new AlgorithmID("1.2.840.113549.1.1.10"));
		byte[] signed = s.sign(cert1.getEncoded(), npki1, PW, DATA, false);
		assertEquals("1.2.840.113549.1.1.10",
				new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next().getEncryptionAlgOID());
		s.setDigestEncryptionAlgorithm(new AlgorithmID("KCDSA"));
		try {
			s.sign(cert1.getEncoded(), npki1, PW, DATA, false);
			fail();
		} catch (SignPKCS7Exception e) {
			assertTrue(e.getMessage().contains("unsupported signature algorithm"));
		}
	}

	@Test
	public void palmCertificatesAreVerifiedByTheWholeIssuerName() throws Exception {
		// user is issued in cert1's name but signed with key1, while longerName carries key2;
		// verifying user against longerName could not succeed, so the true result shows the issuer
		// was found as cert1.
		X509Certificate user = cert("CN=user,O=Test,C=KR", key2.getPublic(), "CN=signer one,O=Test,C=KR", key1.getPrivate());
		// "CN=signer one" is only a part of the first certificate's CN
		X509Certificate longerName = cert("CN=signer one two,O=Test,C=KR", key2);
		assertTrue(new INISAFESign().verifyPalmCert(new Vector(Arrays.asList(user, longerName, cert1))));
	}

	@Test
	public void wrongKeyPasswordIsRefused() throws Exception {
		try {
			new INISAFESign().sign(certPath, keyPath, "wrong", DATA);
			fail();
		} catch (SignPKCS7Exception e) {
			// A wrong key password surfaces as a SignPKCS7Exception whose message contains "wrong
			// password".
			assertTrue(e.getMessage().contains("wrong password"));
		}
	}

	@Test
	public void signsDetachedAndOverAHash() throws Exception {
		INISAFESign s = new INISAFESign();
		// The result is detached: getbyteData is null and BouncyCastle verifies only when DATA is
		// supplied.
		byte[] detached = s.signAndRemovePlainData(cert1, npki1, PW.toCharArray(), DATA, "", false);
		assertNull(loaded(detached).getbyteData());
		assertTrue(bcVerifies(detached, DATA));

		// With the last flag true the SHA-256 digest is signed as the digest itself;
		// BouncyCastle's check against DATA passes only if the library did not hash the input
		// again.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		byte[] overHash = s.signAndRemovePlainData(cert1, npki1, PW.toCharArray(), hash, "", false, true);
		assertTrue(bcVerifies(overHash, DATA));
		assertTrue(loaded(overHash).verifyPKCS7());
		// a second signer over the detached hash-signed message (the plug-in's addSignAndRemoveHashData)
		byte[] both = s.addSignAndRemovePlainData(overHash, cert2, npki2, "other-pw".toCharArray(), "", false, true);
		assertEquals(2, new CMSSignedData(both).getSignerInfos().size());
		assertTrue(bcVerifies(both, DATA));
	}

	@Test
	public void multiSignsAndAddsASecondSigner() throws Exception {
		INISAFESign s = new INISAFESign();
		// multiSign returns one message per input in input order, so multi[1] holds "two".
		byte[][] multi = s.multiSign(cert1, npki1, PW.toCharArray(), new byte[][] { DATA, "two".getBytes() }, "", false);
		assertEquals(2, multi.length);
		assertEquals("two", loaded(multi[1]).getData());
		assertTrue(loaded(multi[1]).verifyPKCS7());

		// addSign keeps the first signer and adds cert2's, so signers, signing times and
		// certificates each number two afterwards.
		byte[] both = s.addSign(multi[0], cert2, npki2, "other-pw".toCharArray(), "", false);
		INISAFESign v = loaded(both);
		assertTrue(v.verifyPKCS7());
		assertEquals(2, v.getSignatureObject().size());
		assertEquals(2, v.getSigningTimes().size());
		assertEquals(2, v.getCertificatesAsList().size());
		assertTrue(bcVerifies(both, null));
		// from files, the previous message as PEM
		String pem = write("prev.pem", com.lordara.inisafesign.util.SignUtil.covertP7SignedDataToPem(multi[1]).getBytes());
		byte[] third = s.addSignFile(certPath, keyPath, PW, pem);
		assertEquals(2, new CMSSignedData(third).getSignerInfos().size());
		assertTrue(bcVerifies(third, null));
	}

	@Test
	public void authSignCarriesTheKeyRandom() throws Exception {
		INISAFESign s = new INISAFESign();
		// A property set before signing is read back from the signed message with
		// getSignParameter.
		s.setProperty("profile", "login & pay");
		byte[] signed = s.authSign(cert1.getEncoded(), npki1, PW.toCharArray(), DATA, "", false);
		INISAFESign v = loaded(signed);
		assertTrue(v.verifyPKCS7());
		assertArrayEquals(R, v.getPrivatekeyRandom());
		assertEquals("login & pay", v.getSignParameter("profile"));
		// the unsigned R is dropped from the live SignerInfo and the message re-encoded, still valid
		INISAFESign cleared = loaded(Base64.getMimeDecoder().decode(s.clearUnsignedAttribute(Base64.getEncoder().encode(signed))));
		assertNull(cleared.getPrivatekeyRandom());
		assertTrue(cleared.verifyPKCS7());
		// A plain sign call leaves R out of the message.
		assertNull(loaded(new INISAFESign().sign(certPath, keyPath, PW, DATA)).getPrivatekeyRandom());
	}

	@Test
	public void verifiesAnotherToolsMessageAndTheFacadesOwnAndRefusesATamperedOne() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key2.getPrivate()), cert2));
		gen.addCertificates(new JcaCertStore(Arrays.asList(cert2)));
		// A message made by BouncyCastle alone, with cert2 and encapsulated content, checks that
		// INISAFESign and PKCS7Facade read messages they did not produce.
		byte[] bc = gen.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
		INISAFESign v = loaded(bc);
		assertTrue(v.verifyPKCS7());
		assertEquals(cert2, v.getCertificate());
		assertArrayEquals(DATA, v.getbyteData());
		assertTrue(PKCS7Facade.getInstance().verifySignedData(bc));
		// PKCS7Facade.getInstance keeps currentData from the last verifySignedData call, so the
		// content has to be read right after the verification it belongs to.
		assertArrayEquals(DATA, PKCS7Facade.getInstance().currentData.getRawContent());

		byte[] own = PKCS7Facade.getInstance().createSignedData(cert1, key1.getPrivate(), DATA);
		assertTrue(PKCS7Facade.getInstance().verifySignedData(own));
		assertArrayEquals(DATA, PKCS7Facade.getInstance().currentData.getRawContent());
		assertTrue(loaded(own).verifyPKCS7());
		assertTrue(bcVerifies(own, null));

		byte[] tampered = bc.clone();
		// Finds DATA inside the encapsulated encoding and flips the low bit of its first byte, so
		// the signature no longer matches; if DATA were not found, -1 would make the index throw.
		int at = indexOf(tampered, DATA);
		tampered[at] ^= 1;
		assertFalse(loaded(tampered).verifyPKCS7());
		assertFalse(PKCS7Facade.getInstance().verifySignedData(tampered));
		try {
			// Bytes that are not PKCS#7 at all are refused with error code SE_1214 and not with a
			// false result.
			loaded("no PKCS#7".getBytes()).verifyPKCS7();
			fail();
		} catch (SignPKCS7Exception e) {
			assertEquals("SE_1214", e.getErrorCode());
		}
	}

	/**
	 * Scans each start position and copies a window to compare, returning the first match or -1;
	 * an empty part matches at 0.
	 */
	static int indexOf(byte[] in, byte[] part) {
		for (int i = 0; i + part.length <= in.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void kftcFormSignsVerifiesAndConverts() throws Exception {
		INISAFESign s = new INISAFESign();
		byte[] eb = s.eb_sign(certPath, keyPath, PW, new String(DATA));
		org.bouncycastle.asn1.cms.SignedData.getInstance(eb); // a SignedData, no ContentInfo
		assertTrue(s.verify(eb));
		// addContentType wraps the bare SignedData so BouncyCastle can parse it, removeContentType
		// gives back the exact original bytes, and wrapping a second time throws
		// IllegalArgumentException.
		byte[] withType = s.addContentType(eb);
		assertTrue(bcVerifies(withType, null));
		assertArrayEquals(eb, s.removeContentType(withType));
		try {
			s.addContentType(withType);
			fail();
		} catch (IllegalArgumentException e) {
			// already has its content type
		}

		INISAFESignEB e = new INISAFESignEB();
		// INISAFESignEB's verify takes Base64 text while eb_verify takes the wrapped bytes; a
		// wrong password makes sign return null rather than throw.
		byte[] eb2 = e.sign(cert1, npki1, PW, DATA);
		assertTrue(e.verify(Base64.getEncoder().encode(eb2)));
		assertTrue(e.eb_verify(e.addContentType(eb2)));
		assertArrayEquals(eb2, e.removeContentType(e.addContentType(eb2)));
		assertNull(e.sign(cert1, npki1, "wrong", DATA));
	}

	@Test
	public void sealsAndOpensEnvelopes() throws Exception {
		byte[] env = PKCS7Facade.getInstance().createEnvelopedData(cert1, DATA);
		assertArrayEquals(DATA, PKCS7Facade.getInstance().parseEnvelopedData(cert1, key1.getPrivate(), env));
		// BouncyCastle opens the facade's envelope with key1, so the format follows CMS
		// EnvelopedData.
		assertArrayEquals(DATA, new CMSEnvelopedData(env).getRecipientInfos().getRecipients().iterator().next()
				.getContent(new JceKeyTransEnvelopedRecipient(key1.getPrivate()).setProvider(BC)));

		INISAFESign s = new INISAFESign();
		byte[] sealed = s.envelop_encrypt(DATA, certPath);
		assertArrayEquals(DATA, s.envelop_decrypt(sealed, certPath, keyPath, PW));
		byte[] iv = new byte[16], sk = new byte[16];
		Arrays.fill(sk, (byte)7);
		// The caller's IV and session key are used and reported back by getIVdata and getSKdata.
		sealed = s.envelop_encrypt(DATA, cert1, iv, sk);
		assertArrayEquals(iv, s.getIVdata());
		assertArrayEquals(sk, s.getSKdata().getEncoded());
		// This decrypt form takes the certificate bytes and the key as the inner RSA key structure
		// of the PKCS#8 encoding, and the envelope after envelop_removeContentType has stripped
		// its outer wrapper.
		assertArrayEquals(DATA, s.envelop_decrypt(cert1.getEncoded(),
				PrivateKeyInfo.getInstance(key1.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded(),
				s.envelop_removeContentType(sealed), false));
		// After OAEP is chosen the recipient's key-encryption OID still has the asserted value,
		// and the envelope opens with the same key file.
		s.setPaddingMod("/ECB/OAEPPadding");
		sealed = s.envelop_encrypt(DATA, certPath);
		assertEquals("1.2.840.113549.1.1.1", new CMSEnvelopedData(sealed).getRecipientInfos().getRecipients().iterator().next().getKeyEncryptionAlgOID());
		assertArrayEquals(DATA, s.envelop_decrypt(sealed, certPath, keyPath, PW));
		// Opening with a key that is not a recipient returns null rather than throwing.
		assertNull(s.envelop_decrypt(sealed, certPath, write("signPri2.key", npki2), "other-pw")); // not its recipient
		assertArrayEquals(DATA, s.envelop_decrypt(s.envelop_encrypt(DATA, cert1.getEncoded(), true), certPath, keyPath, PW));
		try {
			// PKCS7Facade instead throws PKCS7Exception when the given certificate matches none of
			// the recipients.
			PKCS7Facade.getInstance().parseEnvelopedData(cert2, key2.getPrivate(), env);
			fail();
		} catch (com.lordara.pkcs.pkcs7.PKCS7Exception e) {
			// no key for any recipient
		}
	}

	@Test
	public void seedEncryptsAndDecrypts() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
		INISAFESign s = new INISAFESign();
		// encrypt uses SEED in CBC mode with PKCS5 padding, shown by BouncyCastle decrypting its
		// output with that transformation; the SecretKeySpec overloads round-trip the same way.
		byte[] enc = s.encrypt(key, iv, DATA);
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		assertArrayEquals(DATA, c.doFinal(enc));
		assertArrayEquals(DATA, s.decrypt(key, iv, enc));
		assertArrayEquals(DATA, s.decrypt(new SecretKeySpec(key, "SEED"), iv, s.encrypt(new SecretKeySpec(key, "SEED"), iv, DATA)));
	}

	@Test
	public void pkcs1SignsAndVerifies() throws Exception {
		INISAFESign s = new INISAFESign();
		for (String alg : new String[] { "RSA15", "PSS" }) {
			// Both RSA15 and PSS signatures verify over DATA and fail over other data.
			byte[] sig = s.sign_pk1(alg, key1.getPrivate(), "SHA-256", DATA);
			assertTrue(s.verify_pk1(alg, cert1.getPublicKey(), "SHA-256", DATA, sig));
			assertFalse(s.verify_pk1(alg, cert1.getPublicKey(), "SHA-256", "other".getBytes(), sig));
		}
	}

	@Test
	public void pkcs12ReadsAnotherToolsFileAndWritesOneItReads() throws Exception {
		char[] pw = "p12-pass".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		ks.load(null, null);
		ks.setKeyEntry("me", key1.getPrivate(), pw, new Certificate[] { cert1 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pw);

		PKCS12 p12 = new PKCS12();
		// load returns true for a BouncyCastle-written file, and the private key's modulus matches
		// the certificate's public key.
		assertTrue(p12.load(pw, new ByteArrayInputStream(out.toByteArray())));
		CertificateAndPrivateKey cpk = (CertificateAndPrivateKey)p12.getKeyPairs().nextElement();
		assertEquals(cert1, cpk.getCertificate());
		assertEquals(((RSAPublicKey)cert1.getPublicKey()).getModulus(), ((RSAPrivateKey)cpk.getPrivateKey()).getModulus());
		try {
			// A wrong password makes load throw IOException.
			new PKCS12().load("wrong".toCharArray(), new ByteArrayInputStream(out.toByteArray()));
			fail();
		} catch (IOException e) {
			// the encrypted contents do not open
		}

		PKCS12 mine = new PKCS12();
		mine.addKeyPair("mine", key2.getPrivate(), cert2);
		out = new ByteArrayOutputStream();
		mine.store(pw, out);
		KeyStore jdk = KeyStore.getInstance("PKCS12");
		jdk.load(new ByteArrayInputStream(out.toByteArray()), pw);
		String alias = jdk.aliases().nextElement();
		assertEquals(cert2, jdk.getCertificate(alias));
		assertEquals(((RSAPublicKey)cert2.getPublicKey()).getModulus(), ((RSAPrivateKey)jdk.getKey(alias, pw)).getModulus());
		// Takes the first safe bag of the first content info as the key bag and checks that store
		// encrypts it with the PKCS#12 three-key triple-DES PBE algorithm.
		PKCS12SafeBag keyBag = new PKCS12SafeBagFactory(new PKCS12PfxPdu(out.toByteArray()).getContentInfos()[0]).getSafeBags()[0];
		assertEquals(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				((PKCS8EncryptedPrivateKeyInfo) keyBag.getBagValue()).getEncryptionAlgorithm().getAlgorithm());
	}
}
