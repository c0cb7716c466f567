package com.lordara.inisafesign.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * 전자서명 파일 처리 도구.
 */
public class SignUtil
{
	public static final String PEM_HEADER = "-----BEGIN PKCS7-----";
	public static final String PEM_FOOTER = "-----END PKCS7-----";

	/**
	 * 파일 내용을 모두 읽어 반환한다.
	 */
	public static byte[] getBytesFromFile(String fileName) throws IOException {
		return Files.readAllBytes(new File(fileName).toPath());
	}

	/**
	 * DER PKCS#7 SignedData를 "PKCS7" PEM 형식(64자 Base64 줄)으로 변환한다.
	 */
	public static String covertP7SignedDataToPem(byte[] signedData) {
		String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(signedData);
		return PEM_HEADER + "\n" + body + "\n" + PEM_FOOTER + "\n";
	}
}
