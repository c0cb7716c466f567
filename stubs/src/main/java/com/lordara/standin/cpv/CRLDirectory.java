// Stand-in for a CRL directory (LDAP): an in-memory LDAP server (UnboundID) on a loopback port that
// holds the CRL files of a folder, each under its issuer's entry.
package com.lordara.standin.cpv;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each CRL file (DER or PEM, *.crl) of the folder, read at start, goes to the entry named by its
 * issuer's DN: a full CRL as certificateRevocationList;binary, a delta CRL as
 * deltaRevocationList;binary (a later file by name replaces an earlier one of the same issuer and
 * kind). A CRL is then read at ldap://127.0.0.1:port/issuerDN?certificateRevocationList;binary.
 */
public class CRLDirectory {
	private final InMemoryDirectoryServer server;

	public CRLDirectory(int port, File dir) throws Exception {
		Map<String, Entry> entries = new LinkedHashMap<>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		File[] files = dir.listFiles((d, name) -> name.endsWith(".crl"));
		Arrays.sort(files);
		for (File file : files) {
			X509CRL crl;
			try (InputStream in = new FileInputStream(file)) {
				crl = (X509CRL) cf.generateCRL(in);
			}
			Entry entry = entries.computeIfAbsent(crl.getIssuerX500Principal().getName(), Entry::new);
			// 2.5.29.27: delta CRL indicator
			String attribute = crl.getExtensionValue("2.5.29.27") != null ? "deltaRevocationList;binary" : "certificateRevocationList;binary";
			entry.setAttribute(attribute, crl.getEncoded());
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(entries.keySet().toArray(new String[0]));
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		for (Entry entry : entries.values()) {
			entry.addAttribute("objectClass", "top");
			server.add(entry);
		}
	}

	public int getPort() {
		return server.getListenPort();
	}

	public CRLDirectory start() throws Exception {
		server.startListening();
		return this;
	}

	public void stop() {
		server.shutDown(true);
	}

	/** Usage: CRLDirectory port crlFolder */
	public static void main(String[] args) throws Exception {
		CRLDirectory dir = new CRLDirectory(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("CRL directory on ldap://127.0.0.1:" + dir.getPort() + "/");
	}
}
