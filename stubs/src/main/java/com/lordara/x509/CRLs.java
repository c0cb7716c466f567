// Stand-in for the outside X.509 toolkit's CRLs: a list of CRLs.
package com.lordara.x509;

import java.security.cert.X509CRL;
import java.util.Vector;

public class CRLs extends Vector<X509CRL>
{
}
