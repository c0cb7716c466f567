/*
 * Reuses the core X.509 certificate class here, passing the encoded bytes on to it.
 */
package com.lordara.xsafe.util;

public class X509CertImpl
  extends com.lordara.core.x509.X509CertImpl
{
  public X509CertImpl(byte[] cert)
    throws Exception
  {
    super(cert);
  }
}
