// Stand-in helper of the outside X.509 toolkit's extension classes: unwraps and parses an extension value with BouncyCastle.
package com.lordara.x509.extensions;

import java.io.IOException;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

import com.lordara.asn1.ASN1Exception;

final class Ext
{
    /** Parses the value as getExtensionValue gives it (wrapped in an OCTET STRING). */
    static <T> T parse(byte[] value, Function<ASN1Primitive, T> parser) throws ASN1Exception
    {
        if (value == null)
            throw new ASN1Exception("no extension value");
        try {
            return parser.apply(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets()));
        } catch (IOException | RuntimeException e) {
            throw new ASN1Exception("bad extension value: " + e.getMessage());
        }
    }
}
