/*
 * Turns a Base64 text of the server private-key password back into its plain bytes with SEED in
 * CBC mode through Bouncy Castle. Every call builds a fresh cipher from the same constant seed, so
 * the key and IV never change.
 */
package com.lordara.inisafesign.util;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 설정파일의 서버 개인키 비밀번호(inisafesign.pkcs7.serverPrivateKeyPassword,
 * serverPrivateKeyPasswordEnc=true)를 복호화한다.
 * 형식: Base64(SEED/CBC/PKCS5Padding), 키와 IV는 SHA-256(KEY_SEED)의 앞 16바이트와 뒤 16바이트.
 */
public class Encrypt_pw
{
	private static final String KEY_SEED = "INISAFESign.serverPrivateKeyPassword";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public byte[] decrypt(byte[] encrypted) throws Exception {
		// The MIME decoder skips line breaks and other non-Base64 characters, so wrapped Base64
		// text is accepted.
		return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(encrypted));
	}

	private Cipher cipher(int mode) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		// SHA-256 gives 32 bytes: bytes 0 to 15 become the SEED key and bytes 16 to 31 the IV.
		System.arraycopy(d, 0, key, 0, 16);
		System.arraycopy(d, 16, iv, 0, 16);
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		c.init(mode, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		return c;
	}
}
