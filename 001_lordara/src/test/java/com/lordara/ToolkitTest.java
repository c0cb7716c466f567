/*
 * Checks the toolkit's key, certificate, cipher and signature classes against BouncyCastle as an
 * independent reference. pki() runs once before any test and builds a three-level RSA chain (root,
 * CA, user) that all tests share without changing. Helpers here encrypt NPKI key files and run
 * SEED with BouncyCastle, so each test can produce data on one side and read it on the other, then
 * compare keys by RSA modulus. Most tests also check that wrong passwords, bad padding, unknown
 * algorithm names or malformed DER are refused with a specific exception type.
 */
package com.lordara;

import static org.junit.Assert.*;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Name;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.e2e.IniPluginPermutationTable;
import com.lordara.core.exception.INICoreException;
import com.lordara.cryptox.BadPaddingException;
import com.lordara.inibase.helper.INICryptoHelper;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.keystore.lordaraKeyStore.PublicKeyEntry;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.CertificatePolicies;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

/** The toolkit's jobs, through the project's own classes; keys and certificates made with BouncyCastle. */
public class ToolkitTest {
	/**
	 * The policy OID is written only into the user certificate; the certificate-loading test reads
	 * it back through the project's CertificatePolicies class.
	 */
	static final String POLICY = "1.2.410.200004.5.2.1.2";
	/**
	 * Twenty bytes stored as the VID random attribute; the key tests check that these exact bytes
	 * survive a password change and a re-encryption.
	 */
	static final byte[] R = "0123456789abcdef0123".getBytes();
	/**
	 * Assigned once in pki() and only read by the tests.
	 */
	static KeyPair rootKey, caKey, userKey;
	static X509Certificate root, ca, user;

