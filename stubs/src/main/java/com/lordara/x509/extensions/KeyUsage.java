// Stand-in for the outside X.509 toolkit's KeyUsage extension, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.ASN1BitString;

import com.lordara.asn1.ASN1Exception;

public class KeyUsage
{
    /** Bit n of the KeyUsage BIT STRING (0 = digitalSignature) is 1 << (15 - n). */
    private final int bits;

    public KeyUsage(byte[] value) throws ASN1Exception
    {
        byte[] b = Ext.parse(value, p -> ASN1BitString.getInstance(p).getBytes());
        bits = ((b.length > 0 ? b[0] & 0xFF : 0) << 8) | (b.length > 1 ? b[1] & 0xFF : 0);
    }

    /** True when every bit of the mask is set (1024 = keyCertSign). */
    public boolean isProperUsage(int mask)
    {
        return (bits & mask) == mask;
    }
}
