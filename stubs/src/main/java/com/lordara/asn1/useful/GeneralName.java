// Stand-in for the outside ASN.1 toolkit's GeneralName (RFC 5280 tags), over BouncyCastle.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * Tags: 0 otherName, 1 rfc822Name, 2 dNSName, 3 x400Address, 4 directoryName, 5 ediPartyName,
 * 6 URI, 7 iPAddress, 8 registeredID. A new GeneralName is an empty directoryName.
 */
public class GeneralName implements ASN1Type, GeneralNameInterface
{
    private int type = 4;
    private Name dn = new Name();
    private org.bouncycastle.asn1.x509.GeneralName other;

    public GeneralName()
    {
    }

    public GeneralName(Name name)
    {
        set(name);
    }

    /**
     * "DN:", "URI:", "EMAIL:", "DNS:", "IP:" or "RID:" and the value; without a prefix a
     * "scheme://" string is a URI and anything else a directory name.
     */
    public GeneralName(String name)
    {
        String[][] prefixes = {{"DN:", "4"}, {"URI:", "6"}, {"EMAIL:", "1"}, {"DNS:", "2"}, {"IP:", "7"}, {"RID:", "8"}};
        for (int i = 0; i < prefixes.length; i++) {
            if (name.regionMatches(true, 0, prefixes[i][0], 0, prefixes[i][0].length())) {
                set(Integer.parseInt(prefixes[i][1]), name.substring(prefixes[i][0].length()));
                return;
            }
        }
        set(name.indexOf("://") > 0 ? 6 : 4, name);
    }

    public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) throws ASN1Exception
    {
        if (name.getTagNo() == 4) {
            try {
                set(new Name(name.getName().toASN1Primitive().getEncoded(ASN1Encoding.DER)));
            } catch (IOException e) {
                throw new ASN1Exception(e.toString());
            }
        } else {
            type = name.getTagNo();
            other = name;
        }
    }

    public void set(Name name)
    {
        type = 4;
        dn = name;
        other = null;
    }

    public void set(int type, String value)
    {
        if (type == 4) {
            set(new Name(value));
        } else {
            // an empty address is the match-all constraint 0.0.0.0/0
            this.other = type == 7 && value.length() == 0
                ? new org.bouncycastle.asn1.x509.GeneralName(7, new DEROctetString(new byte[0]))
                : new org.bouncycastle.asn1.x509.GeneralName(type, value);
            this.type = type;
        }
    }

    public int getType()
    {
        return type;
    }

    public boolean isNullName()
    {
        if (type == 4)
            return dn.isNullDN();
        if (type == 7)
            return octets().length == 0;
        return (type == 1 || type == 2 || type == 6) && text().length() == 0;
    }

    /** A Name for a directoryName, an AnotherName for an otherName, otherwise this. */
    public GeneralNameInterface getGeneralNameInterface()
    {
        if (type == 4)
            return dn;
        if (type == 0)
            return new AnotherName(org.bouncycastle.asn1.x509.OtherName.getInstance(other.getName()));
        return this;
    }

    private String text()
    {
        return ((ASN1String)other.getName()).getString();
    }

    private byte[] octets()
    {
        return ASN1OctetString.getInstance(other.getName()).getOctets();
    }

    public int constrains(GeneralNameInterface x)
    {
        if (type == 4 || type == 0)
            return getGeneralNameInterface().constrains(x);
        if (x == null || x.getType() != type)
            return NAME_DIFF_TYPE;
        GeneralName c = (GeneralName)x;
        if (type == 1 || type == 2 || type == 6) {
            String a = text().toLowerCase(), b = c.text().toLowerCase();
            if (a.equals(b))
                return NAME_MATCH;
            if (type == 1) {
                if (b.indexOf('@') < 0 && within(a.substring(a.indexOf('@') + 1), b, true))
                    return NAME_WITHIN;
                return a.indexOf('@') < 0 && within(b.substring(b.indexOf('@') + 1), a, true)
                    ? NAME_WIDENS : NAME_SAME_TYPE;
            }
            if (type == 6) {
                // a URI lies within a host or domain constraint
                String host;
                try {
                    host = new URI(a).getHost();
                } catch (URISyntaxException e) {
                    host = null;
                }
                return b.length() == 0 || (host != null && within(host, b, false)) ? NAME_WITHIN : NAME_SAME_TYPE;
            }
            if (within(a, b, false))
                return NAME_WITHIN;
            return within(b, a, false) ? NAME_WIDENS : NAME_SAME_TYPE;
        }
        if (type == 7) {
            byte[] a = octets(), b = c.octets();
            if (Arrays.equals(a, b))
                return NAME_MATCH;
            if (b.length == 0 || (b.length == 2 * a.length && inSubnet(a, b)))
                return NAME_WITHIN;
            return a.length == 0 || (a.length == 2 * b.length && inSubnet(b, a)) ? NAME_WIDENS : NAME_SAME_TYPE;
        }
        return other.equals(c.other) ? NAME_MATCH : NAME_SAME_TYPE;
    }

    /** host lies within domain: the same host, a subdomain, or (leading dot) any subdomain. */
    private static boolean within(String host, String domain, boolean sameHost)
    {
        if (domain.length() == 0)
            return true;
        if (domain.startsWith("."))
            return host.endsWith(domain);
        return host.equals(domain) || (!sameHost && host.endsWith("." + domain));
    }

    private static boolean inSubnet(byte[] addr, byte[] net)
    {
        int n = addr.length;
        for (int i = 0; i < n; i++) {
            if ((addr[i] & net[n + i]) != (net[i] & net[n + i]))
                return false;
        }
        return true;
    }

    /** The URI, e-mail or DNS text, the DN for a directoryName, the address for an IP. */
    @Override
    public String toString()
    {
        switch (type) {
        case 4:
            return dn.toString();
        case 1: case 2: case 6:
            return text();
        case 7:
            try {
                byte[] a = octets();
                if (a.length == 0)
                    return "";
                if (a.length == 4 || a.length == 16)
                    return InetAddress.getByAddress(a).getHostAddress();
                int n = a.length / 2;
                return InetAddress.getByAddress(Arrays.copyOf(a, n)).getHostAddress() + "/"
                    + InetAddress.getByAddress(Arrays.copyOfRange(a, n, a.length)).getHostAddress();
            } catch (IOException e) {
                return other.toString();
            }
        case 0:
            return getGeneralNameInterface().toString();
        default:
            return other.getName().toString();
        }
    }

    /** ldap true: a directoryName in its LDAP (RFC 2253) form. */
    public String toString(boolean ldap)
    {
        return type == 4 ? dn.toString(ldap) : toString();
    }

    org.bouncycastle.asn1.x509.GeneralName toBC()
    {
        return type == 4 ? new org.bouncycastle.asn1.x509.GeneralName(X500Name.getInstance(dn.getEncoded())) : other;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        try {
            enc.encodeAny(toBC().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        GeneralName g;
        try {
            g = new GeneralName(org.bouncycastle.asn1.x509.GeneralName.getInstance(dec.decodeAny()));
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad GeneralName: " + e.getMessage());
        }
        type = g.type;
        dn = g.dn;
        other = g.other;
    }

    /** Equal to a GeneralName of the same value, and a directoryName to a Name of the same DN. */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Name)
            return type == 4 && dn.equals(o);
        if (!(o instanceof GeneralName) || ((GeneralName)o).type != type)
            return false;
        return type == 4 ? dn.equals(((GeneralName)o).dn) : other.equals(((GeneralName)o).other);
    }

    @Override
    public int hashCode()
    {
        return type == 4 ? dn.hashCode() : other.hashCode();
    }
}