	/**
	 * Gives each test a fresh directory that is removed after the test, used here for the key
	 * file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void pki() throws Exception {
		LordaraProvider.changeMode(); // as the plug-in's first classes do
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		rootKey = g.generateKeyPair();
		caKey = g.generateKeyPair();
		userKey = g.generateKeyPair();
		// The root is self-signed (same subject and issuer, signed by its own key), the CA is
		// signed by the root and the user by the CA, giving the user, ca, root order that the
		// PublicKeyEntry test expects back.
		root = cert("CN=Root,O=Test,C=KR", "CN=Root,O=Test,C=KR", rootKey, rootKey, true);
		ca = cert("CN=CA,O=Test,C=KR", "CN=Root,O=Test,C=KR", caKey, rootKey, true);
		user = cert("CN=user,OU=personal,O=Test,C=KR", "CN=CA,O=Test,C=KR", userKey, caKey, false);
	}

	/**
	 * Builds a certificate valid from now for 86400000 ms (24 hours), with a critical
	 * basicConstraints flag and a subject key identifier computed from the subject's public key.
	 */
	static X509Certificate cert(String subject, String issuer, KeyPair key, KeyPair signer, boolean isCA)
			throws Exception {
		// The serial is System.nanoTime(), so two certificates get different serials unless two
		// calls read the same clock value.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name(subject), key.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
		b.addExtension(Extension.subjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.getPublic()));
		// Only end-entity certificates get the certificatePolicies extension, which is why the
		// tests read POLICY from user alone.
		if (!isCA) {
			b.addExtension(Extension.certificatePolicies, false, new org.bouncycastle.asn1.x509.CertificatePolicies(
					new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
		}
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	/** The PKCS#8 key with the VID random R as its attribute 1.2.410.200004.10.1.1.3. */
	static byte[] pkcs8WithR(PrivateKey key) throws Exception {
		// Rebuilds the PrivateKeyInfo with the same algorithm and key, adding one attribute set
		// that holds R as a BIT STRING under the VID random OID.
		PrivateKeyInfo pki = PrivateKeyInfo.getInstance(key.getEncoded());
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new Attribute(new ASN1ObjectIdentifier(INIHandlerKeyPair.VID_RANDOM), new DERSet(new DERBitString(R))));
		return new PrivateKeyInfo(pki.getPrivateKeyAlgorithm(), pki.parsePrivateKey(), new DERSet(attrs)).getEncoded();
	}

	/** An NPKI signPri.key made with BouncyCastle's own SEED and SHA-1: seedCBCWithSHA1, 2048 rounds. */
	static byte[] npkiKey(byte[] pkcs8, String password) throws Exception {
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Uses password.length() as a byte count, which holds only because US-ASCII writes one
		// byte per character.
		byte[] dk = new byte[password.length() + 8];
		System.arraycopy(password.getBytes("US-ASCII"), 0, dk, 0, password.length());
		System.arraycopy(salt, 0, dk, password.length(), 8);
		SHA1Digest sha1 = new SHA1Digest();
		// The first round hashes password then salt (16 bytes for "pass1234"); each later round
		// hashes the previous 20-byte digest, 2048 rounds in all.
		for (int i = 0; i < 2048; i++) {
			sha1.update(dk, 0, dk.length);
			dk = new byte[20];
			sha1.doFinal(dk, 0);
		}
		// Digest bytes 0 to 15 become the SEED key; the IV is the first 16 bytes of a SHA-1 over
		// digest bytes 16 to 19.
		byte[] ivh = new byte[20];
		sha1.update(dk, 16, 4);
		sha1.doFinal(ivh, 0);
		byte[] enc = seed(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine())),
				new ParametersWithIV(new KeyParameter(dk, 0, 16), ivh, 0, 16), pkcs8);
		// The salt and the round count go into the PBE parameters so a reader can repeat the
		// derivation from the password alone.
		AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
				new PBEParameter(salt, 2048));
		return new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(alg, enc).getEncoded();
	}

	/**
	 * Always initialises for encryption. getOutputSize may overstate the result, so the array is
	 * trimmed to the bytes processBytes and doFinal actually wrote. With padding, 20 input bytes
	 * give 32; without padding, the input must be a whole number of 16-byte blocks.
	 */
	static byte[] seed(BufferedBlockCipher c, org.bouncycastle.crypto.CipherParameters p, byte[] in) throws Exception {
		c.init(true, p);
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		return Arrays.copyOf(out, n + c.doFinal(out, n));
	}

	/**
	 * A matching modulus shows the toolkit's key belongs to the user key pair; a non-RSA key would
	 * fail the cast.
	 */
	static void assertSameKey(PrivateKey k) {
		assertEquals(((RSAPublicKey) userKey.getPublic()).getModulus(), ((RSAPrivateKey) k).getModulus());
	}

	@Test
	public void cryptoHelperLoadsNpkiKeyAndRefusesWrongPassword() throws Exception {
		File f = tmp.newFile("signPri.key");
		Files.write(f.toPath(), npkiKey(pkcs8WithR(userKey.getPrivate()), "pass1234"));
		// Loads by file path, so the key goes through the helper's own file reading as well as its
		// decryption.
		assertSameKey(INICryptoHelper.loadPrivateKey(f.getPath(), "pass1234"));
		try {
			INICryptoHelper.loadPrivateKey(f.getPath(), "wrong");
			fail();
		} catch (java.security.InvalidKeyException e) {
			assertTrue(e.getCause() instanceof BadPaddingException);
		}
	}

	@Test
	public void cryptoHelperSeedEncryptsAsBouncyCastle() throws Exception {
		// Twenty zero bytes fill one block and part of a second, so padding is exercised: the
		// ciphertext is 32 bytes.
		byte[] key = "0123456789ABCDEF".getBytes(), iv = "FEDCBA9876543210".getBytes(), data = new byte[20];
		byte[] enc = INICryptoHelper.seedEncrypt(key, iv, data);
		// The toolkit's ciphertext must equal BouncyCastle's byte for byte, and decryption must
		// give back the 20 bytes.
		assertArrayEquals(seed(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine())),
				new ParametersWithIV(new KeyParameter(key), iv), data), enc);
		assertArrayEquals(data, INICryptoHelper.seedDecrypt(key, iv, enc));
	}

	@Test
	public void cryptoHelperLoadsCertificateFromDerAndPemThroughLordaraFactory() throws Exception {
		// Wraps the DER in 64-character Base64 lines between PEM markers, so loadCertificate must
		// accept both encodings.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes())
				.encodeToString(user.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		for (byte[] in : new byte[][] { user.getEncoded(), pem.getBytes() }) {
			X509Certificate c = INICryptoHelper.loadCertificate(in);
			// The toolkit returns its own X509CertImpl, whose subject and issuer DNs can be cast
			// to the project's Name.
			assertTrue(c instanceof X509CertImpl);
			assertArrayEquals(user.getEncoded(), c.getEncoded());
			assertEquals("user", ((Name) c.getSubjectDN()).get("CN")[0]);
			assertEquals("CA", ((Name) c.getIssuerDN()).get("CN")[0]);
			assertEquals(POLICY, new CertificatePolicies(c.getExtensionValue("2.5.29.32")).getPolicyIDs()[0].get());
		}
	}

	@Test
	public void publicKeyEntrySortsEncodesDecodesAndGivesTheKeyBack() throws Exception {
		// The chain is given out of order (root, user, ca) to check that the entry sorts it.
		PublicKeyEntry entry = new PublicKeyEntry(userKey.getPrivate(), new Certificate[] { root, user, ca },
				new AlgorithmID("seedCBCWithSHA1"), "pw1234".toCharArray());
		DEREncoder enc = new DEREncoder();
		entry.encode(enc);
		PublicKeyEntry back = new PublicKeyEntry();
		back.decode(new DERDecoder(enc.toByteArray()));
		Certificate[] chain = back.getCertChain();
		// After encoding and decoding, the chain starts at the key's certificate and climbs to the
		// root.
		assertEquals(Arrays.asList(user, ca, root), Arrays.asList(chain));
		assertEquals(user.getSerialNumber(), back.serialNumber);
		assertEquals("CA", back.issuerName.get("CN")[0]);
		assertArrayEquals(entry.subjectKeyId, back.subjectKeyId);
		assertSameKey(back.getPrivateKey("pw1234".toCharArray()));
		// The key is encrypted under the entry password, so any other password must raise
		// EnhancedKeyStoreException.
		try {
			back.getPrivateKey("other".toCharArray());
			fail("wrong password accepted");
		} catch (EnhancedKeyStoreException expected) {
		}
	}

	@Test
	public void permutationTableEncodesDecodesAndOpensSeedBlocks() throws Exception {
		byte[] sessionKey = "E2E-session-key!".getBytes();
		IniPluginPermutationTable t = new IniPluginPermutationTable(20240101L, sessionKey);
		// The same number and session key must rebuild the same table; a different number must
		// give a different one.
		assertArrayEquals(t.substitutionChars, new IniPluginPermutationTable(20240101L, sessionKey).substitutionChars);
		assertFalse(Arrays.equals(t.substitutionChars, new IniPluginPermutationTable(7L, sessionKey).substitutionChars));
		String enc = t.encode("Passw0rd! 9");
		assertNotEquals("Passw0rd! 9", enc);
		assertEquals("Passw0rd! 9", t.decode(enc));
		// the peer sends each character as one SEED-ECB block {char, index, ...}, Base64 (24 characters)
		StringBuilder sent = new StringBuilder();
		// Each character is sent as its own 16-byte block: byte 0 is the character, byte 1 its
		// index, the rest zero. The block is SEED-encrypted in ECB with the session key and Base64
		// encoded, giving 24 characters, so "pw1" arrives as 72 characters.
		for (int i = 0; i < 3; i++) {
			byte[] block = new byte[16];
			block[0] = (byte) "pw1".charAt(i);
			block[1] = (byte) i;
			sent.append(Base64.getEncoder().encodeToString(
					seed(new DefaultBufferedBlockCipher(new SEEDEngine()), new KeyParameter(sessionKey), block)));
		}
		assertEquals("pw1", t.ext_decrypt(sent.toString()));
		// Eight characters do not fill one 24-character block, and ext_decrypt answers null
		// instead of throwing.
		assertNull(t.ext_decrypt("tooShort"));
	}

	@Test
	public void npkiKeyChangesPasswordKeepsRandomAndReencrypts() throws Exception {
		byte[] key = npkiKey(pkcs8WithR(userKey.getPrivate()), "old-pw");
		byte[] changed = INIHandlerKeyPair.doPrivateKeyChangePassword(key, "old-pw".toCharArray(), "new-pw".toCharArray());
		assertSameKey(INIHandlerKeyPair.loadPrivateKey(changed, "new-pw"));
		// With false, getVIDRandom gives R's raw 20 bytes; the two-argument form gives its Base64
		// text (28 characters).
		assertArrayEquals(R, INIHandlerKeyPair.getVIDRandom(changed, "new-pw".toCharArray(), false));
		assertArrayEquals(Base64.getEncoder().encode(R), INIHandlerKeyPair.getVIDRandom(changed, "new-pw".toCharArray()));
		try {
			INIHandlerKeyPair.loadPrivateKey(changed, "old-pw");
			fail("old password still opens the key");
		} catch (INICoreException expected) {
		}
		// decrypted and encrypted again (as the export paths do), R still travels with the key
		byte[] again = INIHandlerKeyPair.getEncryptedPrivateKey(INIHandlerKeyPair.loadPrivateKey(changed, "new-pw"),
				"third".toCharArray());
		assertArrayEquals(R, INIHandlerKeyPair.getVIDRandom(again, "third".toCharArray(), false));
	}

	@Test
	public void pbes2KeyLoadsAndKeepsItsSchemeThroughAPasswordChange() throws Exception {
		// A PBES2 key with AES-256-CBC made by BouncyCastle, to check that the toolkit reads a
		// scheme other than the NPKI one.
		byte[] key = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(userKey.getPrivate().getEncoded()))
				.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
						.setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build("pw".toCharArray()))
				.getEncoded();
		assertSameKey(INIHandlerKeyPair.loadPrivateKey(key, "pw"));
		byte[] changed = INIHandlerKeyPair.doPrivateKeyChangePassword(key, "pw".toCharArray(), "new".toCharArray());
		// After a password change the PBES2 parameters must still name AES-256-CBC, not another
		// scheme.
		PBES2Parameters p = PBES2Parameters.getInstance(new EncryptedPrivateKeyInfo(changed).getAlgorithmID().getParameter());
		assertEquals(NISTObjectIdentifiers.id_aes256_CBC, p.getEncryptionScheme().getAlgorithm());
		assertSameKey(INIHandlerKeyPair.loadPrivateKey(changed, "new"));
	}

	@Test
	public void pkcs12IsWrittenAndReadBothWaysWithBouncyCastle() throws Exception {
		char[] pw = "p12pass".toCharArray();
		// Writes the user certificate and CA into a PKCS#12 that BouncyCastle must open with the
		// same password.
		byte[] ours = INIHandlerKeyPair.savePKCS12(new Certificate[] { user, ca }, userKey.getPrivate(), pw);
		KeyStore ks = KeyStore.getInstance("PKCS12", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		ks.load(new ByteArrayInputStream(ours), pw);
		String alias = ks.aliases().nextElement();
		assertEquals(user, ks.getCertificate(alias));
		KeyStore theirs = KeyStore.getInstance("PKCS12", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		// Loading with null sets up an empty key store ready for entries.
		theirs.load(null, null);
		theirs.setKeyEntry("k", userKey.getPrivate(), pw, new Certificate[] { user, ca });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		theirs.store(out, pw);
		// loadsPKCS12 takes Base64 text and returns a Vector of byte[][] pairs: the certificate's
		// DER, then a key file that opens with the PKCS#12 password.
		Vector pairs = INIHandlerKeyPair.loadsPKCS12(Base64.getEncoder().encodeToString(out.toByteArray()), pw);
		byte[][] pair = (byte[][]) pairs.get(0);
		assertArrayEquals(user.getEncoded(), pair[0]);
		assertSameKey(INIHandlerKeyPair.loadPrivateKey(pair[1], pw));
		// a chain certificate without bag attributes ahead of the key's certificate
		java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		// One triple-DES PBE encryptor protects both the key bag and the certificate bag contents.
		OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider(bc).build(pw);
		// The same localKeyId on the key bag and the user certificate bag links them; the CA bag
		// has no attributes and comes first, so the pairing must follow the id, not the position.
		DEROctetString id = new DEROctetString(new byte[] { 1 });
		PKCS12PfxPduBuilder chainFirst = new PKCS12PfxPduBuilder();
		chainFirst.addData(new JcaPKCS12SafeBagBuilder(userKey.getPrivate(), enc).addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id).build());
		chainFirst.addEncryptedData(enc, new PKCS12SafeBag[] { new PKCS12SafeBag(new SafeBag(PKCSObjectIdentifiers.certBag,
				new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(ca.getEncoded())))),
				new JcaPKCS12SafeBagBuilder(user).addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id).build() });
		pairs = INIHandlerKeyPair.loadsPKCS12(Base64.getEncoder().encodeToString(
				chainFirst.build(new JcePKCS12MacCalculatorBuilder().setProvider(bc), pw).getEncoded()), pw);
		assertArrayEquals(user.getEncoded(), ((byte[][]) pairs.get(0))[0]);
		// A wrong password, an empty SEQUENCE and text that is not a PFX must each fail with its
		// own message.
		assertPkcs12Error("BadPaddingException", Base64.getEncoder().encodeToString(ours), "wrong".toCharArray());
		assertPkcs12Error("PKCS12Exception", Base64.getEncoder().encodeToString(new byte[] { 0x30, 0 }), pw);
		assertPkcs12Error("ASN1Exception", "%%%", pw);
	}

	/**
	 * Compares the INICoreException message as exact text, since the toolkit names the failure
	 * kind there.
	 */
	static void assertPkcs12Error(String message, String pfx, char[] pw) {
		try {
			INIHandlerKeyPair.loadsPKCS12(pfx, pw);
			fail(message + " expected");
		} catch (INICoreException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void signaturesAreRsa15AndPss() throws Exception {
		INISignature s = new INISignature();
		byte[] data = "to sign".getBytes();
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(userKey.getPublic());
		v.update(data);
		// RSA15 must give a PKCS#1 v1.5 signature that the platform's SHA256withRSA accepts; the
		// digest is named "SHA-256" here and "SHA256" below, so both spellings are in use.
		assertTrue(v.verify(s.doSign(userKey.getPrivate(), "RSA15", data, "SHA-256")));
		byte[] pss = s.doSign(userKey.getPrivate(), "PSS", data, "SHA256");
		// The PSS signature is checked with BouncyCastle's SHA256withRSAandMGF1, then with the
		// toolkit's own verify.
		v = Signature.getInstance("SHA256withRSAandMGF1", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		v.initVerify(userKey.getPublic());
		v.update(data);
		assertTrue(v.verify(pss));
		assertTrue(s.doVerify(userKey.getPublic(), "SHA256", data, "PSS", pss));
		// The same signature over other data must verify false, not throw.
		assertFalse(s.doVerify(userKey.getPublic(), "SHA256", "other".getBytes(), "PSS", pss));
	}

	@Test
	public void badPaddingIsRefused() throws Exception {
		byte[] key = new byte[16], iv = new byte[16], block = new byte[16]; // last byte 0: no PKCS#5 padding
		// Without padding the ciphertext is exactly one block, which seedDecrypt must unpad and
		// refuse.
		byte[] enc = seed(new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine())),
				new ParametersWithIV(new KeyParameter(key), iv), block);
		try {
			INICryptoHelper.seedDecrypt(key, iv, enc);
			fail("bad padding accepted");
		} catch (BadPaddingException expected) {
		}
	}

	@Test
	public void unknownAlgorithmNamesAreRefused() throws Exception {
		try {
			// An unknown cipher name must raise NoSuchAlgorithmException rather than falling back
			// to another cipher.
			new INICipher().Symmetric_encrypt(new byte[16], new byte[16], "NOSUCH/CBC/PKCS5Padding", new byte[1]);
			fail("unknown cipher accepted");
		} catch (NoSuchAlgorithmException expected) {
		}
		try {
			// An unknown signature scheme name must be refused the same way.
			new INISignature().doSign(userKey.getPrivate(), "RSA99", new byte[1], "SHA256");
			fail("unknown scheme accepted");
		} catch (NoSuchAlgorithmException expected) {
		}
	}

	@Test
	public void malformedDerIsRefused() throws Exception {
		// A SEQUENCE header declaring five content bytes of which only two are present.
		byte[] junk = { 0x30, 0x05, 0x02, 0x01 };
		try {
			new EncryptedPrivateKeyInfo(junk);
			fail("malformed key file accepted");
		} catch (ASN1Exception expected) {
		}
		try {
			// The key loader must wrap the DER failure in INICoreException, while the certificate
			// loader raises CertificateException.
			INIHandlerKeyPair.loadPrivateKey(junk, "pw");
			fail("malformed key file accepted");
		} catch (INICoreException expected) {
		}
		try {
			INICryptoHelper.loadCertificate(junk);
			fail("malformed certificate accepted");
		} catch (CertificateException expected) {
		}
	}
}
