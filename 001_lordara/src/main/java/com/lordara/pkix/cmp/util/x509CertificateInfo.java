package com.lordara.pkix.cmp.util;

/**
 * The certificate information helpers under the name the CMP client uses.
 */
public class x509CertificateInfo extends com.lordara.core.x509.x509CertificateInfo
{
}
