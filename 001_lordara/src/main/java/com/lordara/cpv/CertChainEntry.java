/*
 * Holds one certificate's working state during X.509 certification path validation and runs the
 * per-certificate checks against it. process(prev) first copies the previous entry's counters,
 * name-constraint subtrees, working issuer name and working key. It then checks key usage against
 * basic constraints, the signature, the validity period, revocation status, the issuer name and
 * name constraints, and builds this level of the policy tree from the previous entry's valid
 * policy set. prepare() then applies policy mappings, moves the working issuer name and key to
 * this certificate's subject and key, and narrows subtrees and counters, so its results reach the
 * next entry only if it runs before that entry's process. wrapUp() updates the explicit-policy
 * counter and the working key, and prunes the tree against the context's user initial policy set,
 * while root signature results are remembered in static state shared by every instance and thread.
 */
package com.lordara.cpv;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.core.INISAFECore;
import com.lordara.cpv.exception.BasicConstraintsViolateException;
import com.lordara.cpv.exception.CertRevokedException;
import com.lordara.cpv.exception.CertSigVerifyFailException;
import com.lordara.cpv.exception.CertTimeVerifyFailException;
import com.lordara.cpv.exception.ExplicitPolicyRequiredException;
import com.lordara.cpv.exception.InvalidPolicyMappingException;
import com.lordara.cpv.exception.IssuerNotMatchedException;
import com.lordara.cpv.exception.KeyUsageViolateException;
import com.lordara.cpv.exception.MaxPathLengthLimitException;
import com.lordara.cpv.exception.NameConstraintsViolationException;
import com.lordara.cpv.exception.NotCACertificateException;
import com.lordara.cpv.exception.PathValidateException;
import com.lordara.cpv.exception.PublicKeyInfoFailException;
import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.CertStatusManager;
import com.lordara.cpv.util.Debug;
import com.lordara.pki.util.Hex;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.BasicConstraints;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.GeneralSubTrees;
import com.lordara.x509.extensions.InhibitAnyPolicy;
import com.lordara.x509.extensions.KeyUsage;
import com.lordara.x509.extensions.NameConstraints;
import com.lordara.x509.extensions.PolicyConstraints;
import com.lordara.x509.extensions.PolicyInfo;
import com.lordara.x509.extensions.PolicyMappings;
import com.lordara.x509.extensions.PolicyQualifier;
import com.lordara.x509.extensions.SubjectAltName;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One instance per position in the chain; most fields are public and also have setters, so any
 * caller can change the working state between the process, prepare and wrapUp steps.
 */
public class CertChainEntry {
	/* key identifiers */
	private static final String ID_CE_KEY_USAGE = "2.5.29.15";

	/* certificate policies extension */
	private static final String ID_CE_CERTIFICATE_POLICIES = "2.5.29.32";

	/**
	 * Extension OIDs in dotted form, passed to getExtensionValue; every lookup re-reads and
	 * re-parses the extension rather than caching it.
	 */
	private static final String ID_CE_SUBJECT_ALT_NAME = "2.5.29.17";

	private static final String ID_CE_POLICY_MAPPINGS = "2.5.29.33";

	private static final String ID_CE_NAME_CONSTRAINTS = "2.5.29.30";

	private static final String ID_CE_POLICY_CONSTRAINTS = "2.5.29.36";

	private static final String ID_CE_BASIC_CONSTRAINTS = "2.5.29.19";

	private static final String ID_CE_INHIBIT_ANYPOLICY = "2.5.29.54";

	/* Depth */

	public int depth;

	/**
	 * Names that the subject DN and alternative names must fall within; process throws when it is
	 * null and a name check runs, and prepare narrows it by intersection.
	 */
	public GeneralSubTrees permittedSubTrees;

	/**
	 * Names that must not match the subject or any alternative name; process throws when it is
	 * null and a name check runs.
	 */
	public GeneralSubTrees excludedSubTrees;

	/* values of 'require_explicit_policy' or 'inhibit_policy_mapping' */
	public int explicitPolicy;

	/**
	 * Countdown: while above zero, prepare applies policy mappings, and at zero it deletes the
	 * nodes for each mapped issuer policy; it drops by one per non-self-signed certificate and can
	 * be lowered by inhibitPolicyMapping.
	 */
	public int policyMapping;

	/**
	 * Countdown that lets anyPolicy expand in process while the previous entry's value is above
	 * zero; it drops per non-self-signed certificate and is capped by skipCerts.
	 */
	public int inhibitAnyPolicy;

	/**
	 * Remaining number of CA certificates allowed below this one; prepare spends one per
	 * non-self-signed CA and caps it at the certificate's pathLen.
	 */
	public int maxPathLength;

	/**
	 * This entry's level of the policy tree; null means the tree is empty, and both process and
	 * wrapUp turn an empty set into null before their final check.
	 */
	public HashSet validPolicySet;

	/**
	 * Name that the next certificate's issuer DN must match; prepare sets it to this certificate's
	 * subject.
	 */
	public Name workingIssuerName;

	/*
	 * working_public_key, working_public_key_parameters, working_public_key_algorithm
	 */
	public PublicKey workingPublicKey;

	/**
	 * Copied from the previous entry by setFromEntry and printed by toString; no other method here
	 * assigns it.
	 */
	public AlgorithmParameters workingPublicKeyParameters;

	/**
	 * Handled like workingPublicKeyParameters: copied forward by setFromEntry and shown in
	 * toString.
	 */
	public AlgorithmID workingPublicKeyAlgorithm;

	/**
	 * Always the library's own X509CertImpl form, because both the constructor and setCert
	 * re-parse the encoded certificate.
	 */
	public X509CertImpl cert;

	/**
	 * Supplies the chain, the current time, the revocation checker and the switches that decide
	 * which checks run.
	 */
	public CertPathContext context;

	/**
	 * Built from this.cert in the constructor; setCert does not refresh it.
	 */
	public IssuerAndSerialNumber issuerAndSerialNumber;

	/** Cert Entry : RootCA */
	public static final int ROOTCA_CERT = 0;

	/** Cert Entry : CA */
	public static final int RELAYCA_CERT = 1;

	/** Cert Entry : User Certificate */
	public static final int USER_CERT = 2;

	/** policy extension's exist */
	public boolean hasPolicyExtension;

	/*--------------------------------------------------------------
	 -                       Constructor
	 --------------------------------------------------------------*/

	public CertChainEntry(int depth, CertPathContext ctx, X509Certificate cert, int type) {
		// The type argument is not stored; only depth, context and the certificate are kept.
		this.depth = depth;
		this.context = ctx;

		// Re-encoding turns any X509Certificate into an X509CertImpl so its extension helpers can
		// be used; if parsing fails the exception is only logged and the field stays null, which
		// process later reports as "Cert is null".
		if (cert != null && cert instanceof X509Certificate) {
			try {
				this.cert = new X509CertImpl(cert.getEncoded());
			} catch (Exception ce) {

				Debug.handleException(ce);
			}
		} else if (cert != null && cert instanceof X509CertImpl) {
			this.cert = (X509CertImpl) cert;
		}

		// Filled from the re-parsed copy in this.cert, not from the argument.
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.issuerAndSerialNumber.set((X509Certificate) this.cert);
	}

