// Stand-in helper of the outside X.509 toolkit's CRL classes: reads ReasonFlags bits.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.x509.ReasonFlags;

final class ReasonBits
{
    /** Bit n of the ReasonFlags BIT STRING (0 = unused, 1 = keyCompromise, ... 8 = aACompromise). */
    static boolean has(ReasonFlags flags, int reason)
    {
        byte[] b = flags.getBytes();
        int i = reason / 8;
        return i < b.length && (b[i] & (0x80 >> (reason % 8))) != 0;
    }
}
