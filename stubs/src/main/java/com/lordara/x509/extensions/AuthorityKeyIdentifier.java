// Stand-in for the outside X.509 toolkit's AuthorityKeyIdentifier extension, over BouncyCastle.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;

public class AuthorityKeyIdentifier
{
    private final byte[] kid;

    public AuthorityKeyIdentifier(byte[] value) throws ASN1Exception
    {
        kid = Ext.parse(value, p -> org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(p).getKeyIdentifier());
    }

    /** The keyIdentifier, or null when the extension names the key by issuer and serial only. */
    public byte[] getKID()
    {
        return kid == null ? null : kid.clone();
    }
}
