package com.lordara.inibase.helper;

import com.lordara.asn1.ASN1Exception;
import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.IllegalBlockSizeException;
import com.lordara.cryptox.NoSuchPaddingException;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pki.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

/**
 * Static helpers for loading a PKCS#8 encrypted private key and X.509 certificates, and for
 * SEED/CBC/PKCS5Padding encryption, all through the "Lordara" provider.
 */
public final class INICryptoHelper {
	public static final String PEM_BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
	public static final String PEM_END_CERTIFICATE = "-----END CERTIFICATE-----";

	/**
	 * Returns the decrypted private key. A missing path throws FileNotFoundException before the
	 * password is read. A javax.crypto padding or block-size failure is thrown as
	 * InvalidKeyException with the original failure as its cause.
	 */
	public static PrivateKey loadPrivateKey(String path, String password)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
				NoSuchPaddingException, InvalidAlgorithmParameterException,
				IllegalBlockSizeException, NoSuchProviderException,
				BadPaddingException, InvalidParameterSpecException,
				ASN1Exception, IOException {

		char[] pwd;
		PrivateKey privateKey = null;
		FileInputStream fis = null;

		try {
			if(new File(path).exists()) {

				pwd = password.toCharArray();

				fis = new FileInputStream(path);
				DataInputStream dis = new DataInputStream(fis);

				// The whole file is read in one call, sized by available(), and must hold only the
				// DER-encoded EncryptedPrivateKeyInfo.
				int len = dis.available();
				if(len > Integer.MAX_VALUE || len < Integer.MIN_VALUE) throw new IOException();
				byte not_kyrpted[] = new byte[len];
				dis.readFully(not_kyrpted);

				EncryptedPrivateKeyInfo epki = null;
				epki = new EncryptedPrivateKeyInfo(not_kyrpted);
				privateKey = epki.decrypt(new PBEKeySpec(pwd));
			}
			else {
				throw new FileNotFoundException(path);
			}
		}
		catch (javax.crypto.NoSuchPaddingException e) {
			throw new InvalidKeyException(e);
		}
		catch (javax.crypto.IllegalBlockSizeException e) {
			throw new InvalidKeyException(e);
		}
		catch (javax.crypto.BadPaddingException e) {
			throw new InvalidKeyException(e);
		}
		finally {
			// The stream is closed on every path. A failing close surfaces as IOException.
			if(fis != null) fis.close();
		}

		return privateKey;
	}

	/**
	 * seedEncrypt SEED/CBC/PKCS5Padding 방식으로 데이터를 암호화한다
	 * @param key 데이터를 암호화하기 위한 키
	 * @param vector 암호화 벡터값
	 * @param data 암호화를 진행할 데이터
	 * @return 암호화 된 데이터
	 * @throws NoSuchAlgorithmException 제공자에서 요청한 암호화 알고리즘을 찾을 수 없을때
	 * @throws NoSuchProviderException 제공자에서 요청한 암호화 알고리즘 제공자를 찾을 수 없을때
	 * @throws InvalidKeySpecException 제공하는 Key 스펙이 적절치 않을때
	 * @throws NoSuchPaddingException 제공하는 패딩 스펙이 적절치 않을때
	 * @throws InvalidKeyException 제공하는 Key 가 적절치 않을때
	 * @throws InvalidAlgorithmParameterException 제공하는 Key 벡터값이 적절치 않을때
	 * @throws BadPaddingException 데이터 암/복호화중 잘못된 패딩을 사용하였을때
	 * @throws IllegalBlockSizeException 데이터 암/복호화중 잘못된 블럭 크기를 사용하였을때
	 * @throws IllegalStateException 암호화 객체 Cipher를 생성하지 않고 암호화하려하거나 생성 된 객체가 복호화모드인데 암호화 메소드를 사용하였을때
	 */
	public static byte[] seedEncrypt(byte[] key, byte[] vector, byte[] data)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			BadPaddingException, IllegalBlockSizeException, IllegalStateException {

		// 1: 암호화 모드
		return seedCipher(1, key, vector, data);
	}

	/**
	 * seedDecrypt SEED/CBC/PKCS5Padding 방식으로 데이터를 복호화한다
	 * @param key 데이터를 복호화하기 위한 키
	 * @param vector 복호화 벡터값
	 * @param data 복호화를 진행할 데이터
	 * @return 복호화 된 데이터
	 * @throws NoSuchAlgorithmException 제공자에서 요청한 암호화 알고리즘을 찾을 수 없을때
	 * @throws NoSuchProviderException 제공자에서 요청한 암호화 알고리즘 제공자를 찾을 수 없을때
	 * @throws InvalidKeySpecException 제공하는 Key 스펙이 적절치 않을때
	 * @throws NoSuchPaddingException 제공하는 패딩 스펙이 적절치 않을때
	 * @throws InvalidKeyException 제공하는 Key 가 적절치 않을때
	 * @throws InvalidAlgorithmParameterException 제공하는 Key 벡터값이 적절치 않을때
	 * @throws BadPaddingException 데이터 암/복호화중 잘못된 패딩을 사용하였을때
	 * @throws IllegalBlockSizeException 데이터 암/복호화중 잘못된 블럭 크기를 사용하였을때
	 * @throws IllegalStateException 암호화 객체 Cipher를 생성하지 않고 암호화하려하거나 생성 된 객체가 복호화모드인데 암호화 메소드를 사용하였을때
	 */
	public static byte[] seedDecrypt(byte[] key, byte[] vector, byte[] data)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			BadPaddingException, IllegalBlockSizeException, IllegalStateException {

		// 2: 복호화 모드
		return seedCipher(2, key, vector, data);
	}

	/**
	 * opmode is 1 to encrypt and 2 to decrypt, as passed by seedEncrypt and seedDecrypt. SEED uses
	 * 16-byte blocks, so vector must be 16 bytes. With padding, 20 bytes of data encrypt to 32
	 * bytes, and 32 bytes to 48.
	 */
	public static byte[] seedCipher(int opmode, byte[] key, byte[] vector, byte[] data)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			BadPaddingException, IllegalBlockSizeException, IllegalStateException {

		// The "Lordara" provider must be registered, or NoSuchProviderException is thrown.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("SEED", "Lordara");
		SecretKey secretKey = factory.generateSecret(new SecretKeySpec(key, "SEED"));
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
		cipher.init(opmode, secretKey, new IvParameterSpec(vector));

		return cipher.doFinal(data);
	}

	public static X509Certificate loadCertificate(byte[] data) throws CertificateException, NoSuchProviderException, IOException {
		// Bytes are turned into text with the platform default charset. Input without the PEM
		// header is parsed as DER unchanged.
		String derFormat = new String(data);

		// Exactly one line-break character is assumed after the header and before the footer. With
		// the 27-character header, the Base64 body starts at index 28.
		if(derFormat.startsWith(PEM_BEGIN_CERTIFICATE)) {
			// 헤더 뒤의 줄바꿈과 푸터 앞의 줄바꿈을 제외한 Base64 본문
			data = Base64Util.decode(derFormat.substring(
					PEM_BEGIN_CERTIFICATE.length() + 1, derFormat.indexOf(
							PEM_END_CERTIFICATE) - 1).getBytes());
		}

		return loadCertificate(new ByteArrayInputStream(data));
	}

	public static X509Certificate loadCertificate(InputStream inputStream) throws CertificateException, NoSuchProviderException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509","Lordara");
		return (X509Certificate) factory.generateCertificate(inputStream);
	}
}
