/*
 * Holds one node of a policy tree that is linked both ways: the parent link and the child list are
 * set by separate calls, so building the tree needs both setParent on the child and addChild on
 * the parent. Each node carries its valid policy, the criticality flag and a set of expected
 * policy OIDs, and toString walks the subtree depth first to print it.
 */
package com.lordara.cpv;

import com.lordara.asn1.ASN1OID;
import com.lordara.x509.extensions.PolicyInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A node of the valid policy tree (RFC 5280, 6.1): its valid policy with qualifiers, whether the
 * policies extension was critical, the expected policies (keyed by ASN1OID), and its place in the
 * tree.
 */
public class PolicyNode {
	private PolicyNode parent;

	/**
	 * Children are kept in insertion order and are only ever added, never removed.
	 */
	private Vector children = new Vector();

	private PolicyInfo validPolicy;

	/**
	 * Used as a set: each OID is stored as both key and value, so adding a duplicate leaves one
	 * entry.
	 */
	private HashMap expectedPolicies = new HashMap();

	private boolean critical;

	public PolicyNode getParent() {
		return parent;
	}

	public void setParent(PolicyNode parent) {
		this.parent = parent;
	}

	public void addChild(PolicyNode child) {
		children.addElement(child);
	}

	public PolicyInfo getValidPolicy() {
		return validPolicy;
	}

	public void setValidPolicy(PolicyInfo validPolicy) {
		this.validPolicy = validPolicy;
	}

	public boolean isCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public HashMap getExpectedPolicies() {
		return expectedPolicies;
	}

	public void addExpectedPolicy(ASN1OID policy) {
		expectedPolicies.put(policy, policy);
	}

	/**
	 * True when the policy is expected, or anyPolicy is.
	 */
	public boolean hasExpectedPolicy(ASN1OID policy) {
		// Example: with expected {anyPolicy}, any OID passed here returns true.
		return expectedPolicies.containsKey(policy) || expectedPolicies.containsKey(PolicyInfo.anyPolicy);
	}

	public boolean isPolicy(ASN1OID policy) {
		return validPolicy != null && validPolicy.getPolicyID().equals(policy);
	}

	/**
	 * Each level indents by two spaces, and a node with no valid policy prints "-"; the expected
	 * OIDs come out in HashMap order, not insertion order.
	 */
	public String toString(int indent) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			buf.append("  ");
		}
		buf.append(validPolicy == null ? "-" : validPolicy.getPolicyID().get());
		if (critical) {
			buf.append(" (critical)");
		}
		buf.append(" expected {");
		for (Iterator i = expectedPolicies.keySet().iterator(); i.hasNext();) {
			buf.append(((ASN1OID) i.next()).get());
			if (i.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append("}");
		for (int i = 0; i < children.size(); i++) {
			buf.append("\n");
			buf.append(((PolicyNode) children.elementAt(i)).toString(indent + 1));
		}
		return buf.toString();
	}

	public String toString() {
		return toString(0);
	}
}
