// Stand-in for the toolkit's com.lordara.provider.crypto.interfaces.ECDSAPrivateKey (an EC private key type).
package com.lordara.provider.crypto.interfaces;

public interface ECDSAPrivateKey extends java.security.interfaces.ECPrivateKey {
}
