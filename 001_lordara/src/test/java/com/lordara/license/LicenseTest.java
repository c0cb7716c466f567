/*
 * Covers licence checking and the crypto helpers it uses. Licence files are opened by path or
 * stream through LicenseManager.getVerifier, and each failure is matched to its LicenseException
 * code; v2.0 licence text is parsed into LicenseEntry objects, indexed by LicenseManager_v20 and
 * checked by ProductVerifier. UsageRule decides whether a check runs again or repeats its earlier
 * outcome. HOTP, HmacSHA1, PBEWithSHAAndSEED, RSACipher and AlphabetShuffler are checked against
 * known answers, JCE ciphers or their own inverse. The temporary folder is a per-test rule, so
 * each test writes into an empty folder.
 */
package com.lordara.license;

import com.lordara.license.crypto.AlphabetShuffler;
import com.lordara.license.crypto.CryptoException;
import com.lordara.license.crypto.CryptoService;
import com.lordara.license.crypto.HOTP;
import com.lordara.license.crypto.HmacSHA1;
import com.lordara.license.crypto.PBEWithSHAAndSEED;
import com.lordara.license.crypto.RSACipher;
import com.lordara.license.crypto.RSAPrivateKey;
import com.lordara.license.crypto.RSAPublicKey;
import com.lordara.license.policy.ConsoleUtil;
import com.lordara.license.policy.LicenseEntry;
import com.lordara.license.policy.LicenseManager_v20;
import com.lordara.license.policy.ProductVerifier;
import com.lordara.license.policy.UsageRule;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import static org.junit.Assert.*;

