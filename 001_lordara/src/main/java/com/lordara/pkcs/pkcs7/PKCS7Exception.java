package com.lordara.pkcs.pkcs7;

/**
 * PKCS#7 처리(서명, 검증, 봉투 생성/개봉) 중 발생하는 예외.
 */
public class PKCS7Exception extends Exception {
    public PKCS7Exception(String message) {
        super(message);
    }
}
