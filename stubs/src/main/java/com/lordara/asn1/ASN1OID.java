// Stand-in for the outside ASN.1 toolkit's ASN1OID: an object identifier held in dotted form.
package com.lordara.asn1;

import java.util.regex.Pattern;

public class ASN1OID
{
    private static final Pattern DOTTED = Pattern.compile("[0-2](\\.(0|[1-9][0-9]*))+");

    private final String oid;

    /** A dotted OID, or a name OIDDictionary knows. */
    public ASN1OID(String oid)
    {
        if (!isOID(oid)) {
            String resolved = OIDDictionary.getOIDbyName(oid);
            if (resolved == null)
                throw new IllegalArgumentException("not an OID: " + oid);
            oid = resolved;
        }
        this.oid = oid;
    }

    public static boolean isOID(String s)
    {
        return s != null && DOTTED.matcher(s).matches();
    }

    /** The dotted form. */
    public String get()
    {
        return oid;
    }

    /** The dictionary name, or the dotted form when the OID has no name. */
    public String getName()
    {
        String name = OIDDictionary.getNamebyOID(oid);
        return name == null ? oid : name;
    }

    /** Equal to an ASN1OID of the same value, or to its dotted String. */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ASN1OID)
            return oid.equals(((ASN1OID)o).oid);
        if (o instanceof String)
            return oid.equals(o);
        return false;
    }

    @Override
    public int hashCode()
    {
        return oid.hashCode();
    }

    @Override
    public String toString()
    {
        return oid;
    }
}
