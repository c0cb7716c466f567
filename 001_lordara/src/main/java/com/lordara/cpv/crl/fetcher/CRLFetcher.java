/*
 * Loads one CRL from a distribution point URL or a directory entry, parses it with the "Lordara"
 * X.509 provider, and accepts it only if it is a delta CRL exactly when one was asked for. The
 * LDAP form of getCRL and getCRLByDirectoryName both end in readFromDirectory. Both paths end in
 * toCRL. Any failure after the URL is parsed comes out as a TransportException.
 */
package com.lordara.cpv.crl.fetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Fetches CRLs from distribution points: over HTTP (DER or PEM) or from an LDAP directory.
 */
public class CRLFetcher {
	public static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";

	public static final String DELTA_CRL_ATTRIBUTE = "deltaRevocationList;binary";

	/** Connect and read timeout, in milliseconds. */
	public static int timeout = 15000;

	/**
	 * Fetches the CRL at an http(s):// or ldap:// URL. An LDAP URL names the entry and may name the
	 * attribute: ldap://host:port/cn=CA,o=X?certificateRevocationList;binary (RFC 4516: a scope and
	 * filter may follow, after further '?')
	 */
	public static X509CRL getCRL(String url, boolean isForDeltaCRL) throws TransportException {
		// The test ignores case and also matches "ldaps", which then goes to the directory path.
		if (url.toLowerCase().startsWith("ldap")) {
			URI uri = URI.create(url);
			String server = uri.getScheme() + "://" + uri.getRawAuthority();
			String dn = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
			// Only the part of the query before the first '?' is used. For example,
			// "certificateRevocationList;binary?base" gives "certificateRevocationList;binary",
			// and a scope or filter after it is dropped.
			String attribute = uri.getQuery() == null ? null : uri.getQuery().split("\\?")[0];
			return readFromDirectory(server, dn, attribute, isForDeltaCRL);
		}
		InputStream in = null;
		try {
			URLConnection conn = URI.create(url).toURL().openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// getResponseCode connects and reads the status first, so a non-200 answer fails
			// before any body is read.
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != 200)
				throw new TransportException("HTTP " + ((HttpURLConnection) conn).getResponseCode() + " from " + url);
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1, collecting the whole body in memory before parsing.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return toCRL(out.toByteArray(), isForDeltaCRL, url);
		} catch (TransportException e) {
			throw e;
		} catch (Exception e) {
			throw new TransportException("Cannot fetch the CRL from " + url, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the CRL (or delta CRL) attribute of a directory entry from an LDAP server.
	 */
	public static X509CRL getCRLByDirectoryName(String dn, String server, boolean isForDeltaCRL) throws TransportException {
		return readFromDirectory(server, dn, null, isForDeltaCRL);
	}

	private static X509CRL readFromDirectory(String server, String dn, String attribute, boolean isForDeltaCRL)
			throws TransportException {
		// When the URL names no attribute, the delta flag picks between the two standard CRL
		// attributes.
		if (attribute == null || attribute.equals(""))
			attribute = isForDeltaCRL ? DELTA_CRL_ATTRIBUTE : CRL_ATTRIBUTE;
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, server);
		// JNDI takes these settings as strings, so the shared timeout in milliseconds is
		// converted.
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			// Only the one attribute is requested from the entry.
			Attribute attr = ctx.getAttributes(dn, new String[] { attribute }).get(attribute);
			if (attr == null || attr.size() == 0)
				throw new TransportException("No " + attribute + " in " + dn + " at " + server);
			// Only the first value of the attribute is parsed, as raw bytes.
			return toCRL((byte[]) attr.get(), isForDeltaCRL, server + "/" + dn);
		} catch (TransportException e) {
			throw e;
		} catch (Exception e) {
			throw new TransportException("Cannot read the CRL of " + dn + " from " + server, e);
		} finally {
			try {
				if (ctx != null)
					ctx.close();
			} catch (Exception e) {
			}
		}
	}

	private static X509CRL toCRL(byte[] data, boolean isForDeltaCRL, String source) throws Exception {
		// getInstance throws if no provider with that name is registered; the caller turns that
		// into a TransportException.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "Lordara");
		X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(data));
		// 2.5.29.27: delta CRL indicator
		if ((crl.getExtensionValue("2.5.29.27") != null) != isForDeltaCRL)
			throw new TransportException((isForDeltaCRL ? "No delta CRL at " : "A delta CRL instead of a full CRL at ") + source);
		// The check rejects the CRL whenever the presence of the delta indicator differs from what
		// was asked. For example, if a delta is wanted and the extension is absent, false != true,
		// and the fetch fails.
		return crl;
	}
}
