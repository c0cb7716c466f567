/*
 * Computes HMAC over the package's SHA1 digest with a 64-byte block. engineInit hashes a key
 * longer than 64 bytes, zero-pads it, derives the inner and outer pads and primes the digest with
 * the inner pad; updates then feed the message, and engineDoFinal finishes the inner hash, hashes
 * the outer pad plus that result, and primes again so the same key can be reused. engineInit must
 * precede any update.
 */
package com.lordara.license.crypto;

public class HmacSHA1 {
    private int blockSize = 64;// SHA-1: 512 bits ==> 64Byte
    private SHA1 digest;
    private int macLength;
    private byte[] paddedKey;
    private byte[] innerPad = new byte[blockSize];
    private byte[] outerPad = new byte[blockSize];

    public HmacSHA1() {
        digest = new SHA1();
        // The MAC length equals the digest's output length, taken from digesting empty input.
        macLength = digest.engineDigest().length;
    }

    public void engineInit(byte[] keyBytes) {

        paddedKey = new byte[blockSize];

        byte[] newKey = keyBytes;

        digest.engineReset();

        // Step 1.
        if (newKey.length > blockSize) {
            // Keys over 64 bytes are replaced by their digest; shorter ones are zero-filled to 64
            // by the fresh array.
            newKey = digest.engineDigest(newKey, newKey.length);
        }

        // Step 2.
        System.arraycopy(newKey, 0, paddedKey, 0, newKey.length);

        // Step 3.  See step 5.
        for (int index = 0; index < blockSize; index++) {
            innerPad[index] = (byte) (paddedKey[index] ^ 0x36);  // Steps 4 and 5
            outerPad[index] = (byte) (paddedKey[index] ^ 0x5C);
        }

        // Step 6.
        engineReset();
    }

    public void engineReset() {
        digest.engineReset();
        // Step 7.
        digest.engineUpdate(innerPad, 0, innerPad.length);
    }

    public void engineUpdate(byte input) {
        this.digest.engineUpdate(input);
    }

    public void engineUpdate(byte[] input, int offset, int len) {
        digest.engineUpdate(input, offset, len);
    }

    public byte[] engineDoFinal() {
        byte[] result = digest.engineDigest();

        digest.engineUpdate(outerPad, 0, outerPad.length);
        digest.engineUpdate(result, 0, result.length);
        result = digest.engineDigest();
        // Primes the digest with the inner pad again, so the next message uses the same key
        // without another engineInit.
        engineReset();

        return result;
    }

    public int engineGetMacLength() {
        return this.macLength;
    }

}
