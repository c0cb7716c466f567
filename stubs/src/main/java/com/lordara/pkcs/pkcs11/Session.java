// Stands in for a hardware token's PKCS#11 wrapper: a session on the soft token, its ciphers run by BouncyCastle.
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.SecretKey;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A session: login, object create/find/destroy, and one encryption and one decryption operation at a
 * time. CBC-PAD encryption hands out every whole block at once and pads at encryptFinal. A single-part
 * decrypt leaves its operation open until decryptFinal (which then gives no more bytes) or the next
 * decryptInit. Destroying null destroys nothing.
 */
public class Session {

	private static final Provider BC = new BouncyCastleProvider();

	private final Token token;
	private List<PKCS11Object> found;
	private Cipher encryption;
	private Cipher decryption;
	private int padBlock;
	private long encrypted;

	Session(Token token) {
		this.token = token;
	}

	public void login(long userType, byte[] pin) throws PKCS11Exception {
		// Only the normal user (type 1) may log in with this stub; PKCS#11 also defines a security
		// officer login (type 0), which a real token accepts but this stub rejects as
		// CKR_USER_TYPE_INVALID.
		if (userType != 1L) {
			throw new PKCS11Exception("CKR_USER_TYPE_INVALID");
		}
		token.login(pin);
	}

	public void close() {
		found = null;
		encryption = null;
		decryption = null;
	}

	public PKCS11Object createObject(PKCS11Object object) throws PKCS11Exception {
		token.add(object);
		return object;
	}

	public void destroyObject(PKCS11Object object) throws PKCS11Exception {
		if (object != null) {
			token.remove(object);
		}
	}

	public void findObjectsInit(PKCS11Object template) throws PKCS11Exception {
		found = token.find(template);
	}

	public PKCS11Object[] findObjects(int maxObjectCount) throws PKCS11Exception {
		if (found == null) {
			throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
		}
		List<PKCS11Object> part = found.subList(0, Math.min(maxObjectCount, found.size()));
		PKCS11Object[] objects = part.toArray(new PKCS11Object[part.size()]);
		part.clear();
		return objects;
	}

	public void findObjectsFinal() throws PKCS11Exception {
		found = null;
	}

	public void encryptInit(Mechanism mechanism, SecretKey key) throws PKCS11Exception {
		// A second encryptInit here quietly replaces any operation still open, unlike PKCS#11,
		// which refuses it with CKR_OPERATION_ACTIVE until that operation ends.
		encryption = cipher(Cipher.ENCRYPT_MODE, mechanism, key);
		padBlock = mechanism.padded ? encryption.getBlockSize() : 0;
		encrypted = 0;
	}

	public byte[] encrypt(byte[] data) throws PKCS11Exception {
		byte[] head = encryptUpdate(data, 0, data.length);
		byte[] tail = encryptFinal();
		byte[] out = new byte[head.length + tail.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(tail, 0, out, head.length, tail.length);
		return out;
	}

	public byte[] encryptUpdate(byte[] data, int offset, int length) throws PKCS11Exception {
		if (encryption == null) {
			throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
		}
		encrypted += length;
		byte[] out = encryption.update(data, offset, length);
		return out == null ? new byte[0] : out;
	}

	public byte[] encryptFinal() throws PKCS11Exception {
		if (encryption == null) {
			throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
		}
		byte[] pad = new byte[padBlock == 0 ? 0 : padBlock - (int) (encrypted % padBlock)];
		Arrays.fill(pad, (byte) pad.length);
		try {
			return encryption.doFinal(pad);
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception("CKR_DATA_LEN_RANGE", e);
		} finally {
			encryption = null;
		}
	}

	public void decryptInit(Mechanism mechanism, SecretKey key) throws PKCS11Exception {
		decryption = cipher(Cipher.DECRYPT_MODE, mechanism, key);
	}

	public byte[] decrypt(byte[] data) throws PKCS11Exception {
		if (decryption == null) {
			throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
		}
		try {
			return decryption.doFinal(data);
		} catch (GeneralSecurityException e) {
			decryption = null;
			// Ciphertext that is not a whole number of blocks also ends here as
			// CKR_ENCRYPTED_DATA_INVALID, while PKCS#11 names that case
			// CKR_ENCRYPTED_DATA_LEN_RANGE.
			throw new PKCS11Exception("CKR_ENCRYPTED_DATA_INVALID", e);
		}
	}

	public byte[] decryptFinal() throws PKCS11Exception {
		byte[] out = decrypt(new byte[0]);
		decryption = null;
		return out;
	}

	private Cipher cipher(int opmode, Mechanism mechanism, SecretKey key) throws PKCS11Exception {
		if (key == null || !token.holds(key)) {
			throw new PKCS11Exception("CKR_KEY_HANDLE_INVALID");
		}
		if (!mechanism.algorithm.equals(key.getAlgorithm())) {
			throw new PKCS11Exception("CKR_KEY_TYPE_INCONSISTENT");
		}
		if (!(opmode == Cipher.ENCRYPT_MODE ? key.isEncrypt() : key.isDecrypt())) {
			throw new PKCS11Exception("CKR_KEY_FUNCTION_NOT_PERMITTED");
		}
		String padding = mechanism.padded && opmode == Cipher.DECRYPT_MODE ? "PKCS5Padding" : "NoPadding";
		try {
			Cipher cipher = Cipher.getInstance(mechanism.algorithm + "/" + mechanism.mode + "/" + padding, BC);
			SecretKeySpec keySpec = new SecretKeySpec(key.getValue(), mechanism.algorithm);
			if ("ECB".equals(mechanism.mode)) {
				cipher.init(opmode, keySpec);
			} else if (mechanism.parameter == null) {
				throw new PKCS11Exception("CKR_MECHANISM_PARAM_INVALID: no IV");
			} else {
				cipher.init(opmode, keySpec, new IvParameterSpec(mechanism.parameter));
			}
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception("CKR_MECHANISM_PARAM_INVALID", e);
		}
	}
}