	/**
	 * Parses the basic constraints extension anew on each call; it returns null both when the
	 * extension is absent and when it fails to decode, so callers cannot tell the two apart. cert
	 * must be non-null.
	 */
	public final BasicConstraints getBasicConstraints() {
		BasicConstraints basic_constraints = null;

		try {
			byte extensionValue[] = cert.getExtensionValue(ID_CE_BASIC_CONSTRAINTS);

			if (extensionValue != null) {
				basic_constraints = new BasicConstraints(extensionValue);
			}
		} catch (ASN1Exception ce) {
			ce.printStackTrace();
			basic_constraints = null;
		}

		return basic_constraints;
	}

	/**
	 * 
	 * anyPolicy's subject policy 를 expand 한다.
	 */
	public final void expandAnyPolicy(HashSet valid_policy_node_set, PolicyInfo policyInfo, boolean isCritical) {
		// For each previous-level node, adds one child per OID that the node expects, copying the
		// anyPolicy entry's qualifiers; e.g. a parent expecting {A, B} gets two children, A and B,
		// each expecting only itself.
		for (Iterator i = valid_policy_node_set.iterator(); i.hasNext();) {
			PolicyNode valid_policy_node = (PolicyNode) i.next();

			Iterator p = valid_policy_node.getExpectedPolicies().keySet().iterator();
			while (p.hasNext()) {
				ASN1OID subjectdomainPolicy = (ASN1OID) p.next();
				// The same node object from the previous set, not a copy, so addChild below links
				// the new node into the existing tree.
				PolicyNode clonedParentNode = valid_policy_node;
				PolicyNode policy = new PolicyNode();

				PolicyInfo subjectPolicyInfo = new PolicyInfo(subjectdomainPolicy);
				Enumeration qualifier_enum = policyInfo.elementsQualifiers();

				while (qualifier_enum.hasMoreElements()) {
					subjectPolicyInfo.addQualifier((PolicyQualifier) qualifier_enum.nextElement());
				}
				policy.setValidPolicy(subjectPolicyInfo);
				policy.setCritical(isCritical);
				policy.addExpectedPolicy(subjectdomainPolicy);

				policy.setParent(clonedParentNode);
				clonedParentNode.addChild(policy);

				// The children go into this entry's validPolicySet, which must already be
				// non-null; process creates it before calling.
				validPolicySet.add(policy);
			}
		}
		return;
	}

	/**
	 * Adds a child for this policy under every previous-level node that expects its OID; when no
	 * node expects it, nothing is added and the policy is dropped for this certificate.
	 */
	public final void addPolicyNodes(HashSet valid_policy_node_set, PolicyInfo policyInfo, boolean isCritical) {

		for (Iterator i = valid_policy_node_set.iterator(); i.hasNext();) {
			PolicyNode valid_policy_node = (PolicyNode) i.next();
			if (valid_policy_node.hasExpectedPolicy(policyInfo.getPolicyID())) {
				PolicyNode policy = new PolicyNode();

				// A new PolicyInfo with copied qualifiers keeps the node independent of the parsed
				// extension object.
				PolicyInfo info = new PolicyInfo(policyInfo.getPolicyID());
				Enumeration qualifier_enum = policyInfo.elementsQualifiers();
				while (qualifier_enum.hasMoreElements()) {
					info.addQualifier((PolicyQualifier) qualifier_enum.nextElement());
				}

				policy.setValidPolicy(info);
				policy.setCritical(isCritical);

				// A new node expects its own policy, so a later certificate asserting the same OID
				// attaches beneath it.
				policy.addExpectedPolicy(policyInfo.getPolicyID());

				policy.setParent(valid_policy_node);
				valid_policy_node.addChild(policy);

				validPolicySet.add(policy);
			}
		}
	}

	/**
	 * Multi-line debug dump; a null field prints only its label.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		/* 1. Permitted subtrees */
		buf.append("PermittedSubtrees : \n");
		if (permittedSubTrees != null) {
			permittedSubTrees.toString(buf, 1);
		}

		/* 2. Excluded subtrees */
		buf.append("ExcludedSubtrees : \n");
		if (excludedSubTrees != null) {
			excludedSubTrees.toString(buf, 1);
		}

		/* 3. Explicit policy */
		buf.append("Explicit Policy : ");
		buf.append(explicitPolicy);
		buf.append("\n");

		/* 4. Policy mapping */
		buf.append("Policy Mapping : ");
		buf.append(policyMapping);
		buf.append("\n");

		/* 5. Inhibit Any Policy */
		buf.append("Inhibit Any-Policy : ");
		buf.append(inhibitAnyPolicy);
		buf.append("\n");

		/* 6. Max path length */
		buf.append("Max Path Length : ");
		buf.append(maxPathLength);
		buf.append("\n");

		/* 7. Valid Policy Set */
		buf.append("Valid Policy Nodes : \n");
		if (validPolicySet != null) {
			Iterator i = validPolicySet.iterator();
			while (i.hasNext()) {
				buf.append(((PolicyNode) i.next()).toString(1));
				buf.append("\n");
			}
		}

		/* 8. working issuer name */
		buf.append("Working Issuer Name : ");
		if (workingIssuerName != null) {
			buf.append(workingIssuerName.toString(true));
		}
		buf.append("\n");

		/* 9. working public key */
		buf.append("Working PublicKey : \n");
		if (workingPublicKey != null) {
			buf.append(Hex.prettyDump(workingPublicKey.getEncoded()));
		}
		buf.append("\n");

		/* 10. working publick key algorithm */
		buf.append("Working PublicKey Algorithm : \n");
		if (workingPublicKeyAlgorithm != null) {
			buf.append(workingPublicKeyAlgorithm.toString());
		}
		buf.append("\n");

		/* 11. working public key parameters */
		buf.append("Working PublicKey Parameters : \n");
		if (workingPublicKeyParameters != null) {
			buf.append(workingPublicKeyParameters.toString());
		}
		buf.append("\n");

		/* 12. current certificate */
		buf.append("Current Certificate : \n");
		if (cert != null) {
			buf.append(cert.toString());
		}

		String s = buf.toString();

