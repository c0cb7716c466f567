/*
 * Builds the per-host product lookup from a license file and creates verifiers from it. The
 * constructor parses the entries, requires a COMMON entry and merges it into the others, then
 * indexEntries keeps one entry per product, preferring a host IP level 2 entry whose address list
 * names this machine. createVerifier pairs the indexed entry with a usage rule made once per
 * product and reused, and returns a ProductVerifier.
 */
package com.lordara.license.policy;

import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.license.LicenseVerifier;
import com.lordara.license.LocalSystem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class LicenseManager_v20 extends LicenseManager {
	/**
	 * Grant text of the entry used by the latest createVerifier call on any instance, since the
	 * field is static.
	 */
	public static String grantText;

	public Hashtable entriesByProduct = null;
	/**
	 * Usage rules cached by product name, so verifiers for one product share the same rule object.
	 */
	public Hashtable limitsByProduct = null;
	
	public LicenseManager_v20(String licenseFileName) throws LicenseException {
		ConsoleUtil consoleUtil = new ConsoleUtil();
		ArrayList entries = consoleUtil.parseEntries(licenseFileName);
		LicenseEntry common = null;
		
		// COMMON(공통부) 분리
		for (int i=0; i<entries.size(); i++) {
			LicenseEntry entry = (LicenseEntry) entries.get(i);
			if (entry.getProduct().equals("COMMON")) {
				common = entry;
				break;
			}
		}

		// A file without COMMON is rejected before any indexing.
		if (common == null) { throw new LicenseException(LicenseException.INVALID_LICENSEFILE, "공통부가 없습니다"); }
		
		for (int i=0; i<entries.size(); i++) {
			LicenseEntry entry = (LicenseEntry) entries.get(i);
			if (entry.getProduct().equals("COMMON")) {} else { entry.inheritFrom(common); }
		}

		entriesByProduct = new Hashtable();
		indexEntries(entries, entriesByProduct);

		limitsByProduct = new Hashtable();
	}

	public static void indexEntries(ArrayList entries, Hashtable entriesByProduct) throws LicenseException {
		for (int i=0; i<entries.size(); i++) {
			LicenseEntry entry = (LicenseEntry) entries.get(i);
			if (!entry.getProduct().equals("COMMON")) {
				List ips = entry.getHostIps();
				// Below level 2 the first entry for a product is kept and later ones are skipped.
				if (entry.getHostIpMode() != 2) {
					if (entriesByProduct.get(entry.getProduct()) != null) { continue; }
				} else {
					if (ips != null) {
						for (Iterator itr = ips.iterator(); itr.hasNext(); ) {
							String ip = (String) itr.next();
							boolean found = false;
							StringTokenizer stk = new StringTokenizer(ip, "|");
							while (stk.hasMoreTokens()) {
								String ip2 = stk.nextToken();
								int idx = ip2.indexOf("#");
								if (idx != -1) { ip2 = ip2.substring(0, idx); }
								// A level-2 entry is indexed only if one of its addresses belongs
								// to this host, and it then replaces any entry already stored. A
								// level-2 entry listing only non-local addresses is not indexed.
								// For example, a level-0 entry and a level-2 entry with a local
								// address for the same product leave the level-2 entry, in either
								// order.
								if (LocalSystem.isLocalHostAddress(ip2)) {
									entriesByProduct.put(entry.getProduct(), entry);
									found = true;
									break;
								}
							}
							if (!found && entry.getHostIpMode() != 2) {
								entriesByProduct.put(entry.getProduct(), entry);
							}
						}
						continue;
					} else {
						// A level-2 entry with no address list follows the first-one-wins rule.
						if (entriesByProduct.get(entry.getProduct()) != null) {
							continue;
						}
					}
				}
				entriesByProduct.put(entry.getProduct(), entry);
			}
		}
	}

	public static String getGrantText() { return  grantText; }

	@Override
	public synchronized LicenseVerifier createVerifier(String pName) throws LicenseException {
		LicenseEntry entry = (LicenseEntry)entriesByProduct.get(pName);
		if (entry != null) {
			UsageRule limit = (UsageRule)limitsByProduct.get(pName);
			// A product without a usage spec gets UsageRule(1, -1).
			if (limit == null) {
				String spec = entry.getUsageSpec();
				if (spec == null) {
					limit = new UsageRule(1, -1);
				} else {
					limit = new UsageRule(spec);
				}
				limitsByProduct.put(pName, limit);
			}
			grantText = entry.getGrant();
			return new ProductVerifier(entry, limit);
		} else {
			throw new LicenseException(LicenseException.INVALID_PRODUCT, pName + " (은)는 본 호스트에 허용된 라이센스 제품이 아닙니다.");
		}
	}
}
