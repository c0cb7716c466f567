// Stand-in for the outside ASN.1 toolkit's Name: an X.500 distinguished name, over BouncyCastle and javax.security.auth.x500.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * Strings are read and written as the JDK's certificates write their DNs (most specific RDN
 * first, "CN=..., O=..., C=KR"), so toString() equals X509Certificate.getIssuerDN().toString()
 * for the same DN. Two names are equal when their RDNs are, compared as RFC 5280 asks (case and
 * spacing of string values ignored).
 */
public class Name implements Principal, Cloneable, ASN1Type, GeneralNameInterface
{
    private static final Map<String, String> KEYWORDS = new HashMap<String, String>();
    private static final Map<String, String> OID_NAMES = new HashMap<String, String>();

    static {
        String[][] extra = {
            {"EMAILADDRESS", "1.2.840.113549.1.9.1"}, {"SERIALNUMBER", "2.5.4.5"},
            {"SURNAME", "2.5.4.4"}, {"GIVENNAME", "2.5.4.42"}, {"INITIALS", "2.5.4.43"},
            {"GENERATION", "2.5.4.44"}, {"DNQ", "2.5.4.46"}, {"T", "2.5.4.12"},
            {"DC", "0.9.2342.19200300.100.1.25"}, {"UID", "0.9.2342.19200300.100.1.1"},
        };
        for (int i = 0; i < extra.length; i++) {
            KEYWORDS.put(extra[i][0], extra[i][1]);
            OID_NAMES.put(extra[i][1], extra[i][0]);
        }
        KEYWORDS.put("E", "1.2.840.113549.1.9.1");
    }

    private List<org.bouncycastle.asn1.x500.RDN> rdns = new ArrayList<org.bouncycastle.asn1.x500.RDN>();

    /** The empty DN. */
    public Name()
    {
    }

    /** A DN string such as "CN=Hong, OU=people, O=yessign, C=kr" (RFC 1779/2253 forms). */
    public Name(String dn)
    {
        if (dn != null && dn.trim().length() > 0)
            set(new X500Principal(dn, KEYWORDS).getEncoded());
    }

    /** A DN from its DER. */
    public Name(byte[] der) throws ASN1Exception
    {
        try {
            set(der);
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad Name: " + e.getMessage());
        }
    }

    private void set(byte[] der)
    {
        rdns = new ArrayList<org.bouncycastle.asn1.x500.RDN>();
        org.bouncycastle.asn1.x500.RDN[] r = X500Name.getInstance(der).getRDNs();
        for (int i = 0; i < r.length; i++)
            rdns.add(r[i]);
    }

    /** Appends an RDN (as the most specific one), in place. */
    public void add(RDN rdn)
    {
        rdns.add(rdn.rdn);
    }

    public boolean isNullDN()
    {
        return rdns.isEmpty();
    }

    public byte[] getEncoded()
    {
        try {
            return new X500Name(rdns.toArray(new org.bouncycastle.asn1.x500.RDN[0])).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The values of one attribute type ("CN", "O", ...), least specific first. */
    public String[] get(String attr)
    {
        ASN1ObjectIdentifier type = BCStyle.INSTANCE.attrNameToOID(attr);
        List<String> values = new ArrayList<String>();
        for (org.bouncycastle.asn1.x500.RDN r : rdns) {
            AttributeTypeAndValue[] avs = r.getTypesAndValues();
            for (int i = 0; i < avs.length; i++) {
                if (avs[i].getType().equals(type)) {
                    ASN1Encodable v = avs[i].getValue();
                    values.add(v instanceof ASN1String ? ((ASN1String)v).getString() : v.toString());
                }
            }
        }
        return values.toArray(new String[0]);
    }

    public int getType()
    {
        return 4;
    }

    public String getName()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        return isNullDN() ? "" : new X500Principal(getEncoded()).getName(X500Principal.RFC1779, OID_NAMES);
    }

    /** ldap true: the RFC 2253 (LDAP) form; false: as toString(). */
    public String toString(boolean ldap)
    {
        if (!ldap || isNullDN())
            return toString();
        return new X500Principal(getEncoded()).getName(X500Principal.RFC2253, OID_NAMES);
    }

    /** As in GeneralNameInterface; a DN lies within another when that one's RDNs start it. */
    public int constrains(GeneralNameInterface x)
    {
        if (x == null || x.getType() != 4)
            return NAME_DIFF_TYPE;
        Name other = x instanceof Name ? (Name)x : (Name)((GeneralName)x).getGeneralNameInterface();
        int n = Math.min(rdns.size(), other.rdns.size());
        for (int i = 0; i < n; i++) {
            if (!IETFUtils.rDNAreEqual(rdns.get(i), other.rdns.get(i)))
                return NAME_SAME_TYPE;
        }
        if (rdns.size() == other.rdns.size())
            return NAME_MATCH;
        return rdns.size() > other.rdns.size() ? NAME_WITHIN : NAME_WIDENS;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        enc.encodeAny(getEncoded());
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        byte[] der = dec.decodeAny();
        try {
            set(der);
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad Name: " + e.getMessage());
        }
    }

    @Override
    public Object clone()
    {
        Name c = new Name();
        c.rdns.addAll(rdns);
        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof GeneralName && ((GeneralName)o).getType() == 4)
            o = ((GeneralName)o).getGeneralNameInterface();
        return o instanceof Name && constrains((Name)o) == NAME_MATCH;
    }

    @Override
    public int hashCode()
    {
        int h = 0;
        for (org.bouncycastle.asn1.x500.RDN r : rdns) {
            AttributeTypeAndValue[] avs = r.getTypesAndValues();
            int x = 0;
            for (int i = 0; i < avs.length; i++)
                x += avs[i].getType().hashCode() ^ IETFUtils.canonicalString(avs[i].getValue()).hashCode();
            h = 31 * h + x;
        }
        return h;
    }
}
