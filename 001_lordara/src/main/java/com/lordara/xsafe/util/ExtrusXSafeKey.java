/*
 * Decrypts hex-encoded keypad input with SEED/CBC under a key derived from a seed password and
 * salt. The static seed fields must be in place before any decrypt call, and every call shares
 * them: either the two setters fill them or useDefaultSeed is switched on. getDecryptedForExtrus
 * hands the text to decryptPassword, which Base64-encodes the seed password and salt (or takes
 * fixed strings) and hashes them into a key string with getPasswordExp. createPbeKey turns that
 * string into a PBE key, which goes to decryptSeedCbc through decryptWithKey. Many failures are
 * printed and come back as a null or empty result rather than being thrown.
 */
package com.lordara.xsafe.util;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.util.Base64Util;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

/**
 * Extrus 키패드 입력값 복호화 유틸
 */
public class ExtrusXSafeKey {
	/**
	 * Volatile, so a value set on one thread is seen by a later decryption on another. The seed
	 * fields are read only while useDefaultSeed is false.
	 */
	public static volatile byte[] seedPassword = null;
    public static volatile byte[] seedSalt = null;
    /**
     * Defaults to false, so the seed setters must be called first unless this is switched on. When
     * it is true, fixed Base64 strings replace both seed fields.
     */
    public static volatile boolean useDefaultSeed;
	
	public static void setSeedOptionPassword(byte[] seedPassword) {
		ExtrusXSafeKey.seedPassword = seedPassword;
	}
	
	public static void setSeedOptionSalt(byte[] seedSalt) {
		ExtrusXSafeKey.seedSalt = seedSalt;
	}

