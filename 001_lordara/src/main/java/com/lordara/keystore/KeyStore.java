/*
 * Seals and opens key-file bytes with AES-GCM under a 32-byte device key stored in the app's files
 * directory. encrypt and decrypt both fetch that key through deviceKey, which creates the key file
 * on first use. Every value it seals can be opened only with that same key file. Deleting the file
 * makes deviceKey write a new key, after which older wrapped values fail their tag check.
 */
package com.lordara.keystore;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps key-file bytes with the app's device key (the second factor of a stored private key):
 * AES-256/GCM under a key kept in the app's files. A wrapped value is the marker, the 12-byte IV
 * and the ciphertext.
 */
public class KeyStore {
	/**
	 * Four-byte prefix that isEncrypted uses to tell wrapped values from raw key-file bytes.
	 */
	public static final byte[] MARKER = { 'L', 'K', 'S', '1' };
	public static final String KEY_FILE = "xsafe_device.key";
	public static final int IV_LENGTH = 12;

	/**
	 * The check needs more than 16 bytes, so a marker and IV with nothing after them is rejected.
	 * A real wrapped value is always at least 32 bytes, because GCM adds a 16-byte tag.
	 */
	public static boolean isEncrypted(byte[] data) {
		return data != null && data.length > MARKER.length + IV_LENGTH
				&& Arrays.equals(Arrays.copyOf(data, MARKER.length), MARKER);
	}

	/**
	 * A new random IV on each call means the same input never gives the same output twice. For
	 * example, 100 input bytes give 4 + 12 + 116 = 132 output bytes.
	 */
	public static synchronized byte[] encrypt(Context context, byte[] data) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, deviceKey(context), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(data);
		byte[] out = new byte[MARKER.length + IV_LENGTH + sealed.length];
		System.arraycopy(MARKER, 0, out, 0, MARKER.length);
		System.arraycopy(iv, 0, out, MARKER.length, IV_LENGTH);
		System.arraycopy(sealed, 0, out, MARKER.length + IV_LENGTH, sealed.length);
		return out;
	}

	/**
	 * The IV is read from bytes 4 to 15, and the ciphertext with its tag from byte 16 onward. A
	 * wrong key or any altered byte fails the tag check with a GeneralSecurityException.
	 */
	public static synchronized byte[] decrypt(Context context, byte[] data) throws GeneralSecurityException, IOException {
		if (!isEncrypted(data)) {
			throw new GeneralSecurityException("not wrapped by the key store");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, deviceKey(context),
				new GCMParameterSpec(128, data, MARKER.length, IV_LENGTH));
		return cipher.doFinal(data, MARKER.length + IV_LENGTH, data.length - MARKER.length - IV_LENGTH);
	}

	/** The device key, made on first use. */
	public static SecretKeySpec deviceKey(Context context) throws IOException {
		File file = new File(context.getFilesDir(), KEY_FILE);
		// When encrypt and decrypt reach this step, their class lock keeps two threads from each
		// writing a different first key.
		if (!file.exists()) {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			Files.write(file.toPath(), key);
		}
		// The key length is whatever the file holds, 32 bytes when this method wrote it.
		return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
	}
}
