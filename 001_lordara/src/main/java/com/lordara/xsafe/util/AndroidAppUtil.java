/*
 * Verifies app signatures. One method checks an RSA signature over data using a Base64-encoded
 * X.509 public key, and the other turns each Android package Signature into a Base64 digest
 * string.
 */
package com.lordara.xsafe.util;

import android.content.pm.Signature;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISignature;
import com.lordara.pki.util.Base64Util;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * 앱 서명 값 관련 유틸이다.
 *
 */
public class AndroidAppUtil {
	public static boolean isSignatureVerify(byte[] data, byte[] signature, byte[] publicKey, String algorithm) {
		boolean result = false;
		try {
			INISignature iniSignature = new INISignature();
			// Both publicKey and signature arrive Base64-encoded and are decoded here, so raw DER
			// input would not parse. Any failure in decoding, key building or verification returns
			// false instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA", LordaraProvider.NAME).generatePublic(new X509EncodedKeySpec(Base64Util.decode(publicKey)));
			result = iniSignature.doVerify(key, data, algorithm, Base64Util.decode(signature));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public static List<String> getMessageDigestList(String algorithm, Signature[] sign) {
		List<String> signList = new ArrayList<String>();
		try {
			INIMessageDigest digest = new INIMessageDigest();
			// If any element fails, the loop ends and the exception is dropped, so the list holds
			// only the digests computed before that element.
			for(Signature signature : sign) {
				byte[] digestData = digest.doDigest(signature.toByteArray(), algorithm);
				signList.add(new String(Base64Util.encode(digestData, false, 64)));
			}
		} catch (Exception e) {
		}
		return signList;
	}
}
