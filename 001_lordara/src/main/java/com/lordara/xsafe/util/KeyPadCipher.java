/*
 * Turns encrypted keypad input into plain characters, choosing a decryption routine by an integer
 * mode. getDecryptedString dispatches on the mode: four routines here decrypt with INICipher, two
 * modes go to ExtrusXSafeKey and SKeyPadXSafeKey, and any other mode returns a copy of the input.
 * Keys come from separate holders (SPinPadUtil, NFilterXSafePublicKey, MTransKeyXSafeRandomKey,
 * EverSafeXSafeKey), which must be loaded before a call. decryptAes builds its key with
 * buildSessionKey, which splits, masks and MD5-hashes a public key string using the bitwise
 * helpers. Each of the four routines here copies the decrypted bytes into chars and zeroes every
 * byte it copied.
 */
package com.lordara.xsafe.util;

import com.lordara.pki.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 *	각 키패드별 복호화 유틸성 메소드를 담은 클래스
 * </pre>
 */
public class KeyPadCipher {

	//각 키패드 Mode 구분 상수
	public final static int MODE_NONE = 0x00000000;			//아무것도 적용안됨
	/**
	 * Mode values passed to getDecryptedString. MODE_NONE and the values from 0x64 upward have no
	 * branch there, so they fall through to the plain copy.
	 */
	public final static int MODE_NFILTER = 0x00000001;		//nFilter 키패드사용
	public final static int MODE_SPINPAD = 0x00000002;		//SPin 키패드사용
	public final static int MODE_MTRANSKEY = 0x00000003;	//mTransKey 키패드사용
	public final static int MODE_EVERSAFE = 0x00000004;		//EverSafe 키패드사용
	public final static int MODE_EXTRUS = 0x00000005;		//Extrus 키패드사용
	public final static int MODE_SKEYPAD = 0x00000006;      //sKeypad키패드사용
	
	public final static int MODE_FINGERPRINT = 0x00000064;		//지문인식
	public final static int MODE_CARD_NFC = 0x00000065;		    //NFC CARD
	public final static int MODE_SMARTSIGN = 0x00000066;		//SmartSign
	
	
	/**
	 *	DEFAULT KEY (placeholder)
	 */
	public final static byte[] defaultKeyBytes = new byte[] {	
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};
	
	/**
	 *	DEFAULT SALT (placeholder)
	 */
	public final static byte[] defaultSaltBytes = new byte[] {
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};
	
	/**
	 * <pre>    
	 * 전달 받은 암호화된 문자열을 키패드 암호화 타입에 따라 복호화 처리수행
	 * 복호화 해서 나온 암호문자열 리턴
	 * </pre>
	 * 
	 * @param enccharSt
	 *            암호화 문자열
	 * @param cipherMode
	 *            암호화 타입
	 * @return 암호를 해독한 문자열
	 * @throws INIXSAFEException
	 */	
    public static char[] getDecryptedString(char[] enccharSt, int cipherMode)
	throws INIXSAFEException {
		char[] decryptedCharSt = null;

		if (cipherMode == MODE_SPINPAD) {
			//2.SPinPad 복호화처리
			decryptedCharSt = KeyPadCipher.decryptSpinPad(enccharSt);
		} else if (cipherMode == MODE_NFILTER) {
			//1.nFilter 복호화처리
			decryptedCharSt = KeyPadCipher.decryptAes(enccharSt);
		} else if (cipherMode == MODE_MTRANSKEY) {
			//3.mTransKey 복호화처리
			decryptedCharSt = KeyPadCipher.decryptSeedMTrans(enccharSt);
		} else if (cipherMode == MODE_EVERSAFE) {
			//4.everSafe 복호화처리
			decryptedCharSt = KeyPadCipher.decryptEverSafe(enccharSt);
		} else if (cipherMode == MODE_EXTRUS) {
			//5.EXTRUS 복호화처리
			decryptedCharSt = ExtrusXSafeKey.getDecryptedForExtrus(enccharSt);
		} else if (cipherMode == MODE_SKEYPAD) {
		    decryptedCharSt = SKeyPadXSafeKey.decrypt(enccharSt);
        } else {
			// Any other mode returns a separate copy, so the caller can wipe the result without
			// touching the input; null stays null.
			decryptedCharSt = enccharSt == null ? null : enccharSt.clone();
		}
		return decryptedCharSt;
	}
	
