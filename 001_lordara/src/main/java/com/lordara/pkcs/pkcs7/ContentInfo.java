/*
 * Holds a PKCS#7 ContentInfo and converts it to and from DER through BouncyCastle's CMS
 * ContentInfo. Encoding builds the BouncyCastle object from contentType and the DER of content.
 * Decoding reads one element, asks PKCS7Factory for an empty object of its type, and lets that
 * object decode the inner bytes. setContent keeps contentType in step with the content.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * PKCS#7 ContentInfo: SEQUENCE { contentType, [0] EXPLICIT content OPTIONAL }.
 * getContent() gives a Data, SignedData or EnvelopedData by the content type.
 */
public class ContentInfo implements ASN1Type {
    public ASN1OID contentType = null;
    public PKCS7Type content = null;

    public ContentInfo() {
    }

    /** a ContentInfo of this type without content (e.g. detached SignedData content) */
    public ContentInfo(ASN1OID contentType) {
        this.contentType = contentType;
    }

    public void setContent(PKCS7Type content) {
        this.content = content;
        // contentType is taken from the content, so content must not be null here.
        this.contentType = content.getType();
    }

    public PKCS7Type getContent() {
        return content;
    }

    public ASN1OID getContentType() {
        return contentType;
    }

    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        try {
            // DL (definite-length) encoding is written as one element into the caller's encoder.
            encoder.encodeAny(toASN1().getEncoded(ASN1Encoding.DL));
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        try {
            // BouncyCastle throws unchecked exceptions on malformed input; they are turned into
            // ASN1Exception.
            fromASN1(org.bouncycastle.asn1.cms.ContentInfo.getInstance(decoder.decodeAny()));
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad ContentInfo: " + e.getMessage());
        }
    }

    /**
     * With content null, the [0] field is omitted, as for detached content; contentType must be
     * set or this fails.
     */
    org.bouncycastle.asn1.cms.ContentInfo toASN1() throws ASN1Exception {
        ASN1Encodable c = null;
        try {
            if (content != null) {
                // The content is encoded with this library's DER encoder, then re-read as a
                // BouncyCastle primitive to sit under [0].
                c = ASN1Primitive.fromByteArray(content.getEncoded());
            }
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
        return new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(contentType.get()), c);
    }

    void fromASN1(org.bouncycastle.asn1.cms.ContentInfo ci) throws ASN1Exception {
        contentType = new ASN1OID(ci.getContentType().getId());
        // Clears content from any earlier decode, so a ContentInfo without [0] leaves content
        // null.
        content = null;
        if (ci.getContent() != null) {
            content = PKCS7Factory.create(contentType);
            if (content == null) {
                // Only data, signedData and envelopedData are known; any other type that carries
                // content fails, while a type without content is accepted.
                throw new ASN1Exception("unsupported content type: " + contentType);
            }
            try {
                content.decode(new DERDecoder(ci.getContent().toASN1Primitive().getEncoded()));
            } catch (IOException e) {
                throw new ASN1Exception(e.toString());
            }
        }
    }
}
