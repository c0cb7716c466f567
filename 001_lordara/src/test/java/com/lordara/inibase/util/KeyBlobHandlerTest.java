/*
 * Checks that KeyBlobHandler stores DESede and SEED keys on a soft token under labels, and that
 * its encrypt and decrypt calls match the same cipher run directly through JCE. Each test calls
 * open first, which clears the handler's static singleton and cached keys and names a new module,
 * so nothing carries from one test to the next. Results are compared by result code, where "0000"
 * means success, and by the bytes in getResdata. Tests that read a key back clear the caches
 * first, so the handler has to look the key up on the token by its label.
 */
package com.lordara.inibase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lordara.pkcs.pkcs11.Device;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyBlobHandlerTest {

	private static final String PIN = "1234";
	/**
	 * Static, so the count keeps rising across every test in the class and each open call gets a
	 * module name not used before in this run.
	 */
	private static int modules;
	private final SecureRandom random = new SecureRandom();

	@BeforeClass
	public static void setUp() {
		LordaraProvider.changeMode(); // the toolkit's provider, which KeyBlobHandler names for SEED keys
		// Set once for the whole class; the wrong-PIN test still gets refused while passing
		// "9999", so the pin argument given to getInstance is what decides that login.
		System.setProperty(Device.PIN_PROPERTY, PIN);
	}

	/** A fresh soft token (a new module name) and no handler or cached keys left from another test. */
	private KeyBlobHandler open(String pin) throws Exception {
		// Without clearing the holder, getInstance would hand back the handler bound to an earlier
		// test's token and ignore the new module name and pin.
		KeyBlobHandler.SingletonHolder.instance = null;
		KeyBlobHandler.desKey = null;
		KeyBlobHandler.seedKey = null;
		return KeyBlobHandler.getInstance(0, "soft-token-" + modules++, pin);
	}

	/** Forget the keys KeyBlobHandler caches, so that the next call finds its key on the token by label. */
	private static void forgetCachedKeys() {
		KeyBlobHandler.desKey = null;
		KeyBlobHandler.seedKey = null;
	}

	private byte[] bytes(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}

	/** The same cipher run directly: DESede by the JDK, SEED by BouncyCastle. */
	private static byte[] direct(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		// Takes the text before the first '/', so "SEED/CBC/NoPadding" gives "SEED"; a
		// transformation without '/' makes indexOf return -1 and substring throw.
		String algorithm = transformation.substring(0, transformation.indexOf('/'));
		// The JDK's own providers have no SEED cipher, so only that algorithm is asked of
		// BouncyCastle.
		Cipher cipher = "SEED".equals(algorithm) ? Cipher.getInstance(transformation, new BouncyCastleProvider())
				: Cipher.getInstance(transformation);
		// ECB transformations are passed a null iv because an IvParameterSpec would be rejected in
		// that mode.
		if (iv == null) {
			cipher.init(mode, new SecretKeySpec(key, algorithm));
		} else {
			cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	private static void assertOk(ResKeyBlob res) {
		assertEquals("0000", res.getRescode());
	}

	@Test
	public void wrongPinLeavesTheTokenLockedAndKeysAreRefused() throws Exception {
		// The same insert fails with "2000" under a wrong pin and succeeds on a fresh token once
		// the right pin is given.
		assertEquals("2000", open("9999").insertKeyBlob(bytes(24), "KEY").getRescode());
		assertOk(open(PIN).insertKeyBlob(bytes(24), "KEY"));
	}

	@Test
	public void keysAreInsertedUnderTheirLabel() throws Exception {
		KeyBlobHandler handler = open(PIN);
		// 24 bytes is a three-key DESede key and 16 bytes a SEED key; the 16 data bytes are two
		// DES blocks or one SEED block, so NoPadding works for both.
		byte[] des = bytes(24), seed = bytes(16), data = bytes(16), iv = KeyBlobHandler.IV_SPEC;
		assertOk(handler.insertKeyBlob(des, "DES"));
		assertOk(handler.insertSEEDKeyBlob("SEED-A", bytes(16)));
		forgetCachedKeys();
		// The later encryption is checked against seed and not against the key from
		// insertSEEDKeyBlob, which proves this call overwrote the label.
		assertOk(handler.insertKeyBlob(seed, "SEED-A", "SEED")); // replaces the first key under that label

		forgetCachedKeys();
		// With no IV given, the handler's DESede encryption matches CBC run with an 8-byte zero
		// IV.
		assertArrayEquals(direct(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", des, new byte[8], data),
				handler.encryptData(data, "DES").getResdata());
		assertArrayEquals(direct(Cipher.ENCRYPT_MODE, "SEED/CBC/NoPadding", seed, iv, data),
				handler.encryptData(data, "SEED-A", "SEED_CBC").getResdata());
	}

	@Test
	public void insertsAKeyUnwrappedWithAStoredKeyWidenedToThreeKeys() throws Exception {
		KeyBlobHandler handler = open(PIN);
		byte[] kek = bytes(24), twoKey = bytes(16), data = bytes(8);
		assertOk(handler.insertKeyBlob(kek, "KEK"));
		// The 16-byte two-key value is exactly two DES blocks, so ECB with NoPadding wraps it
		// without padding.
		byte[] wrapped = direct(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", kek, null, twoKey);

		ResKeyBlob res = handler.decryptAndInsertKeyBlob(wrapped, "KEK", "WORK");
		assertOk(res);
		// Widening copies the first 8 bytes to the end: bytes 0-15 are twoKey and bytes 16-23
		// repeat twoKey[0..7], giving K1|K2|K1.
		byte[] threeKey = Arrays.copyOf(twoKey, 24);
		System.arraycopy(twoKey, 0, threeKey, 16, 8);
		assertArrayEquals(threeKey, res.getResdata());

		forgetCachedKeys();
		// Encrypting under "WORK" matching DESede with threeKey shows the stored key is the
		// widened one and not the two-key value.
		assertArrayEquals(direct(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", threeKey, new byte[8], data),
				handler.encryptData(data, "WORK").getResdata());
	}

	@Test
	public void encryptsAndDecryptsInEachModeAsTheCipherDoes() throws Exception {
		KeyBlobHandler handler = open(PIN);
		byte[] des = bytes(24), seed = bytes(16), iv = bytes(16), zeroIv = new byte[8];
		assertOk(handler.insertKeyBlob(des, "DES", "DESede"));
		assertOk(handler.insertKeyBlob(seed, "SEED", "SEED"));

		// DES3-CBC, single part and (over 16 bytes) block by block
		byte[] data = bytes(16);
		byte[] enc = direct(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", des, zeroIv, data);
		assertArrayEquals(enc, handler.encryptData(data, "DES").getResdata());
		assertArrayEquals(data, handler.decryptData(enc, "DES").getResdata());
		// 40 bytes is five DES blocks; the single-call direct result matches only if chaining
		// carries over from block to block.
		data = bytes(40);
		enc = direct(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", des, zeroIv, data);
		assertArrayEquals(enc, handler.encryptData(data, "DES", "DESede").getResdata());
		assertArrayEquals(data, handler.decryptData(enc, "DES", "DESede").getResdata());

		// SEED-ECB
		data = bytes(48);
		enc = direct(Cipher.ENCRYPT_MODE, "SEED/ECB/NoPadding", seed, null, data);
		assertArrayEquals(enc, handler.encryptData(data, "SEED", "SEED").getResdata());
		assertArrayEquals(data, handler.decryptData(enc, "SEED", "SEED").getResdata());

		// SEED-CBC, with the handler's IV and with one given
		enc = direct(Cipher.ENCRYPT_MODE, "SEED/CBC/NoPadding", seed, KeyBlobHandler.IV_SPEC, data);
		assertArrayEquals(enc, handler.encryptData(data, "SEED", "SEED_CBC").getResdata());
		assertArrayEquals(data, handler.decryptData(enc, "SEED", "SEED_CBC").getResdata());
		enc = direct(Cipher.ENCRYPT_MODE, "SEED/CBC/NoPadding", seed, iv, data);
		assertArrayEquals(enc, handler.encryptData(data, iv, "SEED", "SEED_CBC").getResdata());
		assertArrayEquals(data, handler.decryptData(enc, iv, "SEED", "SEED_CBC").getResdata());

		// SEED-CBC-PAD, short and long data
		for (byte[] plain : new byte[][] { bytes(5), bytes(37) }) {
			enc = direct(Cipher.ENCRYPT_MODE, "SEED/CBC/PKCS5Padding", seed, iv, plain);
			assertArrayEquals(enc, handler.encryptData(plain, iv, "SEED", "SEED_CBC_PAD").getResdata());
			assertArrayEquals(plain, handler.decryptData(enc, iv, "SEED", "SEED_CBC_PAD").getResdata());
		}
	}

	@Test
	public void anUnknownLabelGivesItsResultCode() throws Exception {
		KeyBlobHandler handler = open(PIN);
		byte[] data = bytes(16);
		// An unknown label gives different codes by call: "3000" from encryptData, "4000" from
		// decryptData and "1003" from decryptAndInsertKeyBlob.
		assertEquals("3000", handler.encryptData(data, "NONE").getRescode());
		assertEquals("3000", handler.encryptData(data, "NONE", "SEED").getRescode());
		assertEquals("4000", handler.decryptData(data, "NONE", "SEED_CBC").getRescode());
		assertEquals("1003", handler.decryptAndInsertKeyBlob(data, "NONE", "WORK").getRescode());
	}

	@Test
	public void badKeysAndDataAreRefused() throws Exception {
		KeyBlobHandler handler = open(PIN);
		assertEquals("2002", handler.insertKeyBlob(bytes(16), "DES").getRescode()); // a 2-key 3DES is not stored
		// A 24-byte key under the "SEED" type is refused with the same "2002" code as the 16-byte
		// DESede key.
		assertEquals("2002", handler.insertKeyBlob(bytes(24), "SEED", "SEED").getRescode());
		assertOk(handler.insertKeyBlob(bytes(24), "DES"));
		byte[] seed = bytes(16);
		assertOk(handler.insertKeyBlob(seed, "SEED", "SEED"));

		// 12 bytes is a whole number of neither 8-byte DES blocks nor 16-byte SEED blocks, and
		// with NoPadding each is refused with "3000".
		assertEquals("3000", handler.encryptData(bytes(12), "DES").getRescode()); // not whole blocks
		assertEquals("3000", handler.encryptData(bytes(12), "SEED", "SEED").getRescode());
		// Sixteen zero bytes encrypted without padding decrypt to a last byte of 0, which PKCS5
		// unpadding refuses, so decryptData returns "4000".
		byte[] iv = bytes(16), badPad = direct(Cipher.ENCRYPT_MODE, "SEED/CBC/NoPadding", seed, iv, new byte[16]);
		assertEquals("4000", handler.decryptData(badPad, iv, "SEED", "SEED_CBC_PAD").getRescode());
		// Unwrapping also needs whole 8-byte blocks: 12 bytes under a stored DESede key gives
		// "1000".
		assertEquals("1000", handler.decryptAndInsertKeyBlob(bytes(12), "DES", "WORK").getRescode());
	}
}
