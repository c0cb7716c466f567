/*
 * Reads a whole license stream into memory and either accepts it as a certificate (DER or PEM
 * header), recording version 1.0 with the raw bytes as content, or parses the version,
 * licensed-products block and signature tags and checks the signature over the block through
 * CryptoService. Callers run load once, then read getVersion and getContent.
 */
package com.lordara.license;

import com.lordara.license.crypto.CryptoService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 라이센스 파일 포맷은 다음과 같습니다.
 * 
 * "<version>" +	해당 라이센스 파일의 버전
 * "<licensed-products>" +	라이센스의 실제 내용
 * 		:
 * "</licensed-products>" +
 * "<signature>" + 	서명데이터
 * "</signature>" +
 * 
 */
public final class LicenseFileLoader {

	private String version;
	
	private byte[] content = null;
	
	private StringBuffer contentBuffer = null;
	
	private String signature;
	
	public LicenseFileLoader() {
		
	}
	
	public final void load(InputStream input) throws LicenseException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] temp = new byte[1024];
		int read = 0;
		// Buffers the entire input so it can be tested for a certificate header and then read
		// again from the start.
		while((read = input.read(temp)) != -1) {
			baos.write(temp, 0, read);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		

		if(isCertificateFile(bais)) {
			version = "1.0";
			content = baos.toByteArray();
			return;
		}else{
			// The header test consumed bytes; reset rewinds to the start because no mark was set.
			bais.reset();
		}
		
		LicenseFileParser lfParser = new LicenseFileParser(bais);
		
		version = lfParser.readValue("<version>","</version>");
		content = lfParser.readBlock("<licensed-products>", "</licensed-products>");
		signature = lfParser.readValue("<signature>", "</signature>");
		
		if(signature == null) {
			throw new LicenseException(999, "Signature is null");
		}

		// A LicenseException from the check is rethrown unchanged, while any other failure, such
		// as a CryptoException, becomes INVALID_SIGN carrying its text.
		try {
			if(!CryptoService.verifySignature(signature, content)) {
				throw new LicenseException(LicenseException.INVALID_SIGN, "원문과 다릅니다");
			}
		}
		catch (LicenseException le) {
			throw le;
		}
		catch (Exception ce) {
			throw new LicenseException(LicenseException.INVALID_SIGN, ce.toString());
		}		
	}


	//입력받은 스트림이 인증서파일인지 체크하는 함수
	private static boolean isCertificateFile(ByteArrayInputStream bais) {
		try {
			String CERT_MSG = "-----BEGIN CERTIFICATE-----";
			byte[] temp = new byte[CERT_MSG.getBytes().length];
			// Reads 27 bytes, the length of the PEM header; a shorter stream makes readFully
			// throw, and the method returns false.
			new DataInputStream(bais).readFully(temp);
			
			//der
			if((temp[0] == 0x30 && temp[1] == (byte)0x82)) {
				return true;
			//pem	
			}else if(new String(temp).equals(CERT_MSG)) {
				return true;
			}
		} catch (IOException e) {
			
		}
		
		return false;
	}	
	
	public final String getVersion() {
		return version;
	}

	public final StringBuffer getContent() {
		// Built once from content with the platform charset; later calls return the same buffer,
		// so caller edits persist, and load must have run first.
		if(contentBuffer == null) {
			contentBuffer = new StringBuffer(new String(content));
		}

		return contentBuffer;		
	}
}
