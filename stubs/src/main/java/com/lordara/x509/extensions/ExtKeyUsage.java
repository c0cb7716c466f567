// Stand-in for the outside X.509 toolkit's ExtKeyUsage extension, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import com.lordara.asn1.ASN1Exception;

public class ExtKeyUsage
{
    private final ExtendedKeyUsage eku;

    public ExtKeyUsage(byte[] value) throws ASN1Exception
    {
        eku = Ext.parse(value, ExtendedKeyUsage::getInstance);
    }

    /** True when the key purpose (dotted OID) is listed. */
    public boolean isProperUsage(String oid)
    {
        return eku.hasKeyPurposeId(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oid)));
    }
}