		return s;
	}

	// end-of 'toString()'

	/*--------------------------------------------------------------
	 -                     Public Methods
	 --------------------------------------------------------------*/
	/*
	 * Set values using those from the given entry.
	 */
	public void setFromEntry(CertChainEntry e) {
		// Copies references, not values: the subtree objects and the working key are shared with
		// the previous entry. validPolicySet, depth, cert and hasPolicyExtension are not copied,
		// and process reads the previous policy set directly from prev_entry.
		this.setPermittedSubTrees(e.getPermittedSubTrees());
		this.setExcludedSubTrees(e.getExcludedSubTrees());
		this.setExplicitPolicy(e.getExplicitPolicy());
		this.setPolicyMapping(e.getPolicyMapping());
		this.setInhibitAnyPolicy(e.getInhibitAnyPolicy());
		this.setMaxPathLength(e.getMaxPathLength());
		this.setWorkingIssuerName(e.getWorkingIssuerName());
		this.setWorkingPublicKey(e.getWorkingPublicKey());
		this.setWorkingPublicKeyAlgorithm(e.getWorkingPublicKeyAlgorithm());
		this.setWorkingPublicKeyParameters(e.getWorkingPublicKeyParameters());
	}

	// end-of 'setFromEntry()'

	public static boolean certVerifyFlag = false;

	/**
	 * Record for the whole process of roots whose self-signature has already passed, shared by
	 * every instance and thread through the synchronized wrapper. Membership depends on
	 * X509CertImpl equality, and this class only ever adds to it. Together with certVerifyFlag, a
	 * root is verified again only when it is not yet in the set.
	 */
	private static final Set verifiedRootCerts = Collections.synchronizedSet(new HashSet());

	/**
	 * Verifies with a provider chosen by name; each checked exception is printed and becomes
	 * false, so the caller only learns pass or fail.
	 */
	public boolean verify(byte[] tbs, byte[] signature, String algorithm, PublicKey pk, String provider) {
		boolean result = false;

		try {
			// Both the algorithm name and the provider name must be known to the JCA; otherwise
			// the result is false through the catch blocks.
			Signature sig = Signature.getInstance(algorithm, provider);

			sig.initVerify(pk);
			sig.update(tbs);

			result = sig.verify(signature);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return result;
	}

	/*--------------------------------------------------------------
	 -                     Public Methods
	 --------------------------------------------------------------*/

	/*
	 * Process certificate.
	 */
	public void process(CertChainEntry prev_entry) throws PathValidateException {
		// Starts from the previous entry's working state; every check below reads these copied
		// values, and the policy step also reads the previous entry's set.
		setFromEntry(prev_entry);

		if (cert != null) {

			/*
			 * [Step 3] basic cert processing
			 */
			boolean isProper = false;
			// Bits in X509Certificate order (bit 0 is digitalSignature); null when the certificate
			// has no key usage extension.
			boolean[] keyUsage = cert.getKeyUsage();
			BasicConstraints basicConstraints = getBasicConstraints();

			// The ternary binds as (keyUsage == null && bc != null) ? bc.isCA() : false. This
			// gives three cases: a CA without key usage passes; a CA with key usage needs both
			// bits 5 and 6; any other certificate needs one of bits 0 to 2. So a non-CA without a
			// key usage extension fails with KeyUsageViolateException.
			if (cert.getKeyUsage() == null && basicConstraints != null ? basicConstraints.isCA() : false) {
				// CA certificate without a key usage extension
				isProper = true;
			} else {
				basicConstraints = getBasicConstraints();
				if (cert.getKeyUsage() != null && basicConstraints != null ? basicConstraints.isCA() : false) {
					// keyCertSign, cRLSign
					if (keyUsage != null && keyUsage[5] && keyUsage[6])
						isProper = true;
					else
						isProper = false;
				} else {
					// digitalSignature, nonRepudiation, keyEncipherment
					if (keyUsage != null && (keyUsage[0] || keyUsage[1] || keyUsage[2])) {
						isProper = true;
					} else {
						isProper = false;
					}
				}
			}

			if (isProper) {

				/*
				 * [Step 4] Check basic constraints extension.
				 */

				boolean isCorrect = false;
				// Two separate parses of the same extension; one gives the CA test and the other
				// the path length.
				BasicConstraints pathConstraints = getBasicConstraints();
				BasicConstraints caConstraints = getBasicConstraints();

				// Mirrors the three key-usage cases. A CA without key usage must report
				// getPathLen() equal to Integer.MAX_VALUE, a CA with key usage needs a pathLen of
				// zero or more, and any other certificate passes only with no basic constraints or
				// with a non-CA value whose pathLen is -1.
				if (cert.getKeyUsage() == null && caConstraints != null ? caConstraints.isCA() : false) {
					if (pathConstraints != null
							&& (pathConstraints.isCA() && Integer.MAX_VALUE == pathConstraints.getPathLen()))
						isCorrect = true;
					else
						isCorrect = false;
				} else {
					caConstraints = getBasicConstraints();
					if (cert.getKeyUsage() != null && caConstraints != null ? caConstraints.isCA() : false) {
						if (pathConstraints != null
								&& (pathConstraints.isCA() && pathConstraints.getPathLen() >= 0))
							isCorrect = true;
						else
							isCorrect = false;
					} else {
						if (pathConstraints == null
								|| (!pathConstraints.isCA() && pathConstraints.getPathLen() == -1))
							isCorrect = true;
						else
							isCorrect = false;
					}
				}

				if (isCorrect) {

					/*
					 * step 4.2
					 */
					// [1] check the self-signed root (depth 1) === self verify
					// [2] else verify => prev public.
					try {
						/* HSM selection */
						INISAFECore.CoreLogger(4, "현재 검증 하는 인증서 dn: "
								+ cert.getSubjectDN().toString());
							
						// A context value of "1" routes signature checks through verify() with a
						// named provider; any other value uses cert.verify, which throws on
						// failure instead of returning false.
						boolean isUseHSM = context.getHSMSelecte().equals("1");

						if (isUseHSM) {
							INISAFECore.CoreLogger(4, "인증서 검증 시 HSM(nCipher)을 사용합니다.");
							// Only a self-signed certificate at depth 1 is checked with its own
							// key. Every other certificate is checked with workingPublicKey, which
							// the previous entry's prepare set to that entry's certificate key.
							if (depth == 1 && cert.isSelfSigned() && context.isVerifyCertSign())
							{
								// each root certificate is verified only once
								if(!certVerifyFlag || !verifiedRootCerts.contains(cert))
								{
									INISAFECore.CoreLogger(4, "최상위 인증서 서명 검증을 수행합니다.");
									if (!verify(cert.getTBSCertificate(), cert.getSignature(), cert.getSigAlgName(),
										cert.getPublicKey(), "nCipherKM")) {
										INISAFECore.CoreLogger(1, "최상위 인증서 서명 검증 중 오류가 발생했습니다.");
										// Thrown directly inside the try rather than wrapped by
										// the catch blocks below.
										throw new PathValidateException("an error occurred during the root certificate signature validation .");
									}
									// Recorded only after a successful check, so a failing root is
									// checked again on the next run.
									verifiedRootCerts.add(cert);
									certVerifyFlag = true;
								}
							} else if (context.isVerifyCertSign()) {
								// A false result from the provider becomes a PathValidateException
								// that names the subject DN.
								if(!verify(cert.getTBSCertificate(), cert.getSignature(), cert.getSigAlgName(),
										workingPublicKey, "nCipherKM"))
								{
									INISAFECore.CoreLogger(1, "인증서 서명 검증 중 오류가 발생했습니다. Certificate SubjectDN=["+cert.getSubjectDN().toString()+"]");	
									throw new PathValidateException("an error occurred during the certificate signature validation. Certificate SubjectDN=["+cert.getSubjectDN().toString()+"]");
								}
							}

						} else { // default
							if (depth == 1 && cert.isSelfSigned() && context.isVerifyCertSign())
							{
								// each root certificate is verified only once
								if(!certVerifyFlag || !verifiedRootCerts.contains(cert))
								{
									INISAFECore.CoreLogger(4, "최상위 인증서 서명 검증을 수행합니다.");
									// Throws on a bad signature; the catch blocks below wrap that
									// into CertSigVerifyFailException.
									cert.verify(cert.getPublicKey());
									verifiedRootCerts.add(cert);
									certVerifyFlag = true;
								}
							}
							else if (context.isVerifyCertSign())
							{
								// Checked only when the context enables signature verification;
								// otherwise the chain link is not proven here.
								cert.verify(workingPublicKey);
							}
						}
					} catch (InvalidKeyException ike) {
						Debug.handleException(ike);
						throw new CertSigVerifyFailException(ike);
					} catch (CertificateException ce) {
						Debug.handleException(ce);
						throw new CertSigVerifyFailException(ce);
					} catch (NoSuchAlgorithmException ase) {
						Debug.handleException(ase);
						throw new CertSigVerifyFailException(ase);
					} catch (NoSuchProviderException pe) {
						Debug.handleException(pe);
						throw new CertSigVerifyFailException(pe);
					} catch (SignatureException se) {
						Debug.handleException(se);
						throw new CertSigVerifyFailException(se);
					}

					/*
					 * step 5 valid time?
					 */

					Date currentTime;

					/*
					 * NTP time correction
					 */
					if (INISAFECore.NTPEnable()) {
						// System clock plus the stored offset; e.g. a clock 3000 ms behind with an
						// offset of +3000 gives the corrected time. Without this, the context
						// provides the time.
						long NTPTimeDiff = INISAFECore.getNTPnSysTimeDiff();
						currentTime = new Date(System.currentTimeMillis() + NTPTimeDiff);

					} else {
						currentTime = context.getCurrentTime();
					}

					Date notBefore_date = cert.getNotBefore();
					Date notAfter_date = cert.getNotAfter();

					// Both bounds are inclusive: a time equal to notBefore or to notAfter passes,
					// since only strictly before or after fails.
					if (!currentTime.before(notBefore_date)) {
						if (!currentTime.after(notAfter_date)) {
							/*
							 * step 6 revoked? certificate status check
							 */
							if (context.isCheckCertStatus()) {

								// The checker object comes from the context and is pointed at this
								// certificate before being queried.
								CertStatusManager statusChecker = context.getCertStatusChecker();

								statusChecker.setCertificate(cert);

								try {
									// isUsable false means the status could not be determined; the
									// revocation test runs only after that.
									if (!statusChecker.isUsable())
										throw new UndeterminedCertStatusException(statusChecker.getErrorMessage());
									if (!statusChecker.isValid())
										throw new CertRevokedException("Certificate is revoked.");
								} catch (UndeterminedCertStatusException e) {
									Debug.handleException(e);
									if (!context.isIgnoreUndeterminedCertStatus()) {
										throw e;
									}
								} catch (Exception e) {
									Debug.handleException(e);
									if (e instanceof CertRevokedException) {
										throw (PathValidateException) e;
									} else {
										if (!context.isIgnoreUndeterminedCertStatus()) {
											throw new UndeterminedCertStatusException(e);
										}
									}
								}

							} // end of certificate status handling

							/*
							 * step 8 issuer name same with working issuer name?
							 */
							boolean result = workingIssuerName.toString().equals(cert.getIssuerDN().toString());

							// The issuer match compares the string forms of the two names exactly,
							// and a mismatch fails only when signature verification is enabled.
							// workingIssuerName must be non-null, as the previous entry leaves it.
							if (context.isVerifyCertSign()) {
								if (!result) {
									// Mismatch details go to standard output as well as into the
									// exception.
									System.out.println("workingIssuerName : " + workingIssuerName);
									System.out.println("cert.getIssuerDN(): " + cert.getIssuerDN());
									throw new IssuerNotMatchedException("Issuer not matched.");
								}
							}

							/*
							 * step 9 name constraints.
							 */
							if (!cert.isSelfSigned() || depth == context.getCertChain().length) {
								// Name constraints skip self-signed certificates except the one at
								// the last depth. permit_known tracks the subject DN and
								// subject_alt_name_valid the alternative names.
								boolean permit_known = false;
								boolean subject_alt_name_valid = false;

								// The subject is rebuilt as a library Name from the DN string so
								// it can be compared with the subtrees.
								Name subject = new Name(cert.getSubjectDN().getName());

								byte[] extensionValue = cert.getExtensionValue(ID_CE_SUBJECT_ALT_NAME);
								SubjectAltName subject_alt_name = null;

								if (extensionValue != null) {
									try {
										subject_alt_name = new SubjectAltName(extensionValue);
									} catch (ASN1Exception e) {
										Debug.handleException(e);
										subject_alt_name = null;
									}
								}

								// An empty subject DN is permitted outright. Otherwise, with an
								// empty permitted list, permit_known stays false and the
								// certificate fails.
								if (permittedSubTrees == null) {
									throw new PathValidateException("permittedSubTrees is null");
								} else {
									if (subject.isNullDN()) {
										permit_known = true;
									} else {
										// constrains returns -1 when the names are not comparable,
										// and that entry is skipped. A result of 0 or 1 is a
										// match. Any other result against a subtree of another
										// type sets false and stops, so order matters: a match
										// followed by such an entry still fails.
										for (int i = 0; i < permittedSubTrees.size(); i++) {
											GeneralName constraint = permittedSubTrees.getName(i);

											int state = subject.constrains(constraint.getGeneralNameInterface());

											// -1: not comparable, 0 or 1: name lies within the constraint
											if (state != -1) {
												if (state == 0 || state == 1) {
													permit_known = true;
												} else if (constraint.getType() != subject.getType()) {
													permit_known = false;
													break;
												}
											}
										}
									}
								}

								if (subject_alt_name != null) { // has_subect_alt_name
									Enumeration names_enum = subject_alt_name.elements();

									while (names_enum.hasMoreElements()) {
										GeneralName subAltName = (GeneralName) names_enum.nextElement();
										// Alternative names that are null or have type code 8, 3,
										// 5 or 0 are accepted without a permitted-subtree check;
										// every other name must match a permitted subtree by the
										// same rules as the subject.
										if (subAltName.isNullName()
												|| ((subAltName.getType() == 8)
														|| (subAltName.getType() == 3)
														|| (subAltName.getType() == 5) || (subAltName
														.getType() == 0))) {
											subject_alt_name_valid = true;
											continue;
										} else {
											subject_alt_name_valid = false;
											for (int j = 0; j < permittedSubTrees.size(); j++) {
												GeneralName constraint = permittedSubTrees.getName(j);

												int state = subAltName.getGeneralNameInterface().constrains(
														constraint.getGeneralNameInterface());

												if (state != -1) {
													if (state == 0 || state == 1) {
														subject_alt_name_valid = true;
													} else if (constraint.getType() != subAltName.getType()) {
														subject_alt_name_valid = false;
														break;
													}
												}
											}
										}

										// The first alternative name that fails ends the scan, so
										// subject_alt_name_valid stays false.
										if (!subject_alt_name_valid) {
											break;
										}
									}
								} else { // !has_subject_alt_name
									// A certificate without subject alternative names passes this
									// part.
									subject_alt_name_valid = true;
								}

								// Permitted checks come first; the excluded list is consulted only
								// when both the subject and the alternative names passed.
								if (!permit_known) {
									throw new NameConstraintsViolationException(
											"Subject Name violates name constraints. (Not exist in permitted names.)");
								} else if (!subject_alt_name_valid) { // !subject_alt_name_valid
									throw new NameConstraintsViolationException(
											"Subject Alternative Name violates name constraints. (Not exist in permitted names.)");
								} else {
									// Any subject or alternative-name result of 0 or 1 against any
									// excluded subtree fails. Here alternative names of every type
									// are checked, including those skipped in the permitted check.
									if (excludedSubTrees == null) {
										throw new PathValidateException("excludedSubTrees is null");
									} else {
										for (int i = 0; i < excludedSubTrees.size(); i++) {
											GeneralName constraint = excludedSubTrees.getName(i);

											int state = subject.constrains(constraint.getGeneralNameInterface());

											if (state == 0 || state == 1) {
												throw new NameConstraintsViolationException(
														"Subject Name violates name constraints. (Exist in excluded names.)");
											}

											if (subject_alt_name != null) { // has_subect_alt_name
												Enumeration names_enum = subject_alt_name.elements();

												while (names_enum.hasMoreElements()) {
													GeneralName subAltName = (GeneralName) names_enum.nextElement();
													int state2 = subAltName.getGeneralNameInterface().constrains(constraint
															.getGeneralNameInterface());

													if ((state2 != -1
															&& (state2 == 0 || state2 == 1))) {
														throw new NameConstraintsViolationException(
																"Subject Alternative Name violates name constraints. (Exist in excluded names.)");
													}
												}

											}
										}
									}
								}
							}

							/*
							 * Step 10, 11 Update valid policy tree
							 */
							HashSet prev_valid_policy_set = null;

							// A fresh set for this level. The new nodes are children of nodes in
							// the previous entry's set, so the tree stays linked across entries
							// while each entry holds only its own level.
							validPolicySet = new HashSet();

							// The previous set is the live object returned by the getter; new
							// children are attached to its nodes.
							prev_valid_policy_set = prev_entry.getValidPolicySet();

							// A null previous set means the tree is already empty, and it stays
							// null for this certificate.
							if (prev_valid_policy_set != null) {
								CertificatePolicies policies = null;

								try {
									byte[] extensionValue = cert.getExtensionValue(ID_CE_CERTIFICATE_POLICIES);

									if (extensionValue != null) {
										policies = new CertificatePolicies(extensionValue);
										// Drives the explicit-policy check at the end. On a decode
										// error it keeps its current value, which starts as false.
										hasPolicyExtension = true;
									} else
										hasPolicyExtension = false;
								} catch (ASN1Exception ce) {
									Debug.handleException(ce);
									policies = null;
								}

								if (policies != null) {
									Enumeration policy_enum2 = policies.elements();

									while (policy_enum2.hasMoreElements()) {
										PolicyInfo policy2 = (PolicyInfo) policy_enum2.nextElement();

										/*
										 * step 10.1 from policy tree
										 */
										if (!policy2.isAnyPolicy()) {
											// A specific policy attaches under previous nodes that
											// expect it; each node takes the criticality of the
											// whole extension.
											addPolicyNodes(prev_valid_policy_set, policy2, policies.isCritical());
										}
										/*
										 * 2) not from any-Policy node. ==> add anyPolicy node
										 */
										else {
											// AnyPolicy 확장이 있는 경우 expand 한다. <== Inhibit_Any_Policy >
											// 0 이거나, self-signed 인증서의 depth 가 인증서 체인 길이보다 작은 경우.
											if (prev_entry.getInhibitAnyPolicy() > 0
													|| (depth < context.getCertChain().length ? cert
															.isSelfSigned() : false)) {
												// anyPolicy expands only while the previous entry's
												// inhibitAnyPolicy is above zero, or for a
												// self-signed certificate above the last depth
												// (depth < chain length ? selfSigned : false).
												expandAnyPolicy(prev_valid_policy_set, policy2,
														policies.isCritical());
											}
										}
									}// end-of 'while()'
								} else {
									// A certificate without a readable policies extension empties
									// the tree for itself and every later entry.
									validPolicySet = null;
								}
							} else {
								validPolicySet = null;
							}
						} else {
							// Certificate we are checking is expired.
							INISAFECore.CoreLogger(4, "========================================");
							INISAFECore.CoreLogger(4, "cert: " + cert);
							INISAFECore.CoreLogger(4, "currentTime: " + currentTime);
							INISAFECore.CoreLogger(4, "notAfter: " + notAfter_date);
							INISAFECore.CoreLogger(4, "========================================");
							// Expired: the time is after notAfter. The details are logged before
							// the exception is thrown.
							throw new CertTimeVerifyFailException("Certificate is expired.");
						}
					} else {
						// Not yet valid: the time is before notBefore.
						throw new CertTimeVerifyFailException("Certificate is not valid yet.");
					}
				} else {
					// The message carries the whole certificate dump.
					throw new BasicConstraintsViolateException(cert.toString());
				}
			} else {
				// The key usage array is concatenated into the message.
				throw new KeyUsageViolateException("[" + cert.getSubjectDN() + "][" + cert.getKeyUsage() + "]");
			}
		} else {
			throw new PathValidateException("Cert is null");
		}
		// An empty set is stored as null, so later null checks mean no valid policies.
		if (validPolicySet != null && validPolicySet.size() <= 0) {
			validPolicySet = null;
		}

		// Only a certificate with a policies extension can fail here: the counter is at or below
		// zero and the tree is empty. E.g. explicitPolicy 0 with no matching policy throws, while
		// a certificate without the extension passes even with an empty tree.
		if (hasPolicyExtension && this.explicitPolicy <= 0 && validPolicySet == null) {
			throw new ExplicitPolicyRequiredException("explicit_policy is required, but valid policy set is null.");
		}

	}

	// end-of 'process()'

	/*
	 * pre-process 를 수행한다.
	 */
	public void prepare() //
			throws PathValidateException {
		/*
		 * Proccessing in the following order.
		 * 
		 * 1. Policy Mapping 2.. Issuer and Subject names 3. Name Constraint 4.
		 * Explicit Policy, Policy Mapping, Inhibit Any-Policy, Max path length update 5. etc
		 */

		byte[] extensionValue = cert.getExtensionValue(ID_CE_POLICY_MAPPINGS);
		// Mappings are read first so they act on the level that process just built.
		PolicyMappings policy_mappings = null;

		if (extensionValue != null) {
			try {
				policy_mappings = new PolicyMappings(extensionValue);
			} catch (ASN1Exception e) {
				e.printStackTrace();
				policy_mappings = null;
			}
		}

		// Mappings change the tree only when process left a non-null set.
		if (policy_mappings != null) {
			if (validPolicySet != null) { // not nullset
				Enumeration mapping_enum = policy_mappings.elements();

				while (mapping_enum.hasMoreElements()) {
					PolicyMappings.PolicyMapping mapping = (PolicyMappings.PolicyMapping) mapping_enum.nextElement();
					ASN1OID issuer = mapping.getIssuerPolicy();
					ASN1OID subject = mapping.getSubjectPolicy();

					// A mapping to or from anyPolicy always fails, whatever the counter.
					if (issuer.equals(PolicyInfo.anyPolicy) || subject.equals(PolicyInfo.anyPolicy)) {
						throw new InvalidPolicyMappingException("Any-policy is not allowed in policy mappings.");
					}

					// New nodes are collected apart and added after the loop, because adding to
					// validPolicySet while iterating would break the iterator.
					HashSet added_nodes = new HashSet();
					for (Iterator i = validPolicySet.iterator(); i.hasNext();) {
						PolicyNode policy_node = (PolicyNode) i.next();

						// With policyMapping above zero, a node whose policy is the issuer policy
						// swaps that expectation for the subject policy; e.g. node A expecting {A}
						// under mapping A→B ends up expecting {B}.
						if (policyMapping > 0) {
							/*
							 * Replace issuer_policy with subject_policy in the expected policies
							 * of the node whose policy is issuer_policy
							 */
							if (policy_node.isPolicy(issuer)) {
								/* Case [1] */
								if (policy_node.getExpectedPolicies().containsKey(issuer)) {
									policy_node.getExpectedPolicies().remove(issuer);
								}

								policy_node.addExpectedPolicy(subject);
							} else {
								/*
								 * Case when policy_node is anyPolicy node
								 */
								if (policy_node.isPolicy(PolicyInfo.anyPolicy)) {

									// An anyPolicy node drops the issuer OID from its
									// expectations, gains a new child for the issuer policy with
									// its own qualifiers and criticality, and then expects the
									// subject policy.
									if (policy_node.getExpectedPolicies().containsKey(issuer)) {
										policy_node.getExpectedPolicies().remove(issuer);
									}

									/*
									 * 1. Make new node : use anyPolicy info. 2. add to anyPolicy node. 3.
									 * add expected_policies to anyPolicy node.
									 */

									// 1.
									PolicyNode new_policy_node = new PolicyNode();

									PolicyInfo info = new PolicyInfo(issuer);
									Enumeration qualifier_enum = policy_node.getValidPolicy().elementsQualifiers();

									while (qualifier_enum.hasMoreElements()) {
										info.addQualifier((PolicyQualifier) qualifier_enum.nextElement());
									}

									new_policy_node.setCritical(policy_node.isCritical());
									new_policy_node.setValidPolicy(info);

									// 3.
									policy_node.addExpectedPolicy(subject);

									// 2.
									new_policy_node.setParent(policy_node);
									policy_node.addChild(new_policy_node);

									// 4.
									added_nodes.add(new_policy_node);
								}
							}// end-of 'policy_node.isPolicy( anyPolicy )'
						}

						/*
						 * Policy mapping is inhibited: delete all node(s) whose policy is the
						 * mapping's issuer_policy
						 */
						else {
							// With policyMapping at zero, nodes for the issuer policy are removed
							// from this level through the iterator; their parent links are left as
							// they are.
							if (policy_node.isPolicy(issuer)) {
								i.remove();
							}

						}
					}// end-of 'for( i.hasNext( )...'
					// Added once per mapping, so a later mapping in the same extension also sees
					// these nodes.
					validPolicySet.addAll(added_nodes);
				}// end-of 'while( mapping_enum.hasMoreElements()...'
			}
		}// end-of 'if( policy_mappings != null )'

		/*
		 * Issuer & Subject name processing
		 */
		workingIssuerName = new Name(cert.getSubjectDN().getName());

		// The next entry gets this certificate's subject as issuer name and its key as working
		// key. For an X.509-encoded key of the same algorithm as the current working key, missing
		// algorithm parameters are taken from the working key; e.g. a key whose parameters are
		// omitted gets those of its issuer's key.
		if (cert.getPublicKey().getFormat().equals("X.509")) {
			try {
				PublicKeyInfo info = new PublicKeyInfo(cert.getPublicKey().getEncoded());

				if (workingPublicKey.getAlgorithm().equals(info.getAlgorithm())) {
					if (info.getAlgParameter() == null) {
						PublicKeyInfo working_publickey_info = new PublicKeyInfo(workingPublicKey.getEncoded());

						info.setAlgParameter(working_publickey_info.getAlgParameter());
					}
				}

				workingPublicKey = info.getPublicKey();
			} catch (Exception e) {
				// Any failure here becomes PublicKeyInfoFailException, including a null working
				// key inherited from the previous entry.
				throw new PublicKeyInfoFailException("PublicKey(X.509 format) key fails. : " + e.getMessage());
			}
		} else {
			workingPublicKey = cert.getPublicKey();
		}

		/*
		 * Name Constraint NameConstraints
		 */
		extensionValue = cert.getExtensionValue(ID_CE_NAME_CONSTRAINTS);
		NameConstraints name_constraints = null;

		if (extensionValue != null) {
			try {
				name_constraints = new NameConstraints(extensionValue);
			} catch (ASN1Exception ce) {
				Debug.handleException(ce);
				name_constraints = null;
			}
		}
		// Permitted subtrees are intersected only when the extension lists some, and excluded ones
		// are merged by union. Both need the inherited subtree objects to be non-null.
		if (name_constraints != null) {
			GeneralSubTrees permitted = name_constraints.getPermittedSubTrees();
			GeneralSubTrees excluded = name_constraints.getExcludedSubTrees();

			if (permitted.size() > 0) {
				permittedSubTrees = permittedSubTrees.intersect(permitted);
			}

			if (excluded.size() > 0) {
				excludedSubTrees.union(excluded);
			}
		}

		// Counters drop once per certificate that is not self-signed, and zero stays zero; e.g.
		// explicitPolicy 2 becomes 1 here.
		if (!cert.isSelfSigned()) {
			if (explicitPolicy > 0) {
				explicitPolicy--;
			}

			if (this.policyMapping > 0) {
				this.policyMapping--;
			}

			if (inhibitAnyPolicy > 0) {
				inhibitAnyPolicy--;
			}
		}

		extensionValue = cert.getExtensionValue(ID_CE_POLICY_CONSTRAINTS);
		PolicyConstraints policy_constraints = null;
		int require = 0, inhibit = 0;

		if (extensionValue != null) {
			try {
				policy_constraints = new PolicyConstraints(extensionValue);
			} catch (ASN1Exception ce) {
				Debug.handleException(ce);
				policy_constraints = null;
			}
		}

		// Policy constraints can only lower the counters: requireExplicitPolicy 0 with
		// explicitPolicy 3 sets it to 0, while a negative value leaves it unchanged.
		if (policy_constraints != null) {
			// explicit policy
			require = policy_constraints.getRequireExplicitPolicy();
			if (require >= 0) {
				if (require < explicitPolicy) {
					explicitPolicy = require;
				}
			}

			// policy mapping
			inhibit = policy_constraints.getInhibitPolicyMapping();

			// The same rule applies to inhibitPolicyMapping: it takes the smaller of the two when
			// it is zero or more.
			if (inhibit >= 0) {
				if (inhibit < this.policyMapping) {
					this.policyMapping = inhibit;
				}
			}
		}

		extensionValue = cert.getExtensionValue(ID_CE_INHIBIT_ANYPOLICY);
		InhibitAnyPolicy inhibit_anypolicy = null;

		if (extensionValue != null) {
			try {
				inhibit_anypolicy = new InhibitAnyPolicy(extensionValue);
			} catch (ASN1Exception ce) {
				Debug.handleException(ce);
				inhibit_anypolicy = null;
			}
		}

		if (inhibit_anypolicy != null) {
			int skipCerts = inhibit_anypolicy.getSkipCerts();

			// skipCerts lowers inhibitAnyPolicy in the same way; e.g. skipCerts 0 stops anyPolicy
			// expansion for the next certificate.
			if (skipCerts >= 0) {
				if (skipCerts < inhibitAnyPolicy) {
					inhibitAnyPolicy = skipCerts;
				}
			}
		}
		/*
		 * Maximum path length
		 */
		extensionValue = cert.getExtensionValue(ID_CE_BASIC_CONSTRAINTS);
		BasicConstraints basic_constraints = null;
		if (extensionValue != null) {
			try {
				basic_constraints = new BasicConstraints(extensionValue);
			} catch (ASN1Exception ce) {
				Debug.handleException(ce);
				basic_constraints = null;
			}
		}

		// prepare only accepts CA certificates: missing basic constraints, or cA false, throws
		// NotCACertificateException.
		if (basic_constraints != null) {
			if (!basic_constraints.isCA())
				throw new NotCACertificateException("Certificate is not a CA certificate : Not a CA certificate.");

			// A non-self-signed CA must have remaining path length above zero and spends one; e.g.
			// 1 becomes 0, and the next CA's prepare then throws.
			BasicConstraints current = getBasicConstraints();
			if (current != null && current.isCA()) {
				current = getBasicConstraints();
				if (!cert.isSelfSigned()) {
					if (maxPathLength <= 0)
						throw new MaxPathLengthLimitException("Max path length is exceeded.");

					maxPathLength--;
				}
			}

			// Then capped by this certificate's pathLen; e.g. maxPathLength 4 with pathLen 2 gives
			// 2, while a larger pathLen leaves it as it is.
			if (basic_constraints != null) {
				if (basic_constraints.getPathLen() < maxPathLength) {
					maxPathLength = basic_constraints.getPathLen();
				}
			}

			// A missing or undecodable key usage extension passes; a present one must satisfy the
			// keyCertSign check.
			KeyUsage ku = null;
			extensionValue = cert.getExtensionValue(ID_CE_KEY_USAGE);
			if (extensionValue != null) {
				try {
					ku = new KeyUsage(extensionValue);
				} catch (ASN1Exception ce) {
					Debug.handleException(ce);
					ku = null;
				}
			}

			// keyCertSign
			if (ku != null && !ku.isProperUsage(1024)) {
				throw new KeyUsageViolateException(
						"Key usage is not correct : Key usage does not include keyCertSign bit.");
			}
		} else {
			throw new NotCACertificateException(
					"Certificate is not a CA certificate : Basic Constraints extension not exist.");
		}
	}

	/**
	 * Only cert.isSelfSigned decides whether the counter drops, and only a requireExplicitPolicy
	 * of exactly 0 forces it to 0. Unlike prepare, it has no CA check, no name-constraint step and
	 * no path-length step.
	 */
	public void wrapUp() //
			throws PathValidateException {
		// 1. explicit policy
		if (!cert.isSelfSigned()) {
			if (explicitPolicy > 0) {
				explicitPolicy--;
			}
		}

		byte[] extensionValue = cert.getExtensionValue(ID_CE_POLICY_CONSTRAINTS);
		PolicyConstraints policyConstraints = null;

		if (extensionValue != null) {
			try {
				policyConstraints = new PolicyConstraints(extensionValue);
			} catch (ASN1Exception ce) {
				Debug.handleException(ce);
				policyConstraints = null;
			}
		}

		if (policyConstraints != null) {
			int require = policyConstraints.getRequireExplicitPolicy();

			if (require == 0) {
				explicitPolicy = require;
			}
		}

		// 2. Subject Publickey Info Complete
		if (cert.getPublicKey().getFormat().equals("X.509")) {
			try {
				PublicKeyInfo info = new PublicKeyInfo(cert.getPublicKey().getEncoded());

				if (workingPublicKey.getAlgorithm().equals(info.getAlgorithm())) {
					if (info.getAlgParameter() == null) {
						PublicKeyInfo working_publickey_info = new PublicKeyInfo(workingPublicKey.getEncoded());

						info.setAlgParameter(working_publickey_info.getAlgParameter());
					}
				}

				workingPublicKey = info.getPublicKey();
			} catch (Exception e) {
				throw new PublicKeyInfoFailException("PublicKey(X.509 format) key fails. : " + e.getMessage());
			}
		} else {
			workingPublicKey = cert.getPublicKey();
		}

		/*
		 * Apply user-initial-policy-set to the valid policy nodes
		 */
		HashMap user_initial_policy_set = context.getUserInitialPolicySet();

		// Pruning runs only with a non-null tree and a non-null user set; otherwise the tree is
		// kept as it is.
		if (validPolicySet != null) {
			if (user_initial_policy_set != null) {

				// If the user set contains anyPolicy, the tree is left unchanged.
				if (user_initial_policy_set.get(PolicyInfo.anyPolicy) != null) {
					validPolicySet.clone();
				} else {
					/*
					 * 2 - 1. valid policy set 에서 anyPolicy 의 자식이면서 user init policy set에
					 * 없는 항목들 제거하기.
					 */
					HashMap nodes = new HashMap();

					// For each node, walks the parent links upward. At each anyPolicy ancestor,
					// the node just below it is recorded in nodes by policy OID. If that node's
					// policy is neither anyPolicy nor in the user set, the set's current entry is
					// removed and the walk stops.
					for (Iterator j = validPolicySet.iterator(); j.hasNext();) {
						PolicyNode node = (PolicyNode) j.next();

						PolicyNode p = node.getParent();

						/* Only for children of anyPolicy nodes */
						while (p != null) {
							if (p.isPolicy(PolicyInfo.anyPolicy)) {
								nodes.put(node.getValidPolicy().getPolicyID(), node);

								ASN1OID validOID = node.getValidPolicy().getPolicyID();
								if (!validOID.equals(PolicyInfo.anyPolicy) && user_initial_policy_set.get(validOID) == null) {
									j.remove();
									break;
								}
							}
							node = p;
							p = p.getParent();
						}
					}

					// 2 - 2. user initial policies not found in the tree
					HashSet initial_policy_added_set = new HashSet();

					// User policies not found under an anyPolicy node are gathered to become new
					// nodes.
					Iterator j = user_initial_policy_set.keySet().iterator();
					while (j.hasNext()) {
						ASN1OID user_init_policy = (ASN1OID) j.next();
						if (!nodes.containsKey(user_init_policy)) {
							initial_policy_added_set.add(user_init_policy);
						}
					}

					// 2 - 3. replace anyPolicy nodes with nodes for those policies
					HashSet new_nodes = new HashSet();
					// Each anyPolicy node at this level is replaced by one sibling per gathered
					// user policy, with its qualifiers and criticality; e.g. user set {A, B} with
					// A already found yields one new node, B, under the anyPolicy node's parent,
					// which must be non-null.
					for (j = validPolicySet.iterator(); j.hasNext();) {
						PolicyNode node = (PolicyNode) j.next();
						if (node.isPolicy(PolicyInfo.anyPolicy)
								&& user_initial_policy_set.get(PolicyInfo.anyPolicy) == null) {
							for (Iterator k = initial_policy_added_set.iterator(); k.hasNext();) {
								ASN1OID added_oid = (ASN1OID) k.next();
								PolicyNode new_policy_node = new PolicyNode();

								PolicyInfo info = new PolicyInfo(added_oid);
								Enumeration qualifier_enum = node.getValidPolicy().elementsQualifiers();

								while (qualifier_enum.hasMoreElements()) {
									info.addQualifier((PolicyQualifier) qualifier_enum.nextElement());
								}

								new_policy_node.setValidPolicy(info);
								new_policy_node.setCritical(node.isCritical());
								new_policy_node.addExpectedPolicy(added_oid);
								new_policy_node.setParent(node.getParent());

								node.getParent().addChild(new_policy_node);

								new_nodes.add(new_policy_node);
							}

							j.remove();
						}// end-of 'if( node.isPolicy( anyPolicy ) ...'
					}
					// Added after the loop for the same iterator reason as in prepare.
					validPolicySet.addAll(new_nodes);
				}
			}
		}

		// Same normalisation and explicit-policy check as at the end of process, now using the
		// counter as wrapUp left it.
		if (validPolicySet != null && validPolicySet.size() <= 0) {
			validPolicySet = null;
		}

		if (hasPolicyExtension && this.explicitPolicy <= 0 && validPolicySet == null) {
			throw new ExplicitPolicyRequiredException("explicit_policy is required, but valid policy set is null.");
		}
	}

	/*--------------------------------------------------------------
	 -                     Getter/Setter
	 --------------------------------------------------------------*/

	public X509Certificate getCert() {
		// Returns the internal X509CertImpl itself.
		return cert;
	}

	public void setCert(X509Certificate cert) {
		// Re-parses like the constructor; on failure the previous certificate is kept and no error
		// reaches the caller.
		if (cert instanceof X509Certificate) {
			try {
				this.cert = new X509CertImpl(cert.getEncoded());
			} catch (Exception ce) {
				return;
			}
		} else if (cert instanceof X509CertImpl) {
			this.cert = (X509CertImpl) cert;
		}
		return;
	}

	/*
	 * Getters & Setters
	 */
	public GeneralSubTrees getExcludedSubTrees() {
		return excludedSubTrees;
	}

	public void setExcludedSubTrees(GeneralSubTrees excluded_subtrees) {
		this.excludedSubTrees = excluded_subtrees;
	}

	public int getExplicitPolicy() {
		return explicitPolicy;
	}

	public void setExplicitPolicy(int explicit_policy) {
		this.explicitPolicy = explicit_policy;
	}

	public int getInhibitAnyPolicy() {
		return inhibitAnyPolicy;
	}

	public void setInhibitAnyPolicy(int inhibit_any_policy) {
		this.inhibitAnyPolicy = inhibit_any_policy;
	}

	public int getMaxPathLength() {
		return maxPathLength;
	}

	public void setMaxPathLength(int max_path_length) {
		this.maxPathLength = max_path_length;
	}

	public GeneralSubTrees getPermittedSubTrees() {
		return permittedSubTrees;
	}

	public void setPermittedSubTrees(GeneralSubTrees permitted_subtrees) {
		this.permittedSubTrees = permitted_subtrees;
	}

	public int getPolicyMapping() {
		return policyMapping;
	}

	public void setPolicyMapping(int policy_mapping) {
		this.policyMapping = policy_mapping;
	}

	/**
	 * Returns the live set, not a copy; the next entry's process builds its children from it.
	 */
	public HashSet getValidPolicySet() {
		return validPolicySet;
	}

	public void setValidPolicySet(HashSet valid_policy_set) {
		this.validPolicySet = valid_policy_set;
	}

	/**
	 * Creates the set on first use, so a node can be added even when the tree is null.
	 */
	public void addValidPolicy(PolicyNode p) {
		if (validPolicySet == null)
			validPolicySet = new HashSet();

		validPolicySet.add(p);
	}

	public Name getWorkingIssuerName() {
		return workingIssuerName;
	}

	public void setWorkingIssuerName(Name working_issuer_name) {
		this.workingIssuerName = working_issuer_name;
	}

	public PublicKey getWorkingPublicKey() {
		return workingPublicKey;
	}

	public void setWorkingPublicKey(PublicKey working_public_key) {
		this.workingPublicKey = working_public_key;
	}

	public AlgorithmID getWorkingPublicKeyAlgorithm() {
		return workingPublicKeyAlgorithm;
	}

	public void setWorkingPublicKeyAlgorithm(AlgorithmID working_public_key_algortihm) {
		this.workingPublicKeyAlgorithm = working_public_key_algortihm;
	}

	public AlgorithmParameters getWorkingPublicKeyParameters() {
		return workingPublicKeyParameters;
	}

	public void setWorkingPublicKeyParameters(AlgorithmParameters working_public_key_parameters) {
		this.workingPublicKeyParameters = working_public_key_parameters;
	}

	public CertPathContext getContext() {
		return context;
	}

	public void setContext(CertPathContext context) {
		this.context = context;
	}

	/**
	 * process treats depth 1 as the root position and a depth equal to the chain length as the
	 * last certificate.
	 */
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

}// end-of CertChainEntry.java
