/*
 * Exercises XSafeFlutterPlugin and its helper classes under Robolectric, mostly against a
 * StandInCA that start() launches once for the whole class with seven registered users, so tests
 * can issue real certificates over CMP. issueCmp is the common entry: it asks the plug-in for a
 * certificate and returns the decoded {certificate, key file} pair, which the tests then save,
 * list, re-key, export, import, sign with or envelope to. certify signs PKCS#10 requests with
 * rootKeys when a test needs a certificate the CA would not issue. Several tests change static
 * settings (keypad keys, two-factor encryption, the signature algorithm) and reset the ones that
 * would leak in finally blocks.
 */
package com.lordara.xsafe;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.inisafesign.INISAFESign;
import com.lordara.keystore.KeyStore;
import com.lordara.standin.cmp.MemoryUSIM;
import com.lordara.standin.cmp.StandInCA;
import com.lordara.standin.time.TimeServer;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.CertUtil;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.ExtendedPrivateKeyManager;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.cert.KeyPadCipher;
import com.lordara.xsafe.cert.XSafeFlutterPlugin;
import com.lordara.xsafe.cert.XSafeSign;
import com.lordara.xsafe.iniplugin.AndroidServerTimeManager;
import com.lordara.xsafe.iniplugin.CMPResult;
import com.lordara.xsafe.iniplugin.CommonServerTimeManager;
import com.lordara.xsafe.iniplugin.INIPluginCertHandler;
import com.lordara.xsafe.iniplugin.INIPluginDataUtil;
import com.lordara.xsafe.iniplugin.InterfaceServerTimeManager;
import com.lordara.xsafe.util.AndroidAppUtil;
import com.lordara.xsafe.util.AndroidStbAssistance;
import com.lordara.xsafe.util.ContextManager;
import com.lordara.xsafe.util.Converter;
import com.lordara.xsafe.util.EverSafeXSafeKey;
import com.lordara.xsafe.util.ExtrusXSafeKey;
import com.lordara.xsafe.util.NFilterXSafePublicKey;
import com.lordara.xsafe.util.PasswordChecker;
import com.lordara.xsafe.util.SKeyPadXSafeKey;
import com.lordara.xsafe.util.SPinPadUtil;
import com.lordara.xsafe.util.x509CertificateInfo;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** The Android plug-in under Robolectric, without a licence and behind the gate. */
@RunWith(RobolectricTestRunner.class)
public class XSafePluginTest {
	/**
	 * Shared password of every issued key; calls that hand it to the plug-in pass PW.clone(), so
	 * whatever the callee does to its array leaves PW intact for the next test.
	 */
	static final char[] PW = "pw1234!!".toCharArray();
	/**
	 * Init value for MODE_NFILTER; KeyPadCipher.buildSessionKey derives the session key from it,
	 * so both decryptsEachKeypadMode and copiesKeyForSPinPadAndSavesExtendedKey must set it before
	 * encrypting.
	 */
	static final String NFILTER_KEY = "3082010A0282010100C4F1A2B3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F6A7B8C9D0E1F2A3B4";
	static StandInCA ca;
	/**
	 * Port returned by ca.start(0), used by every CMP call in the class.
	 */
	static int caPort;
	/**
	 * RSA root pair with which certify signs certificates for PKCS#10 requests.
	 */
	static KeyPair rootKeys;

	@BeforeClass
	public static void start() throws Exception {
		ca = new StandInCA("yessign", "1.2.410.200005.1.1.1");
		// User i is registered as reference "200000000"+i, code "AUTH"+i and name "user"+i;
		// issueCmp builds the same strings, so its user argument must be 0 to 6 (user 5 gives
		// "2000000005" and "AUTH5").
		for (int i = 0; i < 7; i++) {
			ca.register("200000000" + i, "AUTH" + i, "user" + i);
		}
		// Port 0 is passed and the port actually bound is kept from the return value.
		caPort = ca.start(0);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		rootKeys = kpg.generateKeyPair();
	}

