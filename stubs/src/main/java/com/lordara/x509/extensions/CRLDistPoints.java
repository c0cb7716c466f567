// Stand-in for the outside X.509 toolkit's CRLDistPoints extension, over BouncyCastle.
package com.lordara.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;

import com.lordara.asn1.ASN1Exception;

public class CRLDistPoints
{
    private final Vector<DistPoint> points = new Vector<DistPoint>();

    public CRLDistPoints()
    {
    }

    /** Throws when the value is null (no extension). */
    public CRLDistPoints(byte[] value) throws ASN1Exception
    {
        DistributionPoint[] dps = Ext.parse(value, CRLDistPoint::getInstance).getDistributionPoints();
        for (int i = 0; i < dps.length; i++)
            points.add(new DistPoint(dps[i]));
    }

    public void add(DistPoint dp)
    {
        points.add(dp);
    }

    /** The DistPoints. */
    public Enumeration<DistPoint> elements()
    {
        return points.elements();
    }
}