	/**
     * 암호화된 패스워드를 복호화 처리후 문자 배열로 변환하여 반환한다.
     */
    public static char[] getDecryptedForExtrus(char[] keypadValue) {
		byte[] decrypted = null;
        char[] charEncrypted = null;
		try {
            // A null here also covers failures swallowed further down, such as a failed cipher
            // call in decryptSeedCbc.
            decrypted = decryptPassword(new String(keypadValue));
            if (decrypted == null) {
                return null;
            }
            
            // 복호화된 패스워드 별도 추출
            // 0x00 이 아닌 바이트 수만큼 앞에서부터 추출
            int nCntLen = 0;
            // Counts non-zero bytes anywhere in the buffer, then copies that many from the front.
            // This gives the text length when zeros only follow the text, e.g. 'a','b',0,0 gives 2
            // chars.
            for( byte item : decrypted ) {
                if(item != 0)
                    nCntLen++;
            }
            
            charEncrypted = new char[nCntLen];
            for( int i=0; i<charEncrypted.length; i++ ) {
                charEncrypted[i] = (char)decrypted[i];
                decrypted[i] = 0x00;
            }
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		// Null when decryptPassword returned null or one of the two caught exceptions was thrown.
		return charEncrypted;
    }
    
    /**
     * 암호화된 패스워드를 복호화 처리후 문자 배열로 변환하여 반환한다.
     *
     * @deprecated use {@link #getDecryptedForExtrus(char[])}
     */
    @Deprecated
	public static char[] getDecryptedForExtrus(String keypadValue) {
		// A null keypadValue throws NullPointerException here, before any decryption.
		return getDecryptedForExtrus(keypadValue.toCharArray());
    }

    /**
     * 암호화된 패스워드를 복호화한다. 
     */
    public static byte[] decryptPassword(String password) 
    throws InvalidAlgorithmParameterException, InvalidKeySpecException {   	    	
    	byte[] decrypted = null;
        String pwB64 = "";
    	try {
    		
    		// Both seed values are carried as Base64 text before hashing, so the same seed bytes
    		// always give the same key string.
    		if (!useDefaultSeed) {
    			pwB64 = ExtrusXSafeKey.toBase64(seedPassword);

    		}else{
    			pwB64 = "XvcfCD+yYCppe3/YIn1oHZ9syHpr2Lmc0gzbDmCYX7g=";
    		}
    		String sRenewPw = pwB64;

    		if (!useDefaultSeed) {
    			pwB64 = ExtrusXSafeKey.toBase64(seedSalt);

    		} else {
                pwB64 = "jd4qedgGZxdznUceRBqVf+esR0/AROzZFlh8e3WkVsk=";
            }
            String sRenewSa = pwB64;
          // Runs 1000 extra SHA-256 rounds over the salted hash. The resulting Base64 string, not
          // raw bytes, becomes the PBE password.
          String seedvK = getPasswordExp(sRenewPw.toCharArray() , sRenewSa.toCharArray() , 1000); 
          SecretKey key = createPbeKey(seedvK.toCharArray());
    		decrypted = ExtrusXSafeKey.decryptWithKey(key, password);
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        }
    	return decrypted;
    }

    /**
     * 복호화된 byte배열을 반환한다.
     */
    public static byte[] decryptWithKey(SecretKey key, String decrypted) {
        return decryptSeedCbc(key, decrypted);
    }

    /**
     * SEED/CBC 방식으로 실제 블럭 복호화 처리를 한다.
     */
    public static byte[] decryptSeedCbc(SecretKey key, String decrypted) {
        byte[] encBytes = null, resultByte = null;
        try {
            // Fixed IV, so the encrypting side must use the same one for the first block to
            // decrypt.
            byte[] iv = ExtrusXSafeKey.hexToBytes("61b92ed53581089d2f1b7fb774f29386");
            IvParameterSpec param = new IvParameterSpec(iv);

            // Always true for "CBC", so the IV branch below is the one taken.
            boolean blockMode = ExtrusXSafeKey.isBlockCipherMode("CBC");

            Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", LordaraProvider.NAME);

            // 2: 복호화 모드
            if (blockMode) {
                cipher.init(2, key, param);
            } else {
                cipher.init(2, key);
            }
            
            encBytes = ExtrusXSafeKey.hexToBytes(decrypted);
            // doFinal removes the PKCS5 padding. A wrong key or corrupt input fails here and,
            // through the catch below, yields null.
            resultByte = cipher.doFinal(encBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }
    	return resultByte;
    }

    /**
     * 패스워드와 Salt 값으로 String을 만드는 메소드
     */
    public static String getPasswordExp(char[] password, char[] salt, int Iteration_count){
        String exKey = "";
        try {
           MessageDigest md3 = com.lordara.cryptox.MessageDigest.getInstance("SHA256", LordaraProvider.NAME);

    		md3.reset();
            // The salt goes in first in the platform default charset, then digest(byte[]) appends
            // the UTF-8 password and finishes, so the first hash covers salt followed by password.
            md3.update(new String(salt).getBytes());
    		byte[] tmpbyte = md3.digest(new String(password).getBytes("UTF-8"));
    		
    		// Each round rehashes the previous 32-byte digest; with Iteration_count 1000 that
    		// makes 1001 SHA-256 calls in all.
    		for(int i = 0 ; i < Iteration_count ; i++) { 
    			md3.reset();
                tmpbyte = md3.digest(tmpbyte);
    		}
    		// Stays an empty string if anything above threw.
    		exKey =  ExtrusXSafeKey.toBase64(tmpbyte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exKey;
    }
    
    /**
     * 패스워드와 Salt 값으로 String을 만드는 메소드
     * 
     * @deprecated use {@link #getPasswordExp(char[], char[], int)}
     */
    @Deprecated
    public static String getPasswordExp(String password, String salt, int Iteration_count) {
        return getPasswordExp(password.toCharArray(), salt.toCharArray(), Iteration_count);
	}
    
    /**
     * PBEKeySpec로 Key를 생성하여 SecretKey를 생성하여 반환한다.
     */
    public static SecretKey createPbeKey(char[] password) 
    throws
    InvalidKeySpecException, NoSuchAlgorithmException {
        SecretKey key = null;
    	try {
            PBEKeySpec keySpec = new PBEKeySpec(password);
            // Key derivation is left to the provider's PKCS5 factory. A missing provider is
            // printed and yields a null key.
            key = SecretKeyFactory.getInstance("PKCS5", LordaraProvider.NAME).generateSecret(keySpec);
    	} catch (NoSuchProviderException e) {
    		e.printStackTrace();
    	}
    	return key;
    }

    /**
     * blockCipherMode 여부를 얻어 반환한다.
     */
    public static boolean isBlockCipherMode(String mode) {
		boolean blockMode = false;
		// Null, or any name not listed such as "ECB", gives false. The match ignores case, so
		// "cbc" also counts.
		if (mode != null) {
			if (mode.equalsIgnoreCase("CBC") || mode.equalsIgnoreCase("CFB")
					|| mode.equalsIgnoreCase("CFB16")
					|| mode.equalsIgnoreCase("CFB32")
					|| mode.equalsIgnoreCase("CFB64")
					|| mode.equalsIgnoreCase("CFB128")
					|| mode.equalsIgnoreCase("OFB")
					|| mode.equalsIgnoreCase("OFB16")
					|| mode.equalsIgnoreCase("OFB32")
					|| mode.equalsIgnoreCase("OFB64")
					|| mode.equalsIgnoreCase("OFB128")) {

				blockMode = true;
			}
		}
		return blockMode;
	}

    /**
     * Hexa 문자열을 Byte배열 변환
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes;
        int byteLength, stringLength = hexString.length();

        // Two hex digits make one byte, and an odd trailing digit is dropped, e.g. "abc" gives
        // {(byte)0xab}. A non-hex pair throws NumberFormatException, and null throws before the
        // loop.
        byteLength = stringLength / 2;
        bytes = new byte[byteLength];

        for (int i = 0, j = 0; i < byteLength; i++, j += 2) {
            try {
                bytes[i] = (byte) Integer.parseInt(hexString.substring(j,
                        j + 2), 16);
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        return bytes;
    }
    
    public static String toBase64(byte[] bytes){
    	try {
			// trim() strips any whitespace or line breaks around the encoder's output; an
			// IOException gives null.
			return new String(Base64Util.encode(bytes)).trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }
}
