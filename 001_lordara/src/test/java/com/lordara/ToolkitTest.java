package com.lordara;

import static org.junit.Assert.*;

import com.lordara.inibase.helper.INICryptoHelper;
import com.lordara.provider.crypto.LordaraProvider;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/** Issue 4: the toolkit's jobs, through the project's own classes. */
public class ToolkitTest {
	static final String VID_RANDOM = "1.2.410.200004.10.1.1.3";
	static KeyPair user;
	static byte[] r = "0123456789abcdef0123".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keys() throws Exception {
		LordaraProvider.changeMode(); // as the plug-in's and the server side's first classes do
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		user = g.generateKeyPair();
	}

	/** The PKCS#8 key with the VID random R as its attribute. */
	static byte[] pkcs8WithR(PrivateKey key) throws Exception {
		PrivateKeyInfo pki = PrivateKeyInfo.getInstance(key.getEncoded());
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new Attribute(new ASN1ObjectIdentifier(VID_RANDOM), new DERSet(new DERBitString(r))));
		return new PrivateKeyInfo(pki.getPrivateKeyAlgorithm(), pki.parsePrivateKey(), new DERSet(attrs)).getEncoded();
	}

	/** An NPKI signPri.key made with BouncyCastle's own SEED and SHA-1: seedCBCWithSHA1, 2048 rounds. */
	static byte[] npkiKey(byte[] pkcs8, String password) throws Exception {
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		byte[] dk = new byte[password.length() + 8];
		System.arraycopy(password.getBytes("US-ASCII"), 0, dk, 0, password.length());
		System.arraycopy(salt, 0, dk, password.length(), 8);
		SHA1Digest sha1 = new SHA1Digest();
		for (int i = 0; i < 2048; i++) {
			sha1.update(dk, 0, dk.length);
			dk = new byte[20];
			sha1.doFinal(dk, 0);
		}
		byte[] ivh = new byte[20];
		sha1.update(dk, 16, 4);
		sha1.doFinal(ivh, 0);
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(dk, 0, 16), ivh, 0, 16));
		byte[] out = new byte[c.getOutputSize(pkcs8.length)];
		int n = c.processBytes(pkcs8, 0, pkcs8.length, out, 0);
		n += c.doFinal(out, n);
		AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
				new PBEParameter(salt, 2048));
		return new EncryptedPrivateKeyInfo(alg, Arrays.copyOf(out, n)).getEncoded();
	}

	@Test
	public void cryptoHelperLoadsNpkiKeyAndRefusesWrongPassword() throws Exception {
		File f = tmp.newFile("signPri.key");
		Files.write(f.toPath(), npkiKey(pkcs8WithR(user.getPrivate()), "pass1234"));
		PrivateKey k = INICryptoHelper.loadPrivateKey(f.getPath(), "pass1234");
		assertEquals(((RSAPublicKey) user.getPublic()).getModulus(), ((RSAPrivateKey) k).getModulus());
		assertNull(INICryptoHelper.loadPrivateKey(f.getPath(), "wrong"));
	}

	@Test
	public void cryptoHelperSeedEncryptsAsBouncyCastle() throws Exception {
		byte[] key = "0123456789ABCDEF".getBytes(), iv = "FEDCBA9876543210".getBytes(), data = new byte[20];
		byte[] enc = INICryptoHelper.seedEncrypt(key, iv, data);
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[32];
		c.doFinal(out, c.processBytes(data, 0, 20, out, 0));
		assertArrayEquals(out, enc);
		assertArrayEquals(data, INICryptoHelper.seedDecrypt(key, iv, enc));
	}
}
