/*
 * Decrypts with the SEED block cipher in CBC mode through Bouncy Castle, optionally removing
 * padding. engineInit must come first with DECRYPT_MODE; it checks and copies the key and IV.
 * decrypt builds a fresh cipher on each call, so one initialised object can decrypt several
 * separate messages with the same key and IV.
 */
package com.lordara.license.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED/CBC 블록 암호(KISA). 키 16 바이트, IV 는 주어진 값의 앞 16 바이트.
 */
public class SEED {
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
	/** 1: PKCS#5 패딩, 그 밖: 패딩 없음 */
	public static final int PKCS5_PADDING = 1;

	private int mode;
	private int padding;
	private byte[] key;
	private byte[] iv;

	public void engineInit(int mode, int padding, byte[] key, byte[] iv) throws CryptoException {
		if (key == null || key.length != 16) throw new CryptoException("SEED 키는 16 바이트입니다");
		if (iv == null || iv.length < 16) throw new CryptoException("SEED IV 는 16 바이트 이상입니다");
		this.mode = mode;
		this.padding = padding;
		// Copies, so later changes to the caller's arrays do not affect this object.
		this.key = key.clone();
		this.iv = new byte[16];
		System.arraycopy(iv, 0, this.iv, 0, 16);
	}

	public byte[] decrypt(byte[] data) throws CryptoException {
		if (mode != DECRYPT_MODE) throw new CryptoException("복호화 모드로 초기화되지 않았습니다");
		CBCModeCipher cbc = CBCBlockCipher.newInstance(new SEEDEngine());
		// PKCS7Padding serves the PKCS5 option; without padding, the input must be whole 16-byte
		// blocks or doFinal fails.
		BufferedBlockCipher c = padding == PKCS5_PADDING ? new PaddedBufferedBlockCipher(cbc, new PKCS7Padding())
				: new DefaultBufferedBlockCipher(cbc);
		c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize is an upper bound; the result is trimmed to the bytes actually produced,
		// e.g. 32 input bytes ending in a full pad block yield 16.
		byte[] out = new byte[c.getOutputSize(data.length)];
		try {
			int n = c.processBytes(data, 0, data.length, out, 0);
			n += c.doFinal(out, n);
			byte[] result = new byte[n];
			System.arraycopy(out, 0, result, 0, n);
			return result;
		} catch (Exception e) {
			throw new CryptoException("SEED 복호화 오류: " + e.getMessage());
		}
	}
}
