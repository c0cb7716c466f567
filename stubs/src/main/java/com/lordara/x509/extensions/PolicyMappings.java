// Stand-in for the outside X.509 toolkit's PolicyMappings extension, over BouncyCastle.
package com.lordara.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

public class PolicyMappings
{
    public static class PolicyMapping
    {
        private final ASN1OID issuerPolicy, subjectPolicy;

        PolicyMapping(ASN1OID issuerPolicy, ASN1OID subjectPolicy)
        {
            this.issuerPolicy = issuerPolicy;
            this.subjectPolicy = subjectPolicy;
        }

        public ASN1OID getIssuerPolicy()
        {
            return issuerPolicy;
        }

        public ASN1OID getSubjectPolicy()
        {
            return subjectPolicy;
        }
    }

    private final Vector<PolicyMapping> mappings = new Vector<PolicyMapping>();

    public PolicyMappings(byte[] value) throws ASN1Exception
    {
        ASN1Sequence seq = Ext.parse(value, ASN1Sequence::getInstance);
        try {
            for (int i = 0; i < seq.size(); i++) {
                ASN1Sequence m = ASN1Sequence.getInstance(seq.getObjectAt(i));
                mappings.add(new PolicyMapping(
                    new ASN1OID(ASN1ObjectIdentifier.getInstance(m.getObjectAt(0)).getId()),
                    new ASN1OID(ASN1ObjectIdentifier.getInstance(m.getObjectAt(1)).getId())));
            }
        } catch (RuntimeException e) {
            throw new ASN1Exception("bad PolicyMappings: " + e.getMessage());
        }
    }

    /** The PolicyMappings.PolicyMapping pairs. */
    public Enumeration<PolicyMapping> elements()
    {
        return mappings.elements();
    }
}
