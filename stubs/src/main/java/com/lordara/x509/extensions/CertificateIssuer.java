// Stand-in for the outside X.509 toolkit's CertificateIssuer CRL entry extension (2.5.29.29), over BouncyCastle.
package com.lordara.x509.extensions;

import java.util.Enumeration;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.GeneralNames;

public class CertificateIssuer
{
    private final GeneralNames names;

    public CertificateIssuer(byte[] value) throws ASN1Exception
    {
        names = new GeneralNames(Ext.parse(value, org.bouncycastle.asn1.x509.GeneralNames::getInstance));
    }

    /** The GeneralNames. */
    public Enumeration<GeneralName> elements()
    {
        return names.elements();
    }
}
