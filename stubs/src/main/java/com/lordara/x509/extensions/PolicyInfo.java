// Stand-in for the outside X.509 toolkit's PolicyInfo: one certificate policy and its qualifiers.
package com.lordara.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import com.lordara.asn1.ASN1OID;

public class PolicyInfo
{
    public static final ASN1OID anyPolicy = new ASN1OID("2.5.29.32.0");

    private final ASN1OID policyID;
    private final Vector<PolicyQualifier> qualifiers = new Vector<PolicyQualifier>();

    public PolicyInfo(ASN1OID policyID)
    {
        this.policyID = policyID;
    }

    public ASN1OID getPolicyID()
    {
        return policyID;
    }

    public boolean isAnyPolicy()
    {
        return anyPolicy.equals(policyID);
    }

    public void addQualifier(PolicyQualifier q)
    {
        qualifiers.add(q);
    }

    public Enumeration<PolicyQualifier> elementsQualifiers()
    {
        return qualifiers.elements();
    }

    @Override
    public String toString()
    {
        return policyID.get() + (qualifiers.isEmpty() ? "" : " " + qualifiers);
    }
}
