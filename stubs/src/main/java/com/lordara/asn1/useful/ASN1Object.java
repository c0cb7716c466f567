// Stand-in for the outside ASN.1 toolkit's ASN1Object: an ASN1Type that caches its DER encoding.
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

public abstract class ASN1Object implements ASN1Type
{
    /** The cached DER, or null. */
    protected byte[] encoded;
    /** Set by subclasses when a field changes, so the next getEncoded re-encodes. */
    protected boolean modified;

    public byte[] getEncoded() throws ASN1Exception
    {
        if (modified || encoded == null) {
            DEREncoder enc = new DEREncoder();
            encode(enc);
            encoded = enc.toByteArray();
            modified = false;
        }
        return encoded.clone();
    }
}
