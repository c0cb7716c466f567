package com.lordara.inisafesign.exception;

import com.lordara.core.exception.INICoreException;

/**
 * 서명 데이터에서 인증서를 꺼내는 중에 발생하는 예외.
 */
public class SignCertificateException extends INICoreException
{
	public SignCertificateException(String message) {
		super(message);
	}

	public SignCertificateException(Exception cause) {
		super(cause);
	}
}
