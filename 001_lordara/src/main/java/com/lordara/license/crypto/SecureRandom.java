package com.lordara.license.crypto;

/** 라이센스 모듈의 난수 생성기(java.security.SecureRandom). */
public class SecureRandom extends java.security.SecureRandom {
	private static final long serialVersionUID = 6027431526113519263L;
}
