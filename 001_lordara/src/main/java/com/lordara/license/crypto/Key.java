package com.lordara.license.crypto;

/** RSA 키(RSAPublicKey, RSAPrivateKey)의 공통 타입. */
public interface Key {
}