	@AfterClass
	public static void stop() throws Exception {
		ca.stop();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static XSafeFlutterPlugin plugin() {
		// A new plug-in per call; tests share only static state across plug-ins.
		return new XSafeFlutterPlugin(context());
	}

	/** {certificate, NPKI key} issued by the stand-in CA through the plug-in. */
	static byte[][] issueCmp(int caType, int user) throws Exception {
		// The result is JSON whose "cert" and "priv" fields are Base64; they are decoded into
		// index 0 and 1 of the returned pair.
		JSONObject json = new JSONObject(plugin().issueCertWithCmp(caType, "127.0.0.1", caPort, "200000000" + user,
				"AUTH" + user, PW.clone(), 0));
		return new byte[][] { Base64.decode(json.getString("cert"), Base64.DEFAULT),
				Base64.decode(json.getString("priv"), Base64.DEFAULT) };
	}

	@Test
	public void versionAndCaTypes() throws Exception {
		assertEquals(INISAFEXSAFE.VERSION, plugin().getVersion());
		// mapCaType sends caller codes 0, 1, 2 and 3 to 2, 5, 3 and 1; code 4 is the first
		// unmapped one and must fail with "Invalid CA Type".
		int[] expected = { 2, 5, 3, 1 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], plugin().mapCaType(i));
		}
		try {
			plugin().mapCaType(4);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid CA Type", e.getMessage());
		}
	}

	@Test
	public void issuesWithCmpForEachCallerCode() throws Exception {
		// Each caller code is issued for the user of the same number, so codes 0 to 3 go to user0
		// to user3, and each certificate is checked for the CA's signature, the user's CN and a
		// key file whose modulus matches.
		for (int caType = 0; caType < 4; caType++) {
			byte[][] issued = issueCmp(caType, caType);
			X509Certificate cert = x509CertificateInfo.loadCertificate(issued[0]);
			cert.verify(ca.getSignCert().getPublicKey());
			assertTrue(cert.getSubjectDN().toString().contains("CN=user" + caType));
			PrivateKey key = INIHandlerKeyPair.loadPrivateKey(issued[1], PW);
			assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(),
					((java.security.interfaces.RSAPrivateKey) key).getModulus());
			// The key file carries a 20-byte VID random under the same password.
			assertEquals(20, INIHandlerKeyPair.getVIDRandom(issued[1], PW, false).length);
		}
		try {
			// Code 7 is unmapped, so issuing gives the same message as mapCaType(4).
			plugin().issueCertWithCmp(7, "127.0.0.1", caPort, "2000000005", "AUTH5", PW.clone(), 0);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid CA Type", e.getMessage());
		}
		try {
			// A registered reference with a wrong code is refused, and the message names the
			// authorisation code.
			plugin().issueCertWithCmp(3, "127.0.0.1", caPort, "2000000005", "WRONG", PW.clone(), 0);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("authorisation code"));
		}
	}

	@Test
	public void reissuesForAnAdapterHeldKey() throws Exception {
		// The key lives in a MemoryUSIM of 2048 bits; the check below compares moduli to show that
		// the reissued certificate is for that key.
		MemoryUSIM usim = new MemoryUSIM(2048);
		CMPResult r = new INIPluginCertHandler().ReIssueCertificate(INIPluginCertHandler.YESSIGN, "127.0.0.1", caPort,
				"2000000006", "AUTH6", usim);
		assertTrue(r.getErrorMsg(), r.isSuccess());
		assertEquals(((RSAPublicKey) usim.getPublicKey()).getModulus(), ((RSAPublicKey) r.getX509UserCert().getPublicKey()).getModulus());
	}

	/** A certificate for the request's key, signed by the test root, with the given policy. */
	static X509Certificate certify(String pkcs10, String policy) throws Exception {
		// Certificate for the key in the request: fixed issuer name, serial from System.nanoTime,
		// valid from one minute ago to 86400000 ms (one day) ahead, subject and public key copied
		// from the request, non-critical policy OID from the caller, critical key usage for
		// digital signature and non-repudiation, signed with SHA256withRSA.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(pkcs10, Base64.DEFAULT));
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("C=KR,O=Lordara,CN=Test Root"),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
		b.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));
	}

	static CertificateManager manager() throws Exception {
		// Each call builds a new manager, which loads what is stored at that moment; tests make a
		// new one after a save or delete to see the change.
		return new CertificateManager(context(), (InputStream) null);
	}

	static CertInfo only(CertificateManager cm) {
		// Fails unless exactly one certificate is listed.
		assertEquals(1, cm.getCertList().size());
		return cm.getCertList().get(0);
	}

	@Test
	public void issuesPkcs10RequestAndNpkiKey() throws Exception {
		// Request for the given DN with a 1024-bit key; the JSON holds the Base64 request under
		// "pkcs10" and the key file under "priv".
		JSONObject json = new JSONObject(plugin().issueCertWithPkcs10("CN=tester,OU=dev,O=Lordara,C=KR", PW.clone(), 1024, 0));
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.decode(json.getString("pkcs10"), Base64.DEFAULT));
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		// Compared as X500Principal objects, so the check is on the encoded names.
		assertEquals(new X500Principal("CN=tester,OU=dev,O=Lordara,C=KR"), new X500Principal(csr.getSubject().getEncoded()));
		BigInteger modulus = ((RSAPublicKey) csr.getPublicKey()).getModulus();
		assertEquals(1024, modulus.bitLength());
		byte[] priv = Base64.decode(json.getString("priv"), Base64.DEFAULT);
		// The key file opens under PW and holds the private half of the requested key.
		assertEquals(modulus, ((RSAPrivateKey) INIHandlerKeyPair.loadPrivateKey(priv, PW)).getModulus());
		assertEquals(20, INIHandlerKeyPair.getVIDRandom(priv, PW, false).length);
	}

	/** Each keypad's encryption of a typed password, as the keypad does it, decrypted by its mode. */
	@Test
	public void decryptsEachKeypadMode() throws Exception {
		byte[] typed = "pw1234!!".getBytes();
		INICipher cipher = new INICipher();
		// input[m] is the password as keypad mode m would send it; mode 0 is plain text.
		String[] input = new String[7];
		input[0] = "pw1234!!";

		// Mode 1: the session key serves as both AES key and IV, and the output is hex.
		plugin().setKeypadInitValue(KeyPadCipher.MODE_NFILTER, NFILTER_KEY);
		byte[] k = KeyPadCipher.buildSessionKey().getBytes();
		input[1] = Hex.toHexString(cipher.Symmetric_encrypt(k, k, "AES", typed));

		// Mode 2: the SPinPad key as AES key and IV, output Base64 without line breaks.
		SPinPadUtil.setKey("spinpad-key-0123");
		k = SPinPadUtil.getKey().getBytes();
		input[2] = new String(Base64.encode(cipher.Symmetric_encrypt(k, k, "AES", typed), Base64.NO_WRAP));

		plugin().setKeypadInitValue(KeyPadCipher.MODE_MTRANSKEY, "mtranskey-secure-random");
		// Mode 3: the key comes from pbkdf2Derive over the init value with 20 zero bytes of salt;
		// the 8 typed bytes are padded with zeros to 16 for SEED without padding under a zero IV,
		// so decryption must drop those 8 zeros for the assertion below to hold.
		k = KeyPadCipher.pbkdf2Derive("mtranskey-secure-random".toCharArray(), new byte[20]);
		input[3] = Hex.toHexString(cipher.Symmetric_encrypt(k, new byte[16], "SEED/CBC/NoPadding", Arrays.copyOf(typed, 16)));

		k = "eversafe-key-012".getBytes();
		EverSafeXSafeKey.setKey(Base64.encodeToString(k, Base64.NO_WRAP));
		// Mode 4: a 6-byte header whose byte 5 holds the length (8 here), then the password; 14
		// bytes seal under SEED with PKCS5 padding to 16, and 4 leading zero bytes make a 20-byte
		// frame.
		byte[] body = new byte[6 + typed.length];
		body[5] = (byte) typed.length;
		System.arraycopy(typed, 0, body, 6, typed.length);
		byte[] sealed = cipher.Symmetric_encrypt(k, k, "SEED/CBC/PKCS5Padding", body);
		byte[] framed = new byte[4 + sealed.length];
		System.arraycopy(sealed, 0, framed, 4, sealed.length);
		input[4] = Base64.encodeToString(framed, Base64.NO_WRAP);

		ExtrusXSafeKey.setSeedOptionPassword("extrus-seed".getBytes());
		ExtrusXSafeKey.setSeedOptionSalt("extrus-salt".getBytes());
		// Mode 5: the PBE key is derived from the same seed and salt given to the setters, so
		// getDecryptedString can derive it again; the IV is the fixed value shown and the output
		// is hex.
		SecretKey key = ExtrusXSafeKey.createPbeKey(ExtrusXSafeKey.getPasswordExp(ExtrusXSafeKey.toBase64("extrus-seed".getBytes()).toCharArray(),
				ExtrusXSafeKey.toBase64("extrus-salt".getBytes()).toCharArray(), 1000).toCharArray());
		input[5] = Hex.toHexString(cipher.Symmetric_encrypt(key, Hex.decode("61b92ed53581089d2f1b7fb774f29386"), "SEED/CBC/PKCS5Padding", typed));

		// Mode 6: AES/CBC/PKCS5Padding with the key as IV, output Base64.
		k = "skeypad-key-0123".getBytes();
		SKeyPadXSafeKey.setKey(Base64.encodeToString(k, Base64.NO_WRAP));
		input[6] = Base64.encodeToString(cipher.Symmetric_encrypt(k, k, "AES/CBC/PKCS5Padding", typed), Base64.NO_WRAP);

		// Each array index is the mode constant used to decrypt it.
		for (int mode = 0; mode < input.length; mode++) {
			assertEquals("mode " + mode, "pw1234!!", new String(KeyPadCipher.getDecryptedString(input[mode].toCharArray(), mode)));
		}
		// Another keypad's public key gives another session key: the input no longer opens.
		plugin().setKeypadInitValue(KeyPadCipher.MODE_NFILTER, "Z" + NFilterXSafePublicKey.getPublicKey().substring(1));
		try {
			KeyPadCipher.getDecryptedString(input[1].toCharArray(), KeyPadCipher.MODE_NFILTER);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("3007", e.getErrorCode());
		}
	}

	@Test
	public void frontDoorEndsAtTheLicenceGate() throws Exception {
		// With no context the licence cannot be set, and an empty licence element fails with 9001.
		ContextManager.setContext(null);
		try {
			INISAFEXSAFE.setLicense(new ByteArrayInputStream("<license version=\"2.0\"></license>".getBytes()));
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("9001", e.getErrorCode());
		}
		assertFalse(INISAFEXSAFE.hasLicense());
		final XSafeFlutterPlugin p = plugin();
		// CMP issuing does not pass through the licence gate.
		byte[][] issued = issueCmp(3, 4);
		// Removed in finally so that later runs do not find it.
		File stray = new File("nullNPKI");
		try {
			// Without a licence the manager has no context: the files land outside the app.
			p.saveCert(Base64.encodeToString(issued[0], Base64.DEFAULT), Base64.encodeToString(issued[1], Base64.DEFAULT));
			byte[] p12 = INIHandlerKeyPair.savePKCS12(new X509Certificate[] { x509CertificateInfo.loadCertificate(issued[0]) },
					new PrivateKey[] { INIHandlerKeyPair.loadPrivateKey(issued[1], PW) }, PW);
			// Imports a PKCS#12 built from the same pair, written to the same place as the save
			// above.
			p.importCert(Base64.encodeToString(p12, Base64.NO_WRAP), PW.clone(), 0);
			assertTrue(stray.isDirectory());
			assertFalse(new File(context().getFilesDir(), "NPKI").exists());
		} finally {
			deleteTree(stray);
		}
		// All-null filters over a manager that loaded nothing give an empty JSON array.
		assertEquals("[]", p.getCertInfoList(null, null, null, null, null, null));
		final char[] pw = PW.clone();
		// Every call names a certificate "id" that no manager holds, and each must end in a
		// NullPointerException.
		Callable<?>[] calls = { () -> p.getCert("id"), () -> p.getCertHashAlgo("id"), () -> p.getPublicKey("id"),
				() -> p.getVidRandom("id", pw, 0), () -> p.checkPassword("id", pw, 0), () -> p.exportCert("id", pw, 0),
				() -> { p.changePassword("id", pw, pw, 0); return null; }, () -> { p.deleteCert("id"); return null; },
				() -> p.login("id", pw, "msg", 0, false), () -> p.sign("id", pw, "[\"AAAA\"]", 0, 0, 0, "", false, true),
				() -> p.updateCertWithCmp(3, "127.0.0.1", caPort, "id", pw, 0) };
		for (Callable<?> call : calls) {
			try {
				call.call();
				fail();
			} catch (NullPointerException e) {
				// the certificate is not found: the manager loaded nothing
			}
		}
		try {
			// Signing is gated and fails with the same 9001 code as setLicense.
			XSafeSign.sign(x509CertificateInfo.loadCertificate(issued[0]), issued[1], pw, "data".getBytes(), "", false, 0);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("9001", e.getErrorCode());
		}
	}

	static void deleteTree(File f) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and missing paths are ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** Behind the gate: the CMP-issued certificate saved, listed, read, re-keyed, exported, imported, deleted. */
	@Test
	public void storesAndManagesCertificatesBehindTheGate() throws Exception {
		byte[][] issued = issueCmp(3, 5);
		// Saved through one manager and read back through a new one, so the check covers storage,
		// not memory.
		manager().saveCertificate(x509CertificateInfo.loadCertificate(issued[0]), issued[1]);
		CertificateManager cm = manager();
		CertInfo info = only(cm);
		assertEquals("범용 개인 (yessign)", info.type);
		ArrayList<CertInfo> list = cm.getCertList();
		// The filter value holds alternatives split by '|'; "x" matches nothing but the real
		// issuer DN does, so one certificate remains.
		assertEquals(1, cm.getCertListIssuerDnFilter(list, "x|" + info.issuerDn).size());
		// A certificate issued a moment ago passes the expiry filter.
		assertEquals(1, cm.getCertListExpiredFilter(list).size());
		assertEquals(1, cm.getCertListOidFilter(list, "1.2.410.200005.1.1.1").size());
		assertEquals(1, cm.getCertListSerialNumberFilter(list, info.serialNumber).size());
		assertEquals(1, cm.getCertListSubjectDnFilter(list, info.subjectDn).size());
		// Conditions are key=value pairs joined by '&', and both must match.
		assertEquals(1, cm.getCertListFilter(list, "ISSUER_CN=yessignCA Class 2&OID_ALIAS=범용 개인 (yessign)").size());
		assertEquals(0, cm.getCertListOidFilter(list, "1.2.410.200005.1.1.5").size());
		assertEquals(0, cm.getCertListSubjectDnFilter(list, "CN=other").size());
		assertNotNull(cm.getCACertFilter("yessign", "1.2.410.200005.1.1.1"));
		assertNull(cm.getCACertFilter("SignKorea"));
		// Lookup by certId gives back the very CertInfo held in the list.
		assertSame(info, plugin().getCertInfoFromId(cm, info.certId));

		assertArrayEquals(issued[0], cm.viewCertificateInfo(info.index).getEncoded());
		assertEquals("SHA-256", CertUtil.getHashAlgorithm(cm.viewCertificateInfo(info.index)));
		assertTrue(cm.checkPassword(info.index, PW, 0));
		assertFalse(cm.checkPassword(info.index, "wrong".toCharArray(), 0));
		// The VID random is read before the password change and must be the same after it, under
		// the new password.
		byte[] r = cm.getVIDRandom(info.index, PW, true, 0);
		char[] pw2 = "other5678!".toCharArray();
		assertTrue(cm.changePassword(info.index, PW, pw2, 0));
		assertFalse(cm.checkPassword(info.index, PW, 0));
		assertArrayEquals(r, cm.getVIDRandom(info.index, pw2, true, 0));
		// PW no longer opens the key, so this change fails with 4007.
		try {
			cm.changePassword(info.index, PW, pw2);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("4007", e.getErrorCode());
		}

		// Exported under the new password, then deleted; a fresh manager confirms the store is
		// empty before the import.
		String p12 = cm.exportCertificate_v12(info.index, pw2, 0);
		assertTrue(cm.deleteUserCert(info.index));
		assertEquals(0, manager().getCertList().size());
		assertTrue(manager().importCertificate_v12(p12, pw2, 0));
		cm = manager();
		info = only(cm);
		assertArrayEquals(issued[0], cm.viewCertificateInfo(info.index).getEncoded());
		assertArrayEquals(r, cm.getVIDRandom(info.index, pw2, true, 0));
		try {
			// Importing under a password that does not open the PKCS#12 gives 4000.
			cm.importCertificate_v12(p12, PW, 0);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("4000", e.getErrorCode());
		}
	}

	/** A GPKI certificate lands in GPKI/Certificate/class1 and is listed; two-factor wraps its key file. */
	@Test
	public void listsSavedGpkiCertificateWithWrappedKey() throws Exception {
		// Static setting, reset in finally so later tests save unwrapped keys.
		INISAFEXSAFE.setUseTwoFactorEncryption(true);
		try {
			JSONObject json = new JSONObject(plugin().issueCertWithPkcs10("CN=gpkiuser,OU=Gov,O=Government of Korea,C=KR", PW.clone(), 1024, 0));
			byte[] priv = Base64.decode(json.getString("priv"), Base64.DEFAULT);
			// saveCertificateExt returns the certificate path at index 0 and the key path at index
			// 1; the policy OID decides the folder, and the CN gives the file name, here
			// "gpkiuser_sig.cer".
			String[] paths = manager().saveCertificateExt(certify(json.getString("pkcs10"), "1.2.410.100001.2.1.1"), priv, 0);
			assertTrue(paths[0], paths[0].endsWith("/GPKI/Certificate/class1/gpkiuser_sig.cer"));
			assertTrue(KeyStore.isEncrypted(Files.readAllBytes(new File(paths[1]).toPath())));
			CertificateManager cm = manager();
			CertInfo info = only(cm);
			assertEquals(paths[1], info.priPath);
			assertTrue(cm.checkPassword(info.index, PW, 0));
			// The manager unwraps the stored key file, so its VID random equals the one read from
			// the raw key.
			assertArrayEquals(INIHandlerKeyPair.getVIDRandom(priv, PW), cm.getVIDRandom(info.index, PW, true, 0));
		} finally {
			INISAFEXSAFE.setUseTwoFactorEncryption(false);
		}
	}

	/** The signing XSafeSign would run behind its gate: INISAFESign configured as XSafeSign configures it. */
	@Test
	public void signsThroughINISAFESign() throws Exception {
		byte[][] issued = issueCmp(3, 1);
		X509Certificate cert = x509CertificateInfo.loadCertificate(issued[0]);
		INISAFESign engine = new INISAFESign();
		// The digest comes from the certificate, which getHashAlgorithm reports as SHA-256 for
		// CMP-issued certificates, hence the SHA-256 digest OID checked below.
		engine.setSignatureHashAlg(CertUtil.getHashAlgorithm(cert));
		// Static algorithm set only around applySignConfig and reset to "" afterwards, so other
		// tests keep the default.
		XSafeSign.setSignatureAlg("RSA15");
		try {
			XSafeSign.applySignConfig(engine);
		} finally {
			XSafeSign.setSignatureAlg("");
		}
		byte[] p7 = engine.sign(cert, issued[1], PW.clone(), "to sign".getBytes(), "", false);
		CMSSignedData signed = new CMSSignedData(p7);
		// The PKCS#7 output carries the signed content itself.
		assertEquals("to sign", new String((byte[]) signed.getSignedContent().getContent()));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
	}

	@Test
	public void readsServerTimeAndReportsDeadServer() throws Exception {
		TimeServer server = new TimeServer(0).start();
		String url = "http://127.0.0.1:" + server.getPort() + "/time";
		try {
			InterfaceServerTimeManager[] managers = { new CommonServerTimeManager(url), new AndroidServerTimeManager(url) };
			for (InterfaceServerTimeManager m : managers) {
				// Each manager must give a 14-digit string that begins with 20.
				assertTrue(m.getServerTime().matches("20\\d{12}"));
			}
		} finally {
			server.stop();
		}
		InterfaceServerTimeManager[] managers = { new CommonServerTimeManager(url), new AndroidServerTimeManager(url) };
		for (InterfaceServerTimeManager m : managers) {
			// Once the server is stopped, each manager, limited to 1000 ms, must fail with
			// protocol code 5010.
			m.setTimeout(1000);
			try {
				m.getServerTime();
				fail();
			} catch (INIXSAFEProtocolException e) {
				assertEquals("5010", e.getErrorCode());
			}
		}
	}

	@Test
	public void checksPasswordRules() throws Exception {
		// Eight characters from four kinds, with no runs, pass every default rule.
		PasswordChecker good = new PasswordChecker("kx7#Lm29".toCharArray());
		assertTrue(good.checkMinLength() && good.checkMaxLength() && good.checkTypeOfCharacter());
		assertTrue(good.checkRepeatedLetter() && good.checkContinousLetter());
		assertTrue(good.checkUsedCharTypeCount(3, null));
		// "aaa" fails the repeat rule and "1234" the default run rule; letters alone, forward and
		// three long, pass, since "ab" is the longest run.
		PasswordChecker weak = new PasswordChecker("aaab1234".toCharArray());
		assertFalse(weak.checkRepeatedLetter());
		assertFalse(weak.checkContinousLetter());
		assertTrue(weak.checkContinousLetter(3, PasswordChecker.CONTINOUSE_LETTER_ALPHA, PasswordChecker.CONTINOUSE_DIRECTION_FORWARD));
		// "zyxw" holds a reverse letter run of three, so the reverse check fails.
		assertFalse(new PasswordChecker("zyxw".toCharArray()).checkContinousLetter(3, PasswordChecker.CONTINOUSE_LETTER_ALPHA,
				PasswordChecker.CONTINOUSE_DIRECTION_REVERSE));
		// Six characters are too few, while the eight of "kx7#Lm29" are enough, so the default
		// minimum is seven or eight.
		assertFalse(new PasswordChecker("short1".toCharArray()).checkMinLength());
		assertFalse(new PasswordChecker("onlyletters".toCharArray()).checkTypeOfCharacter());
		try {
			// '|' is an allowed special character in no set, and checking it gives 5000.
			new PasswordChecker("bad|pipe1".toCharArray()).checkSpecialCharType(null);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("5000", e.getErrorCode());
		}
	}

	@Test
	public void convertsCertificatesAndParsesData() throws Exception {
		byte[] der = issuedOnce()[0];
		byte[] pem = Converter.derCertToPemCert(der);
		assertTrue(new String(pem).startsWith("-----BEGIN CERTIFICATE-----\n"));
		assertArrayEquals(der, Converter.pemCertToDerCert(pem));
		// Pairs are split at '&' and each pair at its first '=', so "CN=a,O=b" stays whole; "z"
		// has no '=', so it is appended to the previous value, making "y&z".
		String[][] kv = Converter.toKeyValueList("SUBJECT_DN=CN=a,O=b&OID=1.2|1.3&x=y&z");
		assertArrayEquals(new String[] { "SUBJECT_DN", "CN=a,O=b" }, kv[0]);
		assertArrayEquals(new String[] { "x", "y&z" }, kv[2]);

		INIPluginDataUtil util = new INIPluginDataUtil();
		// Values are URL-decoded as UTF-8, and a key that repeats, like "a", gives a list of its
		// values in order.
		Properties p = util.parseToken("a=1&b=%ED%95%9C&a=2", true, "&", "=");
		assertEquals("한", p.get("b"));
		assertEquals(Arrays.asList("1", "2"), p.get("a"));
		File file = new File(context().getFilesDir(), "plugin.properties");
		Files.write(file.toPath(), "CertPolicyNum=2\n".getBytes());
		assertEquals("2", util.loadProperties(file.getPath()).getProperty("CertPolicyNum"));
		// Round trip through hex, including a byte with the high bit set.
		assertArrayEquals(new byte[] { 0x1f, (byte) 0xa0 }, util.reconvertHex(util.convertHex(new byte[] { 0x1f, (byte) 0xa0 })));
	}

	/**
	 * Pair issued once, for user 2, on first use and shared by the tests that need only some
	 * certificate.
	 */
	static byte[][] issued;

	static byte[][] issuedOnce() throws Exception {
		if (issued == null) {
			issued = issueCmp(3, 2);
		}
		return issued;
	}

	@Test
	public void verifiesAppSignaturesAndEnvelopesForRecipient() throws Exception {
		X509Certificate cert = x509CertificateInfo.loadCertificate(issuedOnce()[0]);
		PrivateKey key = INIHandlerKeyPair.loadPrivateKey(issuedOnce()[1], PW);
		java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update("app".getBytes());
		// isSignatureVerify takes the signature and the X.509 public key as Base64 bytes.
		byte[] sig = Base64.encode(s.sign(), Base64.NO_WRAP);
		byte[] pub = Base64.encode(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
		assertTrue(AndroidAppUtil.isSignatureVerify("app".getBytes(), sig, pub, "SHA256withRSA"));
		assertFalse(AndroidAppUtil.isSignatureVerify("other".getBytes(), sig, pub, "SHA256withRSA"));
		// Here a Signature wraps the certificate DER, and the list holds the Base64 SHA-256 digest
		// of each one.
		assertEquals(Arrays.asList(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), Base64.NO_WRAP)),
				AndroidAppUtil.getMessageDigestList("SHA256", new Signature[] { new Signature(cert.getEncoded()) }));

		AndroidStbAssistance stb = new AndroidStbAssistance();
		// addData registers the certificate and returns the id that the envelope and symmetric
		// calls use.
		String id = stb.addData(cert);
		byte[] enveloped = stb.envelopedEncrypt("for you".getBytes(), id, cert, true);
		assertEquals("for you", new String(stb.envelopedDecrypt(enveloped, cert, issuedOnce()[1], PW.clone(), true, "SHA1")));
		assertEquals("more", new String(stb.symmetricDecrypt(id, "SEED", stb.symmetricEncrypt(id, "SEED", "more".getBytes()))));
		try {
			// The same certificate cannot be registered twice (3002).
			stb.addData(cert);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("3002", e.getErrorCode());
		}
		try {
			// A wrong key password gives 4000, as a wrong PKCS#12 password does.
			stb.envelopedDecrypt(enveloped, cert, issuedOnce()[1], "wrong".toCharArray(), true, "SHA1");
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("4000", e.getErrorCode());
		}
	}

	/** SPinPad's copy of a saved key under the SPinPad password; an extended key file saved beside it. */
	@Test
	public void copiesKeyForSPinPadAndSavesExtendedKey() throws Exception {
		manager().saveCertificate(x509CertificateInfo.loadCertificate(issuedOnce()[0]), issuedOnce()[1]);
		CertificateManager cm = manager();
		CertInfo info = only(cm);
		plugin().setKeypadInitValue(KeyPadCipher.MODE_NFILTER, NFILTER_KEY);
		byte[] k = KeyPadCipher.buildSessionKey().getBytes();
		// The old password arrives as keypad mode 1 would send it, and the new one as the SPinPad
		// mode would, so the copy is keyed to the decrypted "spin4321".
		char[] oldPw = Hex.toHexString(new INICipher().Symmetric_encrypt(k, k, "AES", new String(PW).getBytes())).toCharArray();
		SPinPadUtil.setKey("spinpad-key-0123");
		k = SPinPadUtil.getKey().getBytes();
		char[] newPw = Base64.encodeToString(new INICipher().Symmetric_encrypt(k, k, "AES", "spin4321".getBytes()), Base64.NO_WRAP).toCharArray();
		SPinPadUtil spin = new SPinPadUtil(cm);
		assertTrue(spin.createPrivateKeyForSPinPad(info.index, oldPw, newPw));
		byte[] copy = Files.readAllBytes(new File(spin.getPrivateKeyPath(info.index)).toPath());
		// The copy opens under the decrypted new password, while the original still opens under
		// PW.
		INIHandlerKeyPair.loadPrivateKey(copy, "spin4321".toCharArray());
		assertTrue(cm.checkPassword(info.index, PW, 0));
		try {
			// An index past the only certificate gives 6303.
			spin.createPrivateKeyForSPinPad(info.index + 1, oldPw, newPw);
			fail();
		} catch (INIXSAFEException e) {
			assertEquals("6303", e.getErrorCode());
		}

		ExtendedPrivateKeyManager ext = new ExtendedPrivateKeyManager();
		// The extended key file goes under the certificate's folder; it is not an extended key
		// before the save, and afterwards it holds exactly the bytes written.
		String extPath = new File(info.path, "ext/signPri.ext").getPath();
		assertFalse(ext.isExtPrivateKey(extPath));
		ext.saveExtPrivateKey(extPath, copy);
		assertTrue(ext.isExtPrivateKey(extPath));
		assertArrayEquals(copy, Files.readAllBytes(new File(extPath).toPath()));
	}
}
