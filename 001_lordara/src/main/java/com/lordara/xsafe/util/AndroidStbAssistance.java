/*
 * Keeps one 16-byte session key and IV per recipient in a per-instance map keyed by a HashID, and
 * uses it for enveloping and symmetric work. addData registers a recipient and returns the ID.
 * envelopedEncrypt, symmetricEncrypt and symmetricDecrypt need that ID first, and each throws 3005
 * for an unknown one. The decrypt overloads build a char[] password, decode it with KeyPadCipher
 * when a cipher flag or algType is given, and load the private key. They then reach
 * decryptEnvelopedData through the shared pkcs7Manager. getSkeyIv reads whatever IV and secret key
 * that manager currently reports.
 */
package com.lordara.xsafe.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.wrapper.pkcs.pkcs7.PKCS7Manager;
import com.lordara.cryptox.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.SecretKey;

/***
 * <pre>
 * EnvelopedData를 생성하거나 풀기위해서는 2개 파라미터가 필요하게 된다.
 * 1. 대칭키(SessionKey)
 * 2. IV값
 *  :: EnvelopedData가 풀리는 받는사람은 이 값이 필요하게 된다.
 *     
 * 따라서 this class에서는 EnvelopedData에 필요한 값들을 생성하여
 * Hashtable에 저장관리하고,
 * key를 제공함으로서
 * n개의 EnvelopedData를 생성하거나 풀수 있도록 한다.
 * 
 * n개의 EnvelopedData를 구분할 key 는
 * 수신자 인증서의 SHA1 해쉬를 BASE64 인코딩한 HashID이다.
 * </pre>
 */
public class AndroidStbAssistance {
	/**
	 * Stores the arrays it is given by reference, so later changes to the caller's arrays show up
	 * in the stored pair.
	 */
	public static class SkeyIv {
		public SkeyIv(byte[] sk, byte[] aiv) {
			skey = sk;
			iv = aiv;
		}
		public final byte[] skey;
		public final byte[] iv;
	}
	
	public int getHashTableSize() {
		return skeyIvTable.size();
	}
	
	/**
	 * Passing null for both values makes addData generate a random 16-byte key and a random
	 * 16-byte IV.
	 */
	public String addData(java.security.cert.X509Certificate recipient) throws INIXSAFEException {
		return addData(recipient, null, null);
	}
	
	/**
	 * skeyiv itself must not be null, but either of its fields may be null or empty to have that
	 * value generated.
	 */
	public String addData(java.security.cert.X509Certificate recipient, SkeyIv skeyiv) throws INIXSAFEException {
		return addData(recipient, skeyiv.skey, skeyiv.iv);
	}
	
