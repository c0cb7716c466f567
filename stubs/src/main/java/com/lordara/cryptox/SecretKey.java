// Stand-in for the toolkit's com.lordara.cryptox.SecretKey: a javax.crypto.SecretKey, so JCE ciphers take it.
package com.lordara.cryptox;

public interface SecretKey extends javax.crypto.SecretKey {
}