	//=========================================================================
	// spinPad 복호화
	//=========================================================================
	   /**
		* <code>
		*  spinPad CallBack 값을 AES 방식으로 복호화
		* </code>
		* 
		* @throws INIXSAFEException
		*/
	   public static char[] decryptSpinPad(char[] encKey) 
	   throws INIXSAFEException {		   
	       // The key string's bytes serve as both the AES key and the IV in Symmetric_decrypt
	       // below.
	       byte[] src = SPinPadUtil.getKey().getBytes();
	       byte[] srcBuf = null;
	        
	        try {
		        // The input is Base64 text. A decode failure becomes code 4006 before the key is
		        // checked.
		        srcBuf = Base64Util.decode(new String(encKey).getBytes());
				
	        } catch (IOException e) {
				IniSafeLog.error(e.getMessage());
				throw new INIXSAFEException("Base64 디코딩에 실패하였습니다.", e, "4006");
			}
			
	    	 // An empty key is rejected with code 3000.
	    	 if(src == null || "".equals(new String(src))) {
    			throw new INIXSAFEException("Key값이 초기화 되었습니다.(NULL)", "3000");
    		 }
	        // Each failure maps to an INIXSAFEException code: 4001 for a missing algorithm or
	        // padding, 4002 for the provider, 4000 for a bad key, padding or state, and 1001 for
	        // anything else.
	        try {
	            com.lordara.core.crypto.INICipher cipher = new com.lordara.core.crypto.INICipher();
	            byte[] result = cipher.Symmetric_decrypt(src, src, "AES", srcBuf);
	            	            
	            //리턴문자열 별도 처리
	            char[] charEncrypted = new char[ result.length];
	            for( int i=0; i<charEncrypted.length; i++ ) {
	                // Unlike decryptSeedMTrans, no zero bytes are trimmed here, so the whole
	                // decrypted result comes back.
	                charEncrypted[i] = (char)result[i];
	                result[i] = 0x00;
	            }	            

	            return charEncrypted;
	            
	        } catch (NoSuchAlgorithmException e) {
	            throw new INIXSAFEException("AES 알고리즘을 찾을 수 없습니다.", e, "4001");
	        } catch (NoSuchPaddingException e) {
	        	throw new INIXSAFEException("패딩 알고리즘을 찾을 수 없습니다.", e, "4001");
			} catch (NoSuchProviderException e) {
				throw new INIXSAFEException("provider 를 찾을 수 없습니다.", e, "4002");
			} catch (InvalidKeyException e) {
				throw new INIXSAFEException("잘못된 키 입니다.", e, "4000");
			} catch (BadPaddingException e) {
				throw new INIXSAFEException("잘못된 패스워드 입니다.", e, "4000");
			} catch (IllegalStateException e) {
				throw new INIXSAFEException("잘못된 패스워드 입니다.", e, "4000");
			} catch (Exception e) {
	            throw new INIXSAFEException("SPinPad 복호화에 실패했습니다.", e, "1001");
			}
	    }	   
	   