        /**
         * null 값으로 세션키(skey)과 IV값이 넘어오게 되면 임의로 값을 생성하고
         * hashtale에 세션키와 IV값을 저장한다.
         */
	public String addData(java.security.cert.X509Certificate recipient,
						byte[] skey, byte[] iv) throws INIXSAFEException {
		INIMessageDigest hash = new INIMessageDigest();
		INISecureRandom lordara_sra = new INISecureRandom();
		byte[] data;
		try {
			// The HashID is the SHA1 of the certificate's DER encoding. That is 20 bytes, which
			// standard Base64 writes as 28 characters. An encoding failure maps to code 1002 and
			// any other digest failure to 3001.
			data = hash.doDigest(recipient.getEncoded(), "SHA1");
		} catch(CertificateEncodingException cee) {
			IniSafeLog.error("인증서 인코딩 중 오류가 발생하였습니다.", cee);
			throw new INIXSAFEException("인증서 인코딩 중 오류가 발생하였습니다.", cee, "1002");
		} catch (Exception e) {
			IniSafeLog.error("해쉬 생성 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("해쉬 생성 중 오류가 발생하였습니다.", e, "3001");
		}
		
		// HashID 생성
		String hashID = null;
		try {
		    hashID = new String(Base64Util.encode(data, false));
		} catch(IOException ioe) {
			IniSafeLog.error("BASE64 인코딩 실패.", ioe);
			throw new INIXSAFEException("BASE64 인코딩 실패.", ioe, "4005");
		}
		
		// Registering the same certificate twice on one instance throws 3002, so each recipient
		// keeps the first key and IV it received.
		if (skeyIvTable.get(hashID) == null) {
		    // 이미 저장된 자료라면 hash table에 저장 하지 않는다.
		    
		    // 대칭키(SessionKey) 값이 존재하지 않거나,
		    // 길이가 0 일경우 자동으로 생성
                    if (skey == null || skey.length <= 0) {
                        try {
                            skey = lordara_sra.doSecureRandom(16);
                        } catch (Exception e) {
                            throw new INIXSAFEException("난수 생성 실패.", e, "3004");
                        }
                    } else {
                        // An empty array counts as absent and gets a random key. A supplied key
                        // must be exactly 16 bytes, so a 32-byte key throws 3003. All checks run
                        // before the put, so a rejected call stores nothing.
                        if (skey.length != 16) {
                            throw new INIXSAFEException("SessionKey의 길이는 16bytes 입니다.", "3003");
                        }
                    }
                    
                    // IV값 이 존재하지 않거나, 길이가 0 일경우 자동으로 생성
                    if (iv == null || iv.length <= 0) {
                        try {
                            iv = lordara_sra.doSecureRandom(16);
                        } catch (Exception e) {
                            throw new INIXSAFEException("난수 생성 실패.", e, "3004");
                        }
                    } else {
                        // The IV follows the same rule: empty or null is generated, and any other
                        // length except 16 throws 3003.
                        if (iv.length != 16) {
                            throw new INIXSAFEException("SessionKey의 길이는 16bytes 입니다.", "3003");
                        }
                    }
		    
                    // 내부 해쉬 테이블에 저장
                    skeyIvTable.put(hashID, new SkeyIv(skey, iv));
		} else {
			// 이미 저장된 자료인경우
			throw new INIXSAFEException("내부 해쉬 테이블에 동일 ID 존재.", "3002");
		}
		
		// The caller keeps this ID and passes it to envelopedEncrypt or the symmetric methods to
		// reuse the stored key and IV.
		return hashID;
	}
	
	/**
	 * <pre>
	 * EnvelopData 를 생성한다.
	 * </pre>
	 * 
	 * @param srcText
	 *            암호화 대상 문자열
	 * @param hashID
	 *            암호화시에 사용된 대칭키와 IV를 구분키
	 *            Hashtable에 저장된 대칭키와 IV정보를 읽어들이기 위허한 구분 key
	 * @param recipient
	 *            수신자 인증서
	 * @return EnvelopedData byte stream
	 * @throws INIXSAFEException
	 *             3005 : hashID에 해당하는 값이 없습니다.
	 *             3006 : EnvelopedData 암호화 실패.
	 */
	public byte[] envelopedEncrypt(byte[] srcText, String hashID,
			java.security.cert.X509Certificate recipient, boolean is64encode) throws INIXSAFEException {
		// Defaults skeyAlg to "/PKCS1Padding" and hashAlg to "SHA1".
		return envelopedEncrypt(srcText, hashID, recipient, is64encode, "/PKCS1Padding", "SHA1");
	}
	
	public byte[] envelopedEncrypt(byte[] srcText, String hashID,
			java.security.cert.X509Certificate recipient, boolean is64encode, String skeyAlg, String hashAlg) throws INIXSAFEException {
		
		SkeyIv skeyIv = null;
		// The lookup fails fast with 3005 before any crypto work when the ID was never registered.
		if ((skeyIv = skeyIvTable.get(hashID)) == null)
			throw new INIXSAFEException("SessionKey ID에 해당하는 값이 없습니다.", "3005");
		
		byte[] aSkey = skeyIv.skey;
		byte[] aIv = skeyIv.iv;
		
		try {
			byte[] retDate = pkcs7Manager.envelop_encrypt(
					srcText, recipient, aIv, aSkey, skeyAlg, hashAlg);
			// With is64encode set, the result is Base64 text bytes. A core failure maps to 3006,
			// and an encoding failure maps to 4005.
			return is64encode ? Base64Util.encode(retDate, true) : retDate;
		} catch (INICoreException ice) {
			IniSafeLog.error("EnvelopedData 암호화 실패.", ice);
			throw new INIXSAFEException("EnvelopedData 암호화 실패.", ice, "3006");
		} catch (IOException ioe) {
			IniSafeLog.error("BASE64 인코딩 실패.", ioe);
			throw new INIXSAFEException("BASE64 인코딩 실패.", ioe, "4005");
		}
	}

	@Deprecated
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate cert, byte[] encPriKey, String passwd,
			boolean base64) throws INIXSAFEException {
		// Converts the String password to char[] and uses SHA1 as the hash.
		return envelopedDecrypt(envData, cert, encPriKey, passwd.toCharArray(), base64, "SHA1" );
	}
	
