/*
 * Wraps a BouncyCastle SignerInfo and edits its attributes by building a new SignerInfo and
 * reassigning info, which SignedData reads each time it encodes. The lookup helpers return the
 * first value of a named attribute, or null.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Attribute;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

/**
 * One signer of a SignedData. Changes made here are encoded with the SignedData that holds it.
 */
public class SignerInfo {
    /**
     * Reassigned by every edit; the SignerInfo it held before is left as it was.
     */
    public org.bouncycastle.asn1.cms.SignerInfo info;

    public SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
        this.info = info;
    }

    public void addUnauthenticatedAttribute(Attribute attribute) throws ASN1Exception {
        DEREncoder encoder = new DEREncoder();
        attribute.encode(encoder);
        ASN1EncodableVector v = new ASN1EncodableVector();
        ASN1Set old = info.getUnauthenticatedAttributes();
        for (int i = 0; old != null && i < old.size(); i++) {
            v.add(old.getObjectAt(i));
        }
        // The toolkit attribute is DER-encoded and reparsed as a BouncyCastle Attribute, then
        // added after the existing unauthenticated ones.
        v.add(org.bouncycastle.asn1.cms.Attribute.getInstance(encoder.toByteArray()));
        // DERSet sorts its elements by encoding, so the new attribute need not end up last in the
        // written set.
        replace(info.getAuthenticatedAttributes(), new DERSet(v));
    }

    public void clearAuthenticatedAttribute() {
        replace(null, info.getUnauthenticatedAttributes());
    }

    public void clearUnauthenticatedAttribute() {
        replace(info.getAuthenticatedAttributes(), null);
    }

    private void replace(ASN1Set authenticated, ASN1Set unauthenticated) {
        // Every other field is copied from the current info; a null set leaves that attribute
        // field out.
        info = new org.bouncycastle.asn1.cms.SignerInfo(info.getSID(), info.getDigestAlgorithm(), authenticated,
                info.getDigestEncryptionAlgorithm(), info.getEncryptedDigest(), unauthenticated);
    }

    /** the first value of the authenticated attribute, or null */
    public ASN1Encodable getAuthenticatedAttribute(String oid) {
        return first(info.getAuthenticatedAttributes(), oid);
    }

    /** the first value of the unauthenticated attribute, or null */
    public ASN1Encodable getUnauthenticatedAttribute(String oid) {
        return first(info.getUnauthenticatedAttributes(), oid);
    }

    private static ASN1Encodable first(ASN1Set attributes, String oid) {
        if (attributes == null) {
            return null;
        }
        org.bouncycastle.asn1.cms.Attribute a = new AttributeTable(attributes).get(new ASN1ObjectIdentifier(oid));
        // Returns null both when the attribute is absent and when its value set is empty.
        return a == null || a.getAttrValues().size() == 0 ? null : a.getAttrValues().getObjectAt(0);
    }

    /** the messageDigest attribute, or null */
    public byte[] getMessageDigest() {
        ASN1Encodable v = getAuthenticatedAttribute(CMSAttributes.messageDigest.getId());
        // A value that is not an OCTET STRING makes getInstance throw, and unlike getSigningTime
        // this method does not catch it.
        return v == null ? null : ASN1OctetString.getInstance(v).getOctets();
    }

    /** the signingTime attribute, or null */
    public Date getSigningTime() {
        ASN1Encodable v = getAuthenticatedAttribute(CMSAttributes.signingTime.getId());
        try {
            return v == null ? null : Time.getInstance(v).getDate();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