	//=========================================================================
	// AES 복호화
	//=========================================================================
	/**
	 * <code>
	 *  nFilter AES 방식으로의 복호화
	 * </code>
	 * 
	 * @param encKey 암호화된 헥사 문자열
	 * @throws INIXSAFEException
	 */
	public static char[] decryptAes(char[] encKey) throws INIXSAFEException {
		try {
			// The session key is rebuilt from the current public key on every call.
			String strKey = buildSessionKey();	// nFilter 공개키로부터 세션키 생성
			com.lordara.core.crypto.INICipher iniCipher = new com.lordara.core.crypto.INICipher();
						
			byte[] kk = strKey.getBytes();
			// Input is hex text with two digits per byte. Any exception in this block surfaces as
			// code 3007 through toCipherException.
			byte[] encBytes = hexToBytes(new String(encKey));

			//복호화
			byte[] decryptedBytes = iniCipher.Symmetric_decrypt(kk, kk, "AES",
					encBytes);
			
			//리턴문자열 별도 처리
            char[] charEncrypted = new char[ decryptedBytes.length];
            for( int i=0; i<charEncrypted.length; i++ ) {
            	charEncrypted[i] = (char)decryptedBytes[i];
            	decryptedBytes[i] = 0x00;
            }						
			return charEncrypted;
		} catch (Exception e) {
			throw toCipherException(e);
		}
	}
	/**
	 * XORs the default-charset bytes of two strings position by position. The output is as long as
	 * the shorter input, e.g. "ab" and "xyz" give 2 bytes.
	 */
	public static byte[] xorStrings(String fixed, String input) {
		byte[] fixed_bytes = fixed.getBytes();
		byte[] b_sha2 = input.getBytes();
		int minLength = Math.min(fixed_bytes.length, b_sha2.length);
		byte[] output = new byte[minLength];
		for (int i = 0; i < fixed_bytes.length && i < b_sha2.length; i++) {
			output[i] = (byte) (fixed_bytes[i] ^ b_sha2[i]);
			String h1 = "0"+Integer.toHexString(fixed_bytes[i] & 0xFF);
			String h2 = "0"+Integer.toHexString(b_sha2[i] & 0xFF);
			String h3 = "0"+Integer.toHexString(output[i] & 0xFF);
		}

		return output;
	}

	/**
	 * The output is as long as the longer input, but only positions present in both are ANDed, so
	 * the tail stays 0. For example, lengths 3 and 5 give 5 bytes with the last 2 zero.
	 */
	public static byte[] andBytes(byte[] beforeAnd, byte[] afterAnd) {
		int maxLength = Math.max(beforeAnd.length, afterAnd.length);
		byte[] output = new byte[maxLength];
		for (int i = 0; i < beforeAnd.length && i < afterAnd.length; i++) {
			output[i] = (byte) (beforeAnd[i] & afterAnd[i]);
		}
		return output;
	}

	/**
	 * Same length rule as andBytes: past the shorter input the tail is 0, not copied from the
	 * longer one.
	 */
	public static byte[] orBytes(byte[] beforeor, byte[] afteror) {
		int maxLength = Math.max(beforeor.length, afteror.length);
		byte[] output = new byte[maxLength];
		for (int i = 0; i < beforeor.length && i < afteror.length; i++) {
			output[i] = (byte) (beforeor[i] | afteror[i]);
		}
		return output;
	}