	@Deprecated
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate cert, byte[] encPriKey, String passwd,
			boolean base64, String hashAlg) throws INIXSAFEException {
		return envelopedDecrypt(envData, cert, encPriKey, passwd.toCharArray(), base64, hashAlg );
	}
	
	public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, char[] passwd,
			boolean base64, String hashAlg) throws INIXSAFEException {
		PrivateKey pk = null;
	    try {
	    	// Any failure while loading the encrypted private key, including a wrong password,
	    	// becomes code 4000 before decryption is attempted.
	    	pk = INIHandlerKeyPair.loadPrivateKey( encPriKey, passwd );
	    } catch (Exception e) {
		throw new INIXSAFEException("개인키 로드 실패.", e, "4000");
	    }
	    return decryptEnvelopedData(envData, cert, pk, base64, hashAlg);
	}
	
	public SkeyIv getSkeyIv() throws INIXSAFEException {
		// Only values the shared pkcs7Manager reports are read here. If either the IV or the key
		// is null, the call throws 3005.
		byte[] iv = pkcs7Manager.get_envelopedDataIVdata();
		SecretKey sk = pkcs7Manager.get_envelopedDataSKdata();
		if (iv == null || sk == null)
			throw new INIXSAFEException("SessionKey 혹은 IV 값이 없습니다.", "3005");
		// getEncoded gives the raw key bytes, so the result can be passed back into
		// addData(recipient, SkeyIv).
		return new SkeyIv(sk.getEncoded(), iv);
	}
	
	public byte[] symmetricEncrypt(String hashID, String cipherAlg, byte[] message) throws INIXSAFEException {
		SkeyIv skeyIv = null;
		if ((skeyIv = skeyIvTable.get(hashID)) == null)
			throw new INIXSAFEException("SessionKey ID에 해당하는 값이 없습니다.", "3005");
		
		byte[] aSkey = skeyIv.skey;
		byte[] aIv = skeyIv.iv;		
		INICipher cipher = new INICipher();
		try {
			// Uses the key and IV stored for hashID, so encrypting and decrypting with the same ID
			// and cipherAlg pair up. Any failure becomes code 1000.
			return cipher.Symmetric_encrypt(aSkey, aIv, cipherAlg, message);
		} catch (Exception e) {
			throw new INIXSAFEException("대칭키 암호화 연산 실패.", "1000");
		}
	}
	
	public byte[] symmetricDecrypt(String hashID, String cipherAlg, byte[] message) throws INIXSAFEException {
		SkeyIv skeyIv = null;
		if ((skeyIv = skeyIvTable.get(hashID)) == null)
			throw new INIXSAFEException("SessionKey ID에 해당하는 값이 없습니다.", "3005");
		
		byte[] aSkey = skeyIv.skey;
		byte[] aIv = skeyIv.iv;		
		INICipher cipher = new INICipher();
		try {
			// Any failure in decryption becomes code 1001.
			return cipher.Symmetric_decrypt(aSkey, aIv, cipherAlg, message);
		} catch (Exception e) {
			throw new INIXSAFEException("대칭키 복호화 연산 실패.", "1001");
		}
	}
	
    // 키패드로 암호화된 비밀번호를 복호화한 뒤 EnvelopedData를 푼다. 복호화된 비밀번호는 사용 후 지운다.
    @Deprecated
    public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, String passwd,
            boolean base64, boolean isNFilterCipher) throws INIXSAFEException {
        char[] plainKey = null;
        try {
            // The flag chooses the KeyPadCipher algType: true gives 1 and false gives 0. The
            // decoded password is zeroed in finally, even when decryption throws.
            plainKey = KeyPadCipher.getDecryptedString(passwd.toCharArray(), isNFilterCipher?1:0);
            return envelopedDecrypt(envData, cert, encPriKey, plainKey, base64, "SHA1" );
        } finally{
            if(plainKey != null) java.util.Arrays.fill(plainKey, (char)0);
        }
    }
    
    @Deprecated
    public byte[] envelopedDecrypt(byte[] envData,
            X509Certificate cert, byte[] encPriKey, String passwd,
            boolean base64, String hashAlg, boolean isNFilterCipher) throws INIXSAFEException {
        char[] plainKey = null;
        try {
            plainKey = KeyPadCipher.getDecryptedString(passwd.toCharArray(), isNFilterCipher?1:0);
            return envelopedDecrypt(envData, cert, encPriKey, plainKey, base64, hashAlg );
        } finally{
            if(plainKey != null) java.util.Arrays.fill(plainKey, (char)0);
        }
    }
    
    public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, char[] passwd,
            boolean base64, int algType) throws INIXSAFEException {
        // Same as the hashAlg overload, with SHA1 filled in.
        return envelopedDecrypt(envData, cert, encPriKey, passwd, base64, "SHA1", algType);
    }
    
    @Deprecated
    public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, String passwd,
            boolean base64, int algType) throws INIXSAFEException {
        // The converted password is still keypad-encoded here. The overload it calls decodes it
        // using algType.
        char[] decodedKey = passwd.toCharArray();
        return envelopedDecrypt(envData, cert, encPriKey, decodedKey, base64, algType);
    }
    
    // algType 방식으로 암호화된 비밀번호를 복호화한 뒤 EnvelopedData를 푼다. 복호화된 비밀번호는 사용 후 지운다.
    public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, char[] passwd,
            boolean base64, String hashAlg, int algType) throws INIXSAFEException {
        char[] decodedKey = null;
        try {
            // Decodes the password with KeyPadCipher. The finally block wipes the decoded copy
            // whether the call succeeds or fails, but the caller's passwd array is left as it is.
            decodedKey = KeyPadCipher.getDecryptedString(passwd, algType);
            return envelopedDecrypt(envData, cert, encPriKey, decodedKey, base64, hashAlg);
        } finally {
            if( decodedKey != null ) {
                java.util.Arrays.fill(decodedKey, '\0');
            }
        }
    }
    
    @Deprecated
    public byte[] envelopedDecrypt(byte[] envData, X509Certificate cert, byte[] encPriKey, String passwd,
            boolean base64, String hashAlg, int algType) throws INIXSAFEException {
        char[] decodedKey = passwd.toCharArray();
        return envelopedDecrypt(envData, cert, encPriKey, decodedKey, base64, hashAlg, algType);
    }

	public final byte[]
	decryptEnvelopedData(byte[] envelopedMsg, X509Certificate recipCert, PrivateKey prikey,
			boolean is64bin, String hashAlg) throws INIXSAFEException {
	
		// With is64bin set, the message is Base64-decoded first and a decoding failure maps to
		// 4006. Otherwise the bytes go to the manager unchanged.
		if(is64bin) {
			try {
				envelopedMsg = Base64Util.decode(envelopedMsg);
			} catch(IOException ioe) {
				IniSafeLog.error("BASE64 디코딩 실패.", ioe);
				throw new INIXSAFEException("BASE64 디코딩 실패.", ioe, "4006");
			}
		}
		return pkcs7Manager.envelop_decrypt(envelopedMsg, recipCert, prikey, hashAlg);
	}
	
	/**
	 * A single manager is shared by every envelop call on this instance, and getSkeyIv reads its
	 * key and IV state.
	 */
	public final PKCS7Manager pkcs7Manager = new PKCS7Manager();
	/**
	 * Maps each HashID to the key and IV registered for it. It is public, so outside code can read
	 * or change the entries.
	 */
	public final HashMap<String, SkeyIv> skeyIvTable = new HashMap<String, SkeyIv>();
}
