/*
 * Holds one key-transport recipient of an EnvelopedData and encodes or decodes its four fields in
 * sequence order. The encrypted key travels in the encoding, while rawKey, the plain content key,
 * is kept only in memory and is never encoded.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;

/**
 * RecipientInfo (key transport): SEQUENCE { version, issuerAndSerialNumber, keyEncryptionAlgorithm, encryptedKey }.
 */
public class RecipientInfo implements ASN1Type {
    /**
     * Neither constructor changes it from 0, and it is written as it stands.
     */
    public int version = 0;
    public IssuerAndSerialNumber issuerAndSerialNumber = null;
    public AlgorithmID keyEncryptionAlgorithm = null;
    public byte[] encryptedKey = null;
    /** the content encryption key, once decrypted */
    public byte[] rawKey = null;

    public RecipientInfo() {
    }

    public RecipientInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setRawKey(byte[] rawKey) {
        this.rawKey = rawKey;
    }

    public byte[] getRawKey() {
        return rawKey;
    }

    /**
     * issuerAndSerialNumber and keyEncryptionAlgorithm must be non-null, as the constructor with
     * arguments sets them.
     */
    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        int seq = encoder.encodeSequence();
        encoder.encodeInteger(version);
        issuerAndSerialNumber.encode(encoder);
        keyEncryptionAlgorithm.encode(encoder);
        encoder.encodeOctetString(encryptedKey);
        encoder.endOf(seq);
    }

    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        int seq = decoder.decodeSequence();
        // rawKey is left as it was; decoding does not recover the content key.
        version = decoder.decodeIntegerAsInt();
        issuerAndSerialNumber = new IssuerAndSerialNumber();
        issuerAndSerialNumber.decode(decoder);
        keyEncryptionAlgorithm = new AlgorithmID();
        keyEncryptionAlgorithm.decode(decoder);
        encryptedKey = decoder.decodeOctetString();
        decoder.endOf(seq);
    }
}
