// Stand-in for the outside X.509 toolkit's CertificatePolicies extension, over BouncyCastle.
package com.lordara.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

/**
 * Decodes the extension value with BouncyCastle into PolicyInfos, in the extension's order, each
 * holding its qualifiers. A RuntimeException while reading them becomes an ASN1Exception, and
 * getPolicy gives the first policy matching the OID, or null.
 */
public class CertificatePolicies
{
    private final Vector<PolicyInfo> policies = new Vector<PolicyInfo>();

    public CertificatePolicies(byte[] value) throws ASN1Exception
    {
        PolicyInformation[] pis = Ext.parse(value, org.bouncycastle.asn1.x509.CertificatePolicies::getInstance).getPolicyInformation();
        try {
            for (int i = 0; i < pis.length; i++) {
                PolicyInfo info = new PolicyInfo(new ASN1OID(pis[i].getPolicyIdentifier().getId()));
                ASN1Sequence q = pis[i].getPolicyQualifiers();
                for (int j = 0; q != null && j < q.size(); j++)
                    info.addQualifier(new PolicyQualifier(PolicyQualifierInfo.getInstance(q.getObjectAt(j))));
                policies.add(info);
            }
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad policy qualifier: " + e.getMessage());
        }
    }

    /** The PolicyInfos, in the extension's order. */
    public Enumeration<PolicyInfo> elements()
    {
        return policies.elements();
    }

    public ASN1OID[] getPolicyIDs()
    {
        ASN1OID[] ids = new ASN1OID[policies.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = policies.elementAt(i).getPolicyID();
        return ids;
    }

    /** The policy with this OID, or null. */
    public PolicyInfo getPolicy(ASN1OID id)
    {
        for (PolicyInfo p : policies) {
            if (p.getPolicyID().equals(id))
                return p;
        }
        return null;
    }

    /** The criticality is not in the extension value, so this is always false. */
    public boolean isCritical()
    {
        return false;
    }
}
