/*
 * Signs license text with an RSA private key stored encrypted in the jar, verifies such signatures
 * with a public key from a jar certificate, and issues six-digit random challenges. Signing
 * derives the key password from an HOTP value over the current date and a counter, decrypts the
 * key with PBEWithSHAAndSEED, then signs with SHA1WithRSA and returns Base64. Both signing and
 * verifying are synchronized because they share the static key and HOTP fields.
 */
package com.lordara.license.crypto;

import com.lordara.license.KSDateFormat;
import com.lordara.license.LocalSystem;
import com.lordara.license.crypto.asn1.ASN1Exception;
import com.lordara.license.crypto.asn1.ASN1Info;
import com.lordara.license.crypto.asn1.ASN1Util;
import com.lordara.license.crypto.asn1.AlgorithmID;
import com.lordara.license.crypto.asn1.INTEGER;
import com.lordara.license.crypto.asn1.OctetString;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

public class CryptoService {

    private static RSAPublicKey publicKey = null;
    private static HOTP hotp = null;
    
    /**
     * HMAC key for the HOTP value computed in getSignature.
     */
    private static byte[] otpKey = "OTP_SECRET_KEY_PLACEHOLDER".getBytes();
    
    /**
     * jar 에 포함된 개인키로 서명 생성
     * @param counter HOTP-Counter.
     * @param password 개인키 패스워드 생성에 사용되는 값.
     * @param text 서명할 데이터
     * @return 서명 데이터
     * @throws IOException IO 오류 발생.
     * @throws CryptoException 암호연산중 오류발생
     */
    public static synchronized String getSignature(long counter, String password, byte[] text)
        throws IOException, CryptoException
    {
        if (hotp == null) {
            hotp = new HOTP();
        }
        
        long seq = counter;
        
        KSDateFormat sdf = new KSDateFormat("yyyyMMdd");
        String curtime = sdf.format(new Date());
        // The eight date digits are shifted left five decimal places and the counter added, so
        // counter 42 gives a value ending in 00042; counters must stay below 100000 to keep out of
        // the date digits.
        long longTime = Long.parseLong(curtime);
        
        //HOTP counter: date (yyyyMMdd) followed by the 5-digit counter.
        long hotpCounter = longTime * 100000 + seq;        
        int digits = 6;
        // With truncation offset 16 and a 20-byte SHA-1 result, 16 is not below 20 minus 4, so
        // generateOTP falls back to the low nibble of the last hash byte; parsing the six-digit
        // string drops any leading zeros.
        long hotpPass = Integer.parseInt(hotp.generateOTP(otpKey, hotpCounter, digits, false, 16));
        
        // 개인키 암호 생성 키입니다.
        PasswordMaker pm = new PasswordMaker((int)hotpPass);

        // 생성된 개인키 암호 생성키를 사용하여 개인키 패스워드를 생성하게 됩니다.
        String privateKeyPass = pm.makePassword(password);

        byte[] privateKeyData = null;
        InputStream is = null;
        String signed = null;
        try {
        	is = LocalSystem.getLocalJarInputStream("signPri.key");

        	// The key file's first component is an AlgorithmID whose parameters hold the salt and
        	// iteration count, and the second is the encrypted key bytes.
        	ASN1Info privatekey = new ASN1Info(is);
        	AlgorithmID aid = new AlgorithmID(privatekey.getComponentAt(0));

            OctetString salt = (OctetString)aid.getParameter().getComponentAt(0);
            INTEGER    objINT = (INTEGER)aid.getParameter().getComponentAt(1);

            byte[]     encKey    = (byte[])privatekey.getComponentAt(1).getValue();
            byte[]     saltKey   = (byte[])salt.getValue();
            int        iteration = ((BigInteger)objINT.getValue()).intValue();

            PBEWithSHAAndSEED pbeKey
                    = new PBEWithSHAAndSEED(privateKeyPass.toCharArray(),
                    saltKey, iteration);

            privateKeyData = pbeKey.decrypt(encKey);

            RSAPrivateKey key = new RSAPrivateKey(privateKeyData);
        	
            SHA1WithRSA sig = new SHA1WithRSA();
            
            sig.engineInitSign(key);
            sig.engineUpdate(text, 0, text.length);
            byte[] bSigned = sig.engineSign();
                         
            signed = ASN1Util.toBase64String(bSigned);

        }
        catch(ASN1Exception e){
        	// Only ASN1 errors are converted here; a ClassCastException from the component casts,
        	// or IOException and CryptoException from the helpers, leave the method as they are.
        	throw new CryptoException(e.getMessage());
        }
        finally {
        	try {
        		if(is != null)
        			is.close();
        	}
        	catch(Exception e) {
        		;
        	}
        }

        return signed;
    }

    /**
     * 서명데이터 검증
     * @param signedByte 서명 데이터
     * @param text 받은 서명 데이터로 검증할 평문
     * @return 검증성공 여부
     * @throws com.lordara.license.crypto.CryptoException 검증오류
     */
    public static synchronized boolean verifySignature(String signedByte, byte[] text) throws CryptoException {

    	
        // The public key is read from signCert.der on the first call and kept in the static field
        // for later calls.
        if (publicKey == null) {
            InputStream is = LocalSystem.getLocalJarInputStream("signCert.der");
             
            ServerPublicKeyReader reader = new ServerPublicKeyReader(is);
            publicKey = reader.getPublicKey();
        }

        SHA1WithRSA sig = new SHA1WithRSA();
        sig.engineInitVerify(publicKey);
            
        sig.engineUpdate(text, 0, text.length);
        // The text is fed to the verifier before the signature is decoded; a null decode result
        // ends in CryptoException rather than false.
        byte[] signed = ASN1Util.base64ToBytes(signedByte);  
        if (signed == null) {
            throw new CryptoException("signedByte is null");
        }
        
        return sig.engineVerify(signed);
    }
    
    public static long generateChall() {

    	SecureRandom random = RandomSource.getDefault();
    	random.setSeed(System.currentTimeMillis());
    	random.setSeed(random.nextLong());
    	// nextInt(999999) yields 0 to 999998.
    	int rnint = random.nextInt(999999);
    	
    	int lesszero = 0;	// 6자리 값이 되도록 맨 앞자리를 채움
		// Values under 100000 get a leading digit from 1 to 8 added, since the loop retries until
		// nextInt(9) is above zero: 4321 with a drawn 3 becomes 304321, so every result has six
		// digits.
		if(rnint < 100000)
		{

	    	while((lesszero = random.nextInt(9)) <= 0);	//set to nonzero

	    	rnint += (lesszero * 100000);
		}
		
		return rnint;    
    }
    
}
