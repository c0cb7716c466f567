// Stand-in for the outside X.509 toolkit's AuthorityInfoAccess extension, over BouncyCastle.
package com.lordara.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.GeneralName;

/**
 * Decodes the extension value with BouncyCastle into one AccessDescription per entry, in the
 * extension's order; get selects the entries whose method OID equals the one asked for.
 */
public class AuthorityInfoAccess
{
    private final Vector<AccessDescription> descriptions = new Vector<AccessDescription>();

    public AuthorityInfoAccess(byte[] value) throws ASN1Exception
    {
        org.bouncycastle.asn1.x509.AccessDescription[] ads =
            Ext.parse(value, AuthorityInformationAccess::getInstance).getAccessDescriptions();
        for (int i = 0; i < ads.length; i++) {
            descriptions.add(new AccessDescription(new ASN1OID(ads[i].getAccessMethod().getId()),
                new GeneralName(ads[i].getAccessLocation())));
        }
    }

    /** The AccessDescriptions. */
    public Enumeration<AccessDescription> elements()
    {
        return descriptions.elements();
    }

    /** The locations of one access method; empty, never null, when there is none. */
    public GeneralName[] get(ASN1OID method)
    {
        Vector<GeneralName> v = new Vector<GeneralName>();
        for (AccessDescription ad : descriptions) {
            if (ad.getMethod().equals(method))
                v.add(ad.getName());
        }
        return v.toArray(new GeneralName[0]);
    }
}