	public static String md5HexOfBytes(byte[] bytes) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(bytes);
		byte byteData[] = md.digest();

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x05
			// gives "105" then "05", and 0xFF gives "1ff" then "ff". The result is 32 lowercase
			// hex chars.
			String hex = Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1);
			hexString.append(hex);
		}
		return hexString.toString();

	}

	public static String md5HexOfString(String input) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Hashes the string's default-charset bytes, otherwise the same as md5HexOfBytes.
		md.update(input.getBytes());
		byte byteData[] = md.digest();

		// convert the byte to hex format
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			String hex = Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1);
			hexString.append(hex);
		}
		return hexString.toString();

	}

	public static String[] splitBlocks(String input) {
		// Cuts the first 72 characters into nine 8-char blocks and drops the rest. A shorter input
		// throws StringIndexOutOfBoundsException.
		int BLOCKS_SIZE = 9;
		String[] encodingArray = new String[BLOCKS_SIZE];
		int BLOCK_LENGTH = 8;
		String firstString;
		for (int i = 0; i < BLOCKS_SIZE; i++) {
			encodingArray[i] = input.substring(0, BLOCK_LENGTH);
			firstString = input.substring(BLOCK_LENGTH);
			input = firstString;
		}
		return encodingArray;
	}

	public static byte[] combineBlocks(String[] encodingArray) {

		byte[] andOutput1 = null;
		byte[] andOutput2 = null;
		byte[] orOutput1 = null;
		byte[] orOutput2 = null;
		byte[] output = null;
		byte[] andOutput = null;
		byte[] orOutput = null;

		// Only indexes 0, 2, 4 and 6 match a case, each pairing its block with the next one.
		// Blocks (0,1) and (2,3) are ANDed, (4,5) and (6,7) are ORed, and block 8 is never read.
		for (int i = 0; i < encodingArray.length; i++) {
			switch (i) {
			case 0:
				andOutput1 = andBytes(encodingArray[i].getBytes(),
						encodingArray[i + 1].getBytes());
				continue;
			case 2:
				andOutput2 = andBytes(encodingArray[i].getBytes(),
						encodingArray[i + 1].getBytes());
				continue;
			case 4:
				orOutput1 = orBytes(encodingArray[i].getBytes(),
						encodingArray[i + 1].getBytes());
				continue;
			case 6:
				orOutput2 = orBytes(encodingArray[i].getBytes(),
						encodingArray[i + 1].getBytes());
				continue;
			}
		}

		andOutput = andBytes(andOutput1, andOutput2);
		orOutput = orBytes(orOutput1, orOutput2);
		// Both byte results pass through String and back before the XOR, so the default charset
		// decides which bytes are compared.
		output = xorStrings(new String(andOutput), new String(orOutput));

		return output;
	}
	
	/***
	 * pbkdf2
	 * @param keyvaltemp
	 * @param salt
	 * @return
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] pbkdf2Derive(char[] keyvaltemp, byte[] salt) throws InvalidKeySpecException, NoSuchAlgorithmException  {
		// PBKDF2 with HMAC-SHA1 at 1024 iterations and a 128-bit length, giving 16 key bytes.
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec(keyvaltemp, salt, 1024, 128)).getEncoded();
	}
	
	public static byte[] decodeHashKey(String nfilterPK) throws Exception {

		String[] blocks = splitBlocks(nfilterPK);
		byte[] output2 = combineBlocks(blocks);
		// Returns the bytes of the 32-char hex text, not the raw 16-byte digest.
		String hashvalue = md5HexOfBytes(output2);
		return hashvalue.getBytes();

	}

	public static byte[] xorWithHash(String nFilterPK) throws Exception {
		// XORs the 32-char MD5 hex with the key string itself, so at most 32 bytes come back.
		return xorStrings(md5HexOfString(nFilterPK), nFilterPK);
	}

	public static String buildSessionKey() throws Exception {

		// The session key is built in steps. First the key is XORed with its MD5 hex, and its
		// split-and-mask hash is computed. Those two are XORed, then XORed with the fixed key, and
		// the result is MD5-hashed. decryptAes uses the bytes of that hex as its AES key and IV.
		String nFilter_PK = NFilterXSafePublicKey.getPublicKey(); //nfilter public key
		String result = new String(xorWithHash(nFilter_PK)); //nFilterPublicKey XOR md5(nFilterPublicKey)
		String decodedHashKey = new String(decodeHashKey(nFilter_PK)); //nFilterPublicKey Unpacking
		String fix = getFixedKey();
		byte[] b_fix = fix.getBytes();
		byte[] andBytes = xorStrings(result, decodedHashKey);
		String myHash = md5HexOfBytes(xorStrings(new String(b_fix), new String(andBytes)));

		return myHash;

	}

	public static String getFixedKey() {

		return "95428f9e76bc7c50532c582d097b23b7";

	}
	
	/**
	 * <pre>
	 * INICrypto 복호화 예외처리
	 * </pre>
	 */
	public static INIXSAFEException toCipherException(Exception e) {
		// Every caller reports code 3007 with this same message whatever mode failed; the original
		// exception is kept as the cause.
		return new INIXSAFEException("NSHC NFilter 문자열 복호화 실패", e, "3007");
	}

	/**
	 * Hexa 문자열을 Byte배열 변환 (null 또는 빈 문자열이면 null)
	 */
	public static byte[] hexToBytes(String hexString) {
		// Unlike ExtrusXSafeKey.hexToBytes, null or empty input returns null instead of throwing;
		// an odd last digit is still dropped.
		if (hexString != null && hexString.length() != 0) {
			int byteLength = hexString.length() / 2;
			byte[] bytes = new byte[byteLength];
			for (int i = 0; i < byteLength; i++) {
				int j = i * 2;
				bytes[i] = (byte) Integer.parseInt(hexString.substring(j, j + 2), 16);
			}
			return bytes;
		}
		return null;
	}
	//=========================================================================
	// 마이트랜스키 SEED/CBC 복호화
	//=========================================================================

	public static char[] decryptSeedMTrans(char[] encKey) throws INIXSAFEException {
        try {
			String secRand = MTransKeyXSafeRandomKey.getSecureRandomKey();
			byte[] saltBytes = secRand.getBytes();
			String spassword = new String(saltBytes);
			char[] passwordKeytemp = spassword.toCharArray();
			// The random key string is the PBKDF2 password and defaultKeyBytes its salt. The 16
			// derived bytes become a SEED key, and defaultSaltBytes then serves as the IV.
			byte[] prdiKey = pbkdf2Derive(passwordKeytemp, defaultKeyBytes);
			
			SecretKeyFactory factory = SecretKeyFactory.getInstance("SEED");
			SecretKey prdiKey2 = factory.generateSecret(new SecretKeySpec(prdiKey, "SEED"));
			com.lordara.core.crypto.INICipher iniCipher = new com.lordara.core.crypto.INICipher();
			byte[] encBytes = hexToBytes(new String(encKey));	
			// NoPadding leaves any fill bytes in the result, so the zero count below has to find
			// the text length.
			byte[] result = iniCipher.Symmetric_decrypt(prdiKey2, defaultSaltBytes, "SEED/CBC/NoPadding", encBytes);			
			
			int nCntLen = 0;
			// Same front-copy rule as the Extrus path: the count of non-zero bytes anywhere
			// matches the text only when the zeros follow it.
			for( byte item : result ) {
		        if(item != 0)
		        	nCntLen++;
		    }
			char[] charEncrypted = new char[nCntLen];
			for( int i=0; i<charEncrypted.length; i++ ) {
				charEncrypted[i] = (char)result[i];
				result[i] = 0x00;
			}
			return charEncrypted;
		} catch (Exception e) {
			throw toCipherException(e);
		}
	}

	//=========================================================================
	// EverSafe SEED/CBC 복호화
	//=========================================================================

	public static char[] decryptEverSafe(char[] encKey) throws INIXSAFEException {
		try {
			com.lordara.core.crypto.INICipher iniCipher = new com.lordara.core.crypto.INICipher();
			// The stored key is Base64 text, and its decoded bytes are both the SEED key and the
			// IV.
			byte[] encodeBuffer = Base64Util.decode(EverSafeXSafeKey.getKey().getBytes());
			byte[] encBytes = Base64Util.decode(new String(encKey).getBytes());
			// The first 4 decoded bytes are skipped before decryption. An input under 4 bytes
			// throws NegativeArraySizeException, which is reported as code 3007.
			byte[] tempBytes = new byte[encBytes.length - 4];
			System.arraycopy(encBytes, 4, tempBytes, 0, tempBytes.length);
			byte[] result = iniCipher.Symmetric_decrypt(encodeBuffer
							, encodeBuffer,
					"SEED/CBC/PKCS5Padding", tempBytes);

			//result[4..5]: 데이터 길이, result[6..]: 데이터
			int length = 0x00FF & result[4];
			// Reads a big-endian 16-bit length, e.g. result[4]=0x01 and result[5]=0x02 give 258;
			// the 0xFF masks stop sign extension. A length past the buffer throws and is reported
			// as code 3007.
			length <<= 0x08;
			length |= 0x00FF & result[5];			
			char[] resultData = new char[length];
			for (int i = 0; i < length; i++) {
				resultData[i] = (char)result[6 + i];
				result[6+i] = 0x00; // CallBack Array 값 초기화
			}	
			return resultData;
		} catch (Exception e) {
			throw toCipherException(e);
		}
	}

}
