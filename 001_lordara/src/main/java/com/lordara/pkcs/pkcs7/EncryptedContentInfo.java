/*
 * Holds the encrypted part of an EnvelopedData and runs the symmetric cipher over it. The
 * algorithm name comes from contentEncryptionAlgorithm, which must be set before any encrypt,
 * decrypt or encode call. The IV is kept as that algorithm's parameter, an encoded OCTET STRING:
 * the encrypt that takes an IV writes it there, and the other encrypt and decrypt read it back. A
 * decoded structure can therefore be decrypted with just the key.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * EncryptedContentInfo: SEQUENCE { contentType, contentEncryptionAlgorithm, [0] IMPLICIT encryptedContent }.
 * The content is encrypted in CBC mode with PKCS#5 padding; the IV is the algorithm's OCTET STRING parameter.
 */
public class EncryptedContentInfo {
    /**
     * Defaults to data; PKCS7EncryptedType.setContent replaces it with the content's type.
     */
    public ASN1OID contentType = PKCS7Factory.data;
    public AlgorithmID contentEncryptionAlgorithm = null;
    public byte[] encryptedContent = null;

    public EncryptedContentInfo() {
    }

    public ASN1OID getContentType() {
        return contentType;
    }

    public void setContentType(ASN1OID contentType) {
        this.contentType = contentType;
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
    }

    public void setContentEncryptionAlgorithm(AlgorithmID contentEncryptionAlgorithm) {
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    /** encrypts with this IV, which becomes the algorithm parameter */
    public void encrypt(SecretKey key, IvParameterSpec iv, byte[] plain) throws PKCS7Exception {
        try {
            // The IV is stored before encrypting so that the parameter matches the ciphertext; a
            // 16-byte IV becomes an 18-byte parameter (tag, length, 16 bytes).
            contentEncryptionAlgorithm.setParameter(new DEROctetString(iv.getIV()).getEncoded());
        } catch (IOException e) {
            throw new PKCS7Exception(e.toString());
        }
        encryptedContent = crypt(Cipher.ENCRYPT_MODE, key, iv.getIV(), plain);
    }

    /** encrypts with the IV of the algorithm parameter */
    public void encrypt(SecretKey key, byte[] plain) throws PKCS7Exception {
        // Fails with PKCS7Exception when the parameter holds no OCTET STRING.
        encryptedContent = crypt(Cipher.ENCRYPT_MODE, key, getIV(), plain);
    }

    /** decrypts with the IV of the algorithm parameter */
    public byte[] decrypt(SecretKey key) throws PKCS7Exception {
        return crypt(Cipher.DECRYPT_MODE, key, getIV(), encryptedContent);
    }

    /**
     * Uses the given IV and ignores the algorithm parameter.
     */
    public byte[] decrypt(SecretKey key, IvParameterSpec iv) throws PKCS7Exception {
        return crypt(Cipher.DECRYPT_MODE, key, iv.getIV(), encryptedContent);
    }

    private byte[] getIV() throws PKCS7Exception {
        try {
            // A missing or non-OCTET STRING parameter makes BouncyCastle throw an unchecked
            // exception, which is reported here as no IV.
            return ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameter()).getOctets();
        } catch (RuntimeException e) {
            throw new PKCS7Exception("no IV in the content encryption algorithm");
        }
    }

    private byte[] crypt(int mode, SecretKey key, byte[] iv, byte[] input) throws PKCS7Exception {
        // The name serves both the transformation and the key spec, so "AES" gives
        // "AES/CBC/PKCS5Padding" and an AES key spec.
        String algorithm = contentEncryptionAlgorithm.getAlgName();
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", PKCS7Factory.BC);
            // Only the key's encoded bytes are used, rewrapped for this algorithm.
            cipher.init(mode, new SecretKeySpec(key.getEncoded(), algorithm), new IvParameterSpec(iv));
            // Padding makes the output a whole number of blocks: with a 16-byte block, 20 plain
            // bytes give 32 bytes.
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new PKCS7Exception(algorithm + " content " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed: " + e);
        }
    }

    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        try {
            int seq = encoder.encodeSequence();
            encoder.encodeAny(new ASN1ObjectIdentifier(contentType.get()).getEncoded());
            contentEncryptionAlgorithm.encode(encoder);
            // false makes the tag IMPLICIT, so [0] replaces the OCTET STRING's own tag.
            encoder.encodeAny(new DERTaggedObject(false, 0, new DEROctetString(encryptedContent)).getEncoded());
            encoder.endOf(seq);
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    /** decodes, taking the encrypted content as [0] IMPLICIT or EXPLICIT */
    public void decode_Expl(ASN1Decoder decoder) throws ASN1Exception {
        try {
            int seq = decoder.decodeSequence();
            contentType = new ASN1OID(ASN1ObjectIdentifier.getInstance(decoder.decodeAny()).getId());
            contentEncryptionAlgorithm = new AlgorithmID();
            contentEncryptionAlgorithm.decode(decoder);
            encryptedContent = null;
            // encryptedContent is optional; without it the field stays null.
            if (!decoder.endOf(seq)) {
                ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(decoder.decodeAny()));
                // an explicit [0] around one OCTET STRING reads the same as a constructed implicit one
                encryptedContent = ASN1OctetString.getInstance(tagged, false).getOctets();
                decoder.endOf(seq);
            }
        } catch (IOException | RuntimeException e) {
            // Parse errors and BouncyCastle's unchecked exceptions both end as one ASN1Exception.
            throw new ASN1Exception("bad EncryptedContentInfo: " + e.getMessage());
        }
    }
}
