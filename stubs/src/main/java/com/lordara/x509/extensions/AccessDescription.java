// Stand-in for the outside X.509 toolkit's AccessDescription (of AuthorityInfoAccess).
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.GeneralName;

public class AccessDescription
{
    private final ASN1OID method;
    private final GeneralName name;

    public AccessDescription(ASN1OID method, GeneralName name)
    {
        this.method = method;
        this.name = name;
    }

    /** The access method; it equals its dotted String too. */
    public ASN1OID getMethod()
    {
        return method;
    }

    public GeneralName getName()
    {
        return name;
    }
}
