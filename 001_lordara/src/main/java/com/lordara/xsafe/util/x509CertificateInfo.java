package com.lordara.xsafe.util;

/**
 * The certificate information helpers under the name the plug-in uses.
 */
public class x509CertificateInfo extends com.lordara.core.x509.x509CertificateInfo {
}
