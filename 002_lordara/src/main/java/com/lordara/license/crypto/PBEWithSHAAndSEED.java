/*
 * Derives a SEED key from a password and an 8-byte salt by repeatedly hashing password followed by
 * salt with SHA-1, then initializes the SEED base with the first 16 digest bytes and the SHA-1 of
 * bytes 16 to 19. getSignature uses it to decrypt the stored private key.
 */
package com.lordara.license.crypto;

public class PBEWithSHAAndSEED extends SEED {
    private byte[] password;
    private byte[] salt;
    private int iterationCount;

    public PBEWithSHAAndSEED(char[] password, byte[] salt, int iterate)
            throws CryptoException {
        this.password = new byte[password.length];

        // Each char keeps only its low 8 bits.
        for (int i = 0; i < password.length; i++)
            this.password[i] = (byte) password[i];

        this.salt = salt;
        this.iterationCount = iterate;

        SHA1 sha1 = new SHA1();
        byte[] digest;

        if (this.salt.length != 8) {
            throw new CryptoException("salt length must be 8");
        }

        digest = new byte[this.password.length + this.salt.length];
        System.arraycopy(this.password, 0, digest, 0, this.password.length);
        System.arraycopy(this.salt, 0, digest, this.password.length,
                this.salt.length);

        // With one iteration the digest is the 20-byte SHA-1 of password plus salt; a count of 0
        // leaves the raw concatenation, which then needs at least 20 bytes for the slices below.
        for (int count = 0; count < this.iterationCount; count++) {
            digest = sha1.engineDigest(digest, digest.length);
        }

        byte[] seedKey = new byte[16];

        System.arraycopy(digest, 0, seedKey, 0, 16);
        sha1.engineUpdate(digest, 16, 4);
        digest = sha1.engineDigest();

        super.engineInit(2, 1,
                seedKey, digest);
    }
}
