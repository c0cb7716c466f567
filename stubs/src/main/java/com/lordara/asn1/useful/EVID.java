// Stand-in for the outside ASN.1 toolkit's EVID: the encrypted VID a CMP request carries to the CA.
package com.lordara.asn1.useful;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

/**
 * EncryptedVID ::= SEQUENCE {
 *     version INTEGER,
 *     vidHashAlg AlgorithmIdentifier,          -- the hash the CA builds the VID with
 *     keyEncryptionAlg AlgorithmIdentifier,    -- rsaEncryption (PKCS#1 v1.5)
 *     recipient IssuerAndSerialNumber,         -- the CA encryption certificate
 *     encryptedHashContent OCTET STRING }      -- DER of the HashContent, encrypted to it
 */
public class EVID
{
    /** The regInfo type of an encrypted VID. */
    public static final ASN1OID OID = new ASN1OID("1.2.410.200004.10.1.1.2");

    private int version;
    private AlgorithmID hashAlg = new AlgorithmID();
    private AlgorithmID keyEncryptionAlg = new AlgorithmID();
    private IssuerAndSerialNumber recipient = new IssuerAndSerialNumber();
    private byte[] encrypted;

    public EVID()
    {
    }

    /** Reads the DER of an EVID. */
    public EVID(byte[] der) throws ASN1Exception
    {
        DERDecoder dec = new DERDecoder(der);
        int seq = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();
        hashAlg.decode(dec);
        keyEncryptionAlg.decode(dec);
        recipient.decode(dec);
        encrypted = dec.decodeOctetString();
        dec.endOf(seq);
    }

    /** Encrypts the HashContent to the recipient's public key. */
    public void set(int version, AlgorithmID hashAlg, AlgorithmID keyEncryptionAlg, IssuerAndSerialNumber recipient,
        HashContent hc, PublicKey key) throws ASN1Exception
    {
        this.version = version;
        this.hashAlg = hashAlg;
        this.keyEncryptionAlg = keyEncryptionAlg;
        this.recipient = recipient;
        this.encrypted = crypt(Cipher.ENCRYPT_MODE, key, hc.getEncoded());
    }

    private byte[] crypt(int mode, Key key, byte[] data) throws ASN1Exception
    {
        try {
            Cipher c = Cipher.getInstance(keyEncryptionAlg.getAlgName() + "/ECB/PKCS1Padding");
            c.init(mode, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ASN1Exception("EVID encryption: " + e);
        }
    }

    /** The HashContent, decrypted with the recipient's private key. */
    public HashContent decrypt(PrivateKey key) throws ASN1Exception
    {
        return new HashContent(crypt(Cipher.DECRYPT_MODE, key, encrypted));
    }

    public AlgorithmID getHashAlgorithm()
    {
        return hashAlg;
    }

    public IssuerAndSerialNumber getRecipient()
    {
        return recipient;
    }

    public byte[] getEncoded() throws ASN1Exception
    {
        DEREncoder enc = new DEREncoder();
        int seq = enc.encodeSequence();
        enc.encodeInteger(version);
        hashAlg.encode(enc);
        keyEncryptionAlg.encode(enc);
        recipient.encode(enc);
        enc.encodeOctetString(encrypted);
        enc.endOf(seq);
        return enc.toByteArray();
    }
}
