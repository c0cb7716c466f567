package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * Base of the encrypted PKCS#7 types (EnvelopedData). status: 1 content set, 3 sealed
 * (encrypted), 2 opened; after open, getContent() is a Data over plainContent.
 */
public abstract class PKCS7EncryptedType extends PKCS7Type {
    static {
        // The enveloping and opening code asks the "Lordara" provider by name.
        LordaraProvider.changeMode();
    }

    public EncryptedContentInfo encryptedContentInfo = null;
    public int status = 0;
    public byte[] plainContent = null;
    public PKCS7Type content = null;

    public void setContent(PKCS7Type content) {
        this.content = content;
        this.encryptedContentInfo.setContentType(content.getType());
        this.status = 1;
    }

    public PKCS7Type getContent() {
        if (status == 2) {
            Data data = new Data();
            data.setContent(plainContent);
            return data;
        }
        return content;
    }

    /** the type of the encrypted content */
    public ASN1OID getContentType() {
        return encryptedContentInfo.getContentType();
    }
}
