package com.lordara.inisafesign.exception;

import com.lordara.core.exception.INICoreException;

/**
 * PKCS#7 서명 데이터의 생성/검증 중에 발생하는 예외.
 */
public class SignPKCS7Exception extends INICoreException
{
	public SignPKCS7Exception(String message) {
		super(message);
	}

	public SignPKCS7Exception(Exception cause) {
		super(cause);
	}
}
