/*
 * Extends the util KeyPadCipher with integer mode constants that say how a password was encrypted,
 * and forwards each decrypt call unchanged to the parent's getDecryptedString with the same mode.
 */
package com.lordara.xsafe.cert;

public class KeyPadCipher extends com.lordara.xsafe.util.KeyPadCipher {
    public static final int MODE_NONE = 0;
    public static final int MODE_NFILTER = 1;
    public static final int MODE_SPINPAD = 2;
    public static final int MODE_MTRANSKEY = 3;
    public static final int MODE_EVERSAFE = 4;
    public static final int MODE_EXTRUS = 5;

    public static final int MODE_FINGERPRINT = 100;
    public static final int MODE_CARD_NFC = 101;
    public static final int MODE_SMARTSIGN = 102;



    public static char[] getDecryptedCharP8Ext(char[] encrypted, int keypadCipherMode) throws INIXSAFEException {
        return com.lordara.xsafe.util.KeyPadCipher.getDecryptedString(encrypted, keypadCipherMode);
    }

    /**
     * The String overload copies encrypted into a char array first and then behaves like the
     * char[] overload.
     */
    @Deprecated
    public static char[] getDecryptedCharP8Ext(String encrypted, int keypadCipherMode) throws INIXSAFEException {
    return com.lordara.xsafe.util.KeyPadCipher.getDecryptedString(encrypted.toCharArray(), keypadCipherMode);
    }


    /**
     * Same call as getDecryptedCharP8Ext with a char array; both names reach one parent routine.
     */
    public static char[] getDecryptedString(char[] encrypted, int keypadCipherMode) throws INIXSAFEException {
        return com.lordara.xsafe.util.KeyPadCipher.getDecryptedString(encrypted, keypadCipherMode);
    }
}
