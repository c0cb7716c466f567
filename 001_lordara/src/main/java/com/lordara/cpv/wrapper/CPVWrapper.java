/*
 * Validates a certificate in two stages: it first builds a chain from the certificate up to a
 * configured trust anchor, then runs one CertChainEntry per certificate from the anchor down, each
 * processed against the previous entry's state. The constructor reads the settings once: the
 * anchors, the CA certificates and the optional status manager. Policy and checking flags are read
 * again on every validate call through key, which prefers a manager-prefixed key. A
 * PathValidateException from building or processing surfaces as INICoreException.
 */
package com.lordara.cpv.wrapper;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.Name;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.cpv.CertChainEntry;
import com.lordara.cpv.CertPathContext;
import com.lordara.cpv.CertPathValidateResult;
import com.lordara.cpv.PolicyNode;
import com.lordara.cpv.crl.manager.CRLManager;
import com.lordara.cpv.exception.PathValidateException;
import com.lordara.cpv.manager.CertStatusManager;
import com.lordara.cpv.manager.CertStatusManagerParameters;
import com.lordara.cpv.manager.TrustManager;
import com.lordara.cpv.manager.impl.CRLCertStatusManagerParameters;
import com.lordara.cpv.manager.impl.OCSPGDCertStatusManagerParameters;
import com.lordara.cpv.manager.impl.VFSVRCertStatusManagerParameters;
import com.lordara.cpv.util.PropertyUtil;
import com.lordara.x509.extensions.GeneralSubTrees;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Validates the certification path of a certificate (RFC 5280, 6.1) up to a trust anchor of its
 * settings, asking the configured certificate status service about each certificate below the
 * anchor.
 * <p>
 * Settings (a key may be prefixed with the manager name, "name.Key", to override "Key"):
 * TrustAnchor and CACert (certificate files, comma-separated), CertStatusManager (CRL, OCSPGD,
 * VFSVR or OCSPCD; empty for none) with CertStatusConfPath (that service's settings file),
 * IgnoreUndeterminedCertStatus, VerifyCertSign, UserInitialPolicySet (policy OIDs,
 * comma-separated; empty for any) and RequireExplicitPolicy.
 */
public class CPVWrapper {
	private Properties properties;

	private String mgrName;

	private X509Certificate[] trustAnchors;

	private X509Certificate[] caCerts;

	private CertStatusManager certStatusManager;

	public static CPVWrapper getInstance(String confPath, String mgrName) throws Exception {
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(confPath);
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
		return new CPVWrapper(props, mgrName);
	}

	public CPVWrapper(Properties properties, String mgrName) throws Exception {
		this.properties = properties;
		this.mgrName = mgrName;
		// Both lists load before the anchor check, so an unreadable CACert file fails the
		// constructor even when TrustAnchor is fine.
		trustAnchors = loadCerts(getProperty("TrustAnchor"));
		caCerts = loadCerts(getProperty("CACert"));
		if (trustAnchors.length == 0)
			throw new Exception("No trust anchor (TrustAnchor) is set.");

		String type = getProperty("CertStatusManager");
		if (type != null && !type.trim().equals("")) {
			type = type.trim();
			String confPath = getProperty("CertStatusConfPath");
			CertStatusManagerParameters params;
			if (type.equals("CRL")) {
				// This is set globally on CRLManager before the manager is built, because the CRL
				// store reads its own settings from confPath.
				CRLManager.setStoreManagerConfigPath(confPath);
				CRLCertStatusManagerParameters crlParams = new CRLCertStatusManagerParameters();
				// CRL issuers are checked against the anchors and the intermediate CA certificates
				// together, anchors first; for example, 1 anchor and 2 CA certificates give an
				// array of 3.
				X509Certificate[] cas = new X509Certificate[trustAnchors.length + caCerts.length];
				System.arraycopy(trustAnchors, 0, cas, 0, trustAnchors.length);
				System.arraycopy(caCerts, 0, cas, trustAnchors.length, caCerts.length);
				crlParams.trustManager = new TrustManager(cas);
				params = crlParams;
			} else if (type.equals("OCSPGD")) {
				params = new OCSPGDCertStatusManagerParameters(confPath);
			} else {
				// Every other name reaches this branch, so confPath is read as a VFSVR settings
				// file before CertStatusManager.getInstance sees the name.
				params = new VFSVRCertStatusManagerParameters(confPath);
			}
			certStatusManager = CertStatusManager.getInstance(type, params);
		}
	}

	public CertPathValidateResult validate(X509Certificate cert) throws INICoreException {
		// RequireExplicitPolicy is read through key, so a manager-prefixed value overrides the
		// plain one; when it is absent or unparseable it is false.
		return validate(cert, getProperty("UserInitialPolicySet"),
				PropertyUtil.getBoolean(properties, key("RequireExplicitPolicy"), false));
	}

	/**
	 * Validates with the identity's policy OIDs (comma-separated) as the user-initial-policy-set,
	 * one of which the path must then carry.
	 */
	public CertPathValidateResult validate(X509Certificate cert, String identity) throws INICoreException {
		// A blank identity falls back to the configured policy set, while a non-blank one always
		// forces explicit policy.
		if (identity == null || identity.trim().equals(""))
			return validate(cert);
		return validate(cert, identity, true);
	}

	private CertPathValidateResult validate(X509Certificate cert, String policies, boolean explicitPolicy)
			throws INICoreException {
		try {
			X509Certificate[] chain = buildChain(cert);
			int n = chain.length;

			CertPathContext ctx = new CertPathContext();
			ctx.certChain = chain;
			ctx.certStatusChecker = certStatusManager;
			ctx.ignoreUndeterminedCertStatus = PropertyUtil.getBoolean(properties, key("IgnoreUndeterminedCertStatus"), false);
			ctx.verifyCertSign = PropertyUtil.getBoolean(properties, key("VerifyCertSign"), true);
			ctx.userInitialPolicySet = toPolicySet(policies);

			// the initial state (RFC 5280, 6.1.2), held by an entry before the first certificate
			CertChainEntry prev = new CertChainEntry(0, ctx, chain[0], CertChainEntry.ROOTCA_CERT);
			prev.setWorkingIssuerName(new Name(chain[0].getSubjectDN().getName()));
			prev.setWorkingPublicKey(chain[0].getPublicKey());
			prev.setPermittedSubTrees(matchAllSubTrees());
			prev.setExcludedSubTrees(new GeneralSubTrees());
			PolicyNode policyTree = new PolicyNode();
			policyTree.setValidPolicy(new PolicyInfo(PolicyInfo.anyPolicy));
			policyTree.addExpectedPolicy(PolicyInfo.anyPolicy);
			prev.addValidPolicy(policyTree);
			// Following RFC 5280 6.1.2, 0 requires an acceptable policy from the start. n + 1
			// cannot reach zero just by counting down over the n certificates.
			prev.setExplicitPolicy(explicitPolicy ? 0 : n + 1);
			prev.setPolicyMapping(n + 1);
			prev.setInhibitAnyPolicy(n + 1);
			// max_path_length starts at n; for example, it is 3 for an anchor, one intermediate
			// and an end entity.
			prev.setMaxPathLength(n);

			for (int i = 0; i < n; i++) {
				int depth = i + 1;
				// For a one-certificate chain, where the target is itself an anchor, i == 0 is
				// tested first, so the certificate is typed ROOTCA_CERT and still goes through
				// wrapUp.
				int type = i == 0 ? CertChainEntry.ROOTCA_CERT : depth == n ? CertChainEntry.USER_CERT : CertChainEntry.RELAYCA_CERT;
				// the trust anchor's own status is not asked
				ctx.checkCertStatus = certStatusManager != null && i > 0;
				CertChainEntry entry = new CertChainEntry(depth, ctx, chain[i], type);
				// Each entry reads the working state left by the previous one, which is why prev
				// is replaced only after prepare or wrapUp has finished.
				entry.process(prev);
				if (depth < n)
					entry.prepare();
				else
					entry.wrapUp();
				prev = entry;
			}
			// The result carries the anchor, the target's public key and the policy tree root, or
			// null for the tree when no valid policy set remains after wrap-up.
			return new CertPathValidateResult(chain[0], chain[n - 1].getPublicKey(),
					prev.getValidPolicySet() == null ? null : policyTree);
		} catch (PathValidateException e) {
			throw new INICoreException(e);
		}
	}

	/**
	 * Builds the chain from a trust anchor (first) down to the certificate (last), taking each
	 * issuer from the trust anchors and CA certificates by name and key.
	 */
	private X509Certificate[] buildChain(X509Certificate cert) throws PathValidateException {
		ArrayList chain = new ArrayList();
		X509Certificate current = cert;
		// Caps the walk at one more than the number of known certificates; for example, with 1
		// anchor and 2 CA certificates, a chain growing to 5 ends an issuer loop with an
		// exception.
		int limit = trustAnchors.length + caCerts.length + 1;
		while (true) {
			// Inserting at index 0 leaves the anchor first and the target last when the loop ends.
			chain.add(0, current);
			if (isTrustAnchor(current))
				return (X509Certificate[]) chain.toArray(new X509Certificate[0]);
			// Anchors are searched before CA certificates, so a name shared by both resolves to
			// the anchor and ends the walk.
			X509Certificate issuer = findIssuer(current, trustAnchors);
			if (issuer == null)
				issuer = findIssuer(current, caCerts);
			if (issuer == null || chain.size() > limit)
				throw new PathValidateException("No certification path to a trust anchor for [" + cert.getSubjectDN() + "]");
			current = issuer;
		}
	}

	private boolean isTrustAnchor(X509Certificate cert) {
		for (int i = 0; i < trustAnchors.length; i++) {
			if (trustAnchors[i].equals(cert))
				return true;
		}
		return false;
	}

	private static X509Certificate findIssuer(X509Certificate cert, X509Certificate[] candidates) {
		X509Certificate byName = null;
		for (int i = 0; i < candidates.length; i++) {
			// The certificate itself is skipped, so a self-issued certificate that is not an
			// anchor does not count as its own issuer.
			if (!candidates[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal()) || candidates[i].equals(cert))
				continue;
			try {
				cert.verify(candidates[i].getPublicKey());
				return candidates[i];
			} catch (Exception e) {
				// A name match whose key fails is kept only as a fallback; a later candidate whose
				// key verifies the signature still wins.
				if (byName == null)
					byName = candidates[i];
			}
		}
		// a wrong signature is reported by the validation itself
		return byName;
	}

	/**
	 * Permitted subtrees that hold every name: an empty name of each type the checks compare.
	 */
	private static GeneralSubTrees matchAllSubTrees() {
		GeneralSubTrees trees = new GeneralSubTrees();
		// The empty directory name covers the directoryName type alongside the typed entries added
		// below.
		trees.add(new GeneralName(new Name("")));
		// 1: rfc822Name, 2: dNSName, 6: uniformResourceIdentifier, 7: iPAddress
		int[] types = { 1, 2, 6, 7 };
		for (int i = 0; i < types.length; i++) {
			GeneralName name = new GeneralName();
			name.set(types[i], "");
			trees.add(name);
		}
		return trees;
	}

	private static HashMap toPolicySet(String policies) {
		// A blank list gives null, meaning no restriction on the initial policy set.
		if (policies == null || policies.trim().equals(""))
			return null;
		HashMap set = new HashMap();
		// Both comma and space split, so "1.2.3, 1.2.4" and "1.2.3 1.2.4" yield the same two OIDs;
		// each OID maps to itself, so the map acts as a set.
		for (StringTokenizer st = new StringTokenizer(policies, ", "); st.hasMoreTokens();) {
			ASN1OID oid = new ASN1OID(st.nextToken());
			set.put(oid, oid);
		}
		return set;
	}

	private X509Certificate[] loadCerts(String paths) throws Exception {
		ArrayList certs = new ArrayList();
		if (paths != null) {
			// Only commas split here and each path is trimmed, so a space inside a file name
			// survives; empty entries such as one after a trailing comma are skipped.
			for (StringTokenizer st = new StringTokenizer(paths, ","); st.hasMoreTokens();) {
				String path = st.nextToken().trim();
				if (!path.equals(""))
					certs.add(x509CertificateInfo.loadCertificateFromFile(path));
			}
		}
		return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
	}

	private String key(String name) {
		// The prefixed key is chosen only when it is present; with mgrName "web", a set
		// "web.VerifyCertSign" wins over "VerifyCertSign". Otherwise the plain key is returned,
		// even when it is absent too.
		if (mgrName != null && properties.getProperty(mgrName + "." + name) != null)
			return mgrName + "." + name;
		return name;
	}

	private String getProperty(String name) {
		return properties.getProperty(key(name));
	}
}
