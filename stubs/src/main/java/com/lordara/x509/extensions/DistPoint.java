// Stand-in for the outside X.509 toolkit's DistPoint: one CRL distribution point, over BouncyCastle.
package com.lordara.x509.extensions;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.GeneralNames;
import com.lordara.asn1.useful.RDN;

public class DistPoint
{
    private GeneralNames fullName;
    private RDN rdn;
    private ReasonFlags reasons;
    private GeneralNames issuer;

    public DistPoint()
    {
    }

    DistPoint(DistributionPoint dp) throws ASN1Exception
    {
        DistributionPointName name = dp.getDistributionPoint();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME)
            fullName = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(name.getName()));
        else if (name != null)
            rdn = new RDN(org.bouncycastle.asn1.x500.RDN.getInstance(name.getName()));
        reasons = dp.getReasons();
        if (dp.getCRLIssuer() != null)
            issuer = new GeneralNames(dp.getCRLIssuer());
    }

    /** Adds a fullName entry: a "scheme://" string as a URI, anything else as a directory name. */
    public void addDistPointName(String name)
    {
        if (fullName == null)
            fullName = new GeneralNames();
        GeneralName g = new GeneralName();
        g.set(name.indexOf("://") > 0 ? 6 : 4, name);
        fullName.add(g);
    }

    public boolean containsFullName()
    {
        return fullName != null;
    }

    /** The fullName, or null. */
    public GeneralNames getFullName()
    {
        return fullName;
    }

    /** The nameRelativeToCRLIssuer, or null. */
    public RDN getRDN()
    {
        return rdn;
    }

    /** The cRLIssuer, or null. */
    public GeneralNames getIssuer()
    {
        return issuer;
    }

    /** True when the point covers the reason (0-8); without a reasons field it covers all. */
    public boolean isAReason(int reason)
    {
        return reasons == null || ReasonBits.has(reasons, reason);
    }
}