public class LicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry is a run of key=value lines ended by a "!" line; the COMMON entry's domain and
	 * check.period are the values LicenseManager_v20 gives the INISAFESign(J) entry in
	 * entriesByProduct.
	 */
	static final String PRODUCTS = "product=COMMON\ndomain=example.com\ncheck.period=everytime\n!\nproduct=INISAFESign(J)\nservice=sign\n!\n";

	/**
	 * Without a signature element the text is refused with INVALID_LICENSEFILE; with one, whose
	 * 128 bytes are all zero, it gets as far as the signature check and fails with INVALID_SIGN.
	 */
	static String v2(String version, boolean signed) {
		return "<version>" + version + "</version>\n<licensed-products>" + PRODUCTS + "</licensed-products>\n"
				+ (signed ? "<signature>" + Base64.getEncoder().encodeToString(new byte[128]) + "</signature>\n" : "");
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	private static void expect(int code, String path, InputStream in, String policy) {
		try {
			// The path form is chosen when a path is given or when there is no stream, so with
			// both null a null path is looked up and gives NOT_EXIST_FILE.
			LicenseVerifier v = path != null || in == null ? LicenseManager.getVerifier(path, policy)
					: LicenseManager.getVerifier(in, policy);
			v.doVerify();
			fail("licence passed");
		} catch (LicenseException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
			// Every LicenseException message starts with the code in brackets and a space.
			assertTrue(e.getMessage().startsWith("[" + code + "] "));
		}
	}

	private String file(String content) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void licenceByPathAndStreamFailsWithEachCode() throws Exception {
		// No certificate or key file is found through getLocalJarInputStream on the test
		// classpath.
		assertNull(LocalSystem.getLocalJarInputStream("signCert.der"));
		assertNull(LocalSystem.getLocalJarInputStream("signPri.key"));
		expect(LicenseException.NOT_EXIST_FILE, null, null, "INISAFESign(J)");
		expect(LicenseException.NOT_EXIST_FILE, new File(tmp.getRoot(), "lordara.lic").getPath(), null, "INISAFESign(J)");
		expect(LicenseException.INVALID_LICENSEFILE, file(v2("2.1", false)), null, "INISAFESign(J)");
		// the signature is checked before the version, so an unsupported version ends there too
		expect(LicenseException.INVALID_SIGN, file(v2("3.0", true)), null, "INISAFESign(J)");
		expect(LicenseException.INVALID_SIGN, null, new ByteArrayInputStream(v2("2.0", true).getBytes()), "INISAFESign(J)");
		// A policy name with a "__" suffix reaches the same signature and format checks as the
		// plain name.
		expect(LicenseException.INVALID_SIGN, null, new ByteArrayInputStream(v2("2.1", true).getBytes()), "INISAFESign(J)__com.example.app");
		expect(LicenseException.INVALID_LICENSEFILE, null, new ByteArrayInputStream(v2("2.1", false).getBytes()), "INISAFESign(J)__com.example.app");
		// A stream that fails on its first read is reported as INVALID_LICENSEFILE and not as an
		// IOException.
		InputStream broken = new InputStream() {
			public int read() throws IOException { throw new IOException("unreadable"); }
		};
		expect(LicenseException.INVALID_LICENSEFILE, null, broken, "INISAFESign(J)");
		// the path form caches nothing that lets a failed file pass on the second call
		String path = file(v2("2.1", true));
		expect(LicenseException.INVALID_SIGN, path, null, "INISAFESign(J)");
		expect(LicenseException.INVALID_SIGN, path, null, "INISAFESign(J)");
	}

	@Test
	public void v10CertificateLicenceIsRefused() throws Exception {
		KeyPair kp = rsa();
		X500Name dn = new X500Name("CN=INISAFESign(J),O=Example");
		byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(0), new Date(4102444800000L), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
		// A PEM certificate is taken as a version 1.0 licence and fails its signature check;
		// getLicenseVersion reports the version of the licence just read, so it is asked right
		// after.
		expect(LicenseException.INVALID_SIGN, file(pem), null, "INISAFESign(J)");
		assertEquals("1.0", LicenseManager.getLicenseVersion());
		File f = tmp.newFile();
		Files.write(f.toPath(), der);
		// The same certificate as raw DER is not recognised as a licence at all.
		expect(LicenseException.INVALID_LICENSEFILE, f.getPath(), null, "INISAFESign(J)");
	}

	@Test
	public void issuingSignatureNeedsTheAbsentKey() throws Exception {
		try {
			CryptoService.getSignature(1, "123456", "x".getBytes());
			fail();
		} catch (CryptoException expected) {
		}
		// The challenge is a six-digit number, from 100000 to 999999 inclusive.
		long c = CryptoService.generateChall();
		assertTrue(c >= 100000 && c <= 999999);
	}

	@Test
	public void entriesParseInheritAndIndex() throws Exception {
		// Parsing yields three entries: COMMON, INISAFESign(J) and Other; host.ip lists addresses
		// joined by "|" with a name after "#".
		ArrayList list = new ConsoleUtil().parseEntries(PRODUCTS + "product=Other\nhost.ip.mode=2\nhost.ip=192.0.2.7|192.0.2.8#remote\n!");
		assertEquals(3, list.size());
		LicenseEntry sign = (LicenseEntry) list.get(1);
		// toString writes an entry in the same text form, so parsing it again gives an equal
		// string.
		assertEquals(sign.toString(), ((LicenseEntry) new ConsoleUtil().parseEntries(sign.toString()).get(0)).toString());
		LicenseManager_v20 m = new LicenseManager_v20(PRODUCTS + "product=Other\nhost.ip.mode=2\nhost.ip=192.0.2.7|192.0.2.8#remote\n!");
		assertEquals("example.com", ((LicenseEntry) m.entriesByProduct.get("INISAFESign(J)")).getDomain());
		assertEquals("everytime", ((LicenseEntry) m.entriesByProduct.get("INISAFESign(J)")).getUsageSpec());
		// The parsed entry itself has no usage spec, so COMMON's check.period is applied by
		// LicenseManager_v20 and not by the parser.
		assertNull(sign.getUsageSpec());
		m.createVerifier("INISAFESign(J)").doVerify();
		try {
			// Other's host list has mode 2 and does not name this host, so it is not indexed and
			// createVerifier reports INVALID_PRODUCT.
			m.createVerifier("Other");
			fail("a mode 2 entry of another host is indexed");
		} catch (LicenseException e) {
			assertEquals(LicenseException.INVALID_PRODUCT, e.getErrorCode());
		}
		// Each text is malformed in a different way: a line without '=', a non-numeric mode, no
		// product key, a period.end value the parser refuses, and an unknown key.
		for (String bad : new String[] { "product=A\nnonsense\n", "product=A\nhost.ip.mode=x\n", "service=no product\n",
				"product=A\nperiod.end=2024-01-01\n", "product=A\nunknown=1\n" }) {
			try {
				new ConsoleUtil().parseEntries(bad);
				fail(bad);
			} catch (LicenseException e) {
				assertEquals(LicenseException.INVALID_LICENSEFILE, e.getErrorCode());
			}
		}
		try {
			// A text holding only one plain entry is refused when the manager is built.
			new LicenseManager_v20("product=A\n!\n");
			fail();
		} catch (LicenseException e) {
			assertEquals(LicenseException.INVALID_LICENSEFILE, e.getErrorCode());
		}
	}

	/**
	 * Turns the verifier's outcome into 0 for a pass or the exception's code, so the rule tests
	 * can compare plain ints.
	 */
	private static int verify(LicenseEntry e, UsageRule rule) {
		try {
			new ProductVerifier(e, rule).doVerify();
			return 0;
		} catch (LicenseException le) {
			return le.getErrorCode();
		}
	}

	@Test
	public void productRulesWarnOrBlock() throws Exception {
		long day = 86400000L;
		LicenseEntry e = new LicenseEntry("P");
		e.periodStart = new Date(System.currentTimeMillis() - 2 * day);
		e.periodEnd = new Date(System.currentTimeMillis() - day);
		// With periodMode 1 an expired period still passes, while mode 2 blocks it with
		// NOT_VALID_DATE.
		e.periodMode = 1;
		assertEquals(0, verify(e, new UsageRule("everytime")));
		e.periodMode = 2;
		assertEquals(LicenseException.NOT_VALID_DATE, verify(e, new UsageRule("everytime")));
		e.periodEnd = new Date(System.currentTimeMillis() + day);
		assertEquals(0, verify(e, new UsageRule("everytime")));

		e.hostIpMode = 2;
		e.hostIps = new ArrayList(Arrays.asList("192.0.2.7#remote"));
		assertEquals(LicenseException.NOT_GRATED_HOST, verify(e, new UsageRule("everytime")));
		e.hostIps.add("192.0.2.8|127.0.0.1#here");
		assertEquals(0, verify(e, new UsageRule("everytime")));

		e.apiMode = 2;
		e.apis = new ArrayList(Arrays.asList("com.example.Nowhere"));
		assertEquals(LicenseException.NOT_GRANTED_ACCESS, verify(e, new UsageRule("everytime")));
		// apis entries name a caller as its full class name plus method name, so adding this test
		// method lets the check pass when this method calls it.
		e.apis.add(LicenseTest.class.getName() + ".productRulesWarnOrBlock");
		assertEquals(0, verify(e, new UsageRule("everytime")));
		e.limitMode = 2;
		// A limits entry naming the licence package blocks access under limitMode 2; setting
		// limitMode to 0 turns that check off.
		e.limits = new ArrayList(Arrays.asList("com.lordara.license"));
		assertEquals(LicenseException.NOT_GRANTED_ACCESS, verify(e, new UsageRule("everytime")));
		e.limitMode = 0;
		assertEquals(0, verify(e, new UsageRule("everytime")));
	}

	@Test
	public void usageRuleDecidesReRunsAndSkipsRepeatTheOutcome() throws Exception {
		UsageRule once = new UsageRule("once");
		// "once" allows a name before markSeen and once after it, then refuses it; another name is
		// not affected.
		assertTrue(once.isAllowed("s"));
		once.markSeen("s");
		assertTrue(once.isAllowed("s"));
		assertFalse(once.isAllowed("s"));
		assertTrue(once.isAllowed("t"));
		UsageRule every = new UsageRule("everytime");
		every.markSeen("s");
		assertTrue(every.isAllowed("s") && every.isAllowed("s"));
		// Each period rule allows one check after markSeen and refuses the next within the same
		// period.
		for (String spec : new String[] { "hour:1", "day:1", "month:1" }) {
			UsageRule r = new UsageRule(spec);
			r.markSeen("s");
			assertTrue(spec, r.isAllowed("s"));
			assertFalse(spec, r.isAllowed("s"));
		}
		UsageRule prob = new UsageRule("prob:1");
		prob.markSeen("s");
		// prob:1 refuses every one of twenty calls after markSeen.
		for (int i = 0; i < 20; i++) assertFalse(prob.isAllowed("s"));

		LicenseEntry e = new LicenseEntry("P");
		e.periodMode = 2;
		e.periodStart = new Date(0);
		e.periodEnd = new Date(1000);
		UsageRule rule = new UsageRule(1, -1);
		// The period ended long ago, so each of the four calls fails with NOT_VALID_DATE.
		for (int i = 0; i < 4; i++) assertEquals(LicenseException.NOT_VALID_DATE, verify(e, rule));
		e.periodEnd = new Date(System.currentTimeMillis() + 100000);
		assertEquals("a skipped re-run repeats the failure", LicenseException.NOT_VALID_DATE, verify(e, rule));

		// "once": the first call runs the checks, whoever calls next gets its outcome
		LicenseEntry api = new LicenseEntry("Q");
		api.apiMode = 2;
		api.apis = new ArrayList(Arrays.asList(LicenseTest.class.getName() + ".allowedCaller"));
		UsageRule onceApi = new UsageRule("once");
		// The first call comes through allowedCaller, which is on the apis list, so it passes; the
		// direct call after it is not listed but gets the same 0.
		assertEquals(0, allowedCaller(api, onceApi));
		assertEquals(0, verify(api, onceApi));
		UsageRule onceDenied = new UsageRule("once");
		// Reversed order: the first call, from the unlisted test method, is denied, and the later
		// call from allowedCaller gets that denial too.
		assertEquals(LicenseException.NOT_GRANTED_ACCESS, verify(api, onceDenied));
		assertEquals(LicenseException.NOT_GRANTED_ACCESS, allowedCaller(api, onceDenied));
	}

	/**
	 * Exists only so that its class and method name are on the call stack when the verifier runs.
	 */
	private static int allowedCaller(LicenseEntry e, UsageRule rule) {
		return verify(e, rule);
	}

	@Test
	public void hotpAndHmacMatchRfcVectors() {
		String[] rfc4226 = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
		HOTP hotp = new HOTP();
		for (int i = 0; i < rfc4226.length; i++) {
			assertEquals(rfc4226[i], hotp.generateOTP("12345678901234567890".getBytes(), i, 6, false, 16));
		}
		// With the fourth argument true and -1 the result has seven characters, the six of counter
		// 0 plus one more digit.
		assertEquals("7552243", hotp.generateOTP("12345678901234567890".getBytes(), 0, 6, true, -1));
		HmacSHA1 mac = new HmacSHA1();
		mac.engineInit(Hex.decode("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"));
		byte[] hi = "Hi There".getBytes();
		mac.engineUpdate(hi, 0, hi.length);
		assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", Hex.toHexString(mac.engineDoFinal()));
		// An 80-byte key is longer than the 64-byte SHA-1 block, and the message is fed one byte
		// at a time, so the single-byte update path is checked too.
		byte[] key = new byte[80];
		Arrays.fill(key, (byte) 0xaa);
		mac.engineInit(key);
		byte[] t = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes();
		for (byte b : t) mac.engineUpdate(b);
		assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", Hex.toHexString(mac.engineDoFinal()));
	}

	@Test
	public void pbeWithShaAndSeedDecryptsWhatSeedCbcEncrypted() throws Exception {
		byte[] salt = Hex.decode("0102030405060708");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// copyOf pads the 6 password bytes to 14 and the 8-byte salt fills bytes 6 to 13, giving
		// password followed by salt; five SHA-1 rounds then produce 20 bytes.
		byte[] d = Arrays.copyOf("secret".getBytes(), 14);
		System.arraycopy(salt, 0, d, 6, 8);
		for (int i = 0; i < 5; i++) d = sha1.digest(d);
		// The key is the first 16 of those 20 bytes and the IV is the first 16 bytes of the SHA-1
		// of the last 4, which is the derivation PBEWithSHAAndSEED has to reproduce.
		byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(d, 16, 20)), 16);
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(d, 16), "SEED"), new IvParameterSpec(iv));
		byte[] plain = "an RSA private key body, 37 bytes...".getBytes();
		assertArrayEquals(plain, new PBEWithSHAAndSEED("secret".toCharArray(), salt, 5).decrypt(c.doFinal(plain)));
		try {
			new PBEWithSHAAndSEED("wrong".toCharArray(), salt, 5).decrypt(c.doFinal(plain));
			fail();
		} catch (CryptoException expected) {
		}
		try {
			// A 4-byte salt is refused by the constructor.
			new PBEWithSHAAndSEED("secret".toCharArray(), new byte[4], 5);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void rsaCipherPkcs1RoundTrips() throws Exception {
		KeyPair kp = rsa();
		java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) kp.getPublic();
		RSAPublicKey pk = new RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
		RSAPrivateKey sk = new RSAPrivateKey(kp.getPrivate().getEncoded());
		byte[] data = new byte[250];
		Arrays.fill(data, (byte) 7);
		RSACipher enc = new RSACipher();
		enc.engineInit(RSACipher.ENCRYPT_MODE, pk, null);
		enc.engineSetMode("2");
		byte[] ct = enc.engineDoFinal(data, 0, data.length);
		// A 1024-bit key gives 128-byte blocks holding at most 117 data bytes each with PKCS#1
		// v1.5 padding, so 250 bytes become 117+117+16, three blocks or 384 bytes.
		assertEquals(3 * 128, ct.length);
		RSACipher dec = new RSACipher();
		dec.engineInit(RSACipher.DECRYPT_MODE, sk, null);
		assertArrayEquals(data, dec.engineDoFinal(ct, 0, ct.length));
		Cipher jce = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jce.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// The JCE decrypts the first block alone to the first 117 bytes, so each block is standard
		// PKCS#1 type-2 padding on its own.
		assertArrayEquals(Arrays.copyOf(data, 117), jce.doFinal(ct, 0, 128));
		RSACipher wrong = new RSACipher();
		// Decrypting with the public key fails with CryptoException.
		wrong.engineInit(RSACipher.DECRYPT_MODE, pk, null);
		try {
			wrong.engineDoFinal(ct, 0, 128);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void alphabetShufflerUndoesItsTable() {
		AlphabetShuffler a = new AlphabetShuffler(1234);
		// The same seed gives the same table.
		assertEquals(Arrays.toString(a.shuffled), Arrays.toString(new AlphabetShuffler(1234).shuffled));
		String mixed = "" + a.shuffled[1] + a.shuffled[10] + a.shuffled[36] + a.shuffled[62];
		// unshuffle maps the shuffled characters back to positions 1, 10, 36 and 62 of the
		// alphabet, that is "1", "A", "a" and "!".
		assertEquals("1Aa!", a.unshuffle(mixed));
		assertTrue(Character.isDigit(a.shuffled[1]) && Character.isUpperCase(a.shuffled[10]));
		// Sorting both arrays and comparing them shows shuffled is a permutation of alphabet, with
		// no character lost or repeated.
		char[] sorted = a.shuffled.clone();
		Arrays.sort(sorted);
		char[] all = a.alphabet.clone();
		Arrays.sort(all);
		assertArrayEquals(all, sorted);
	}
}
