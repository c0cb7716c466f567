/*
 * Validates a set of license product entries, printing each finding to an OutputHandle and
 * returning pass or fail flags. The constructor copies the given entries, folds the COMMON entry
 * into every other entry and drops it, so all later checks see merged entries without COMMON.
 * validateAll runs the per-field checks, and checkConflicts compares entries of the same product
 * against each other; the advisory checks print but do not change a result. Static members keep
 * one product list shared by every instance, filled from a local "products" file, the copy bundled
 * in the jar, a background loader thread or setProducts.
 */
package com.lordara.license.policy;

import com.lordara.license.LocalSystem;
import com.lordara.license.cons.OutputHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class LicenseChecker {
    /**
     * Background loader started by startCacheLoader, kept so a later call can see whether it is
     * still running.
     */
    public static CacheLoaderThread cacheThread;
    /**
     * Product list shared by all instances; null until loadProducts, setProducts or the loader
     * thread fills it.
     */
    public static ArrayList cachedProducts;
    /**
     * Copies made by entry.copy() of the caller's entries, with COMMON merged in and removed.
     */
    public ArrayList productNames;
    public OutputHandle output;
    /**
     * True when a COMMON entry was found and applied at construction; read by checkCommonPresent.
     */
    public boolean hasCommon;
    
    public static String productsUrl = "http://demo.example/license/products";
    
    /**
     * pNames must hold only LicenseEntry objects; any other element type fails with
     * ClassCastException, and a null list fails with NullPointerException.
     */
    public LicenseChecker(ArrayList pNames, OutputHandle output) {
        this.productNames = null;
        this.output = null;
        this.hasCommon = false;
        
        this.productNames = new ArrayList();
        
        for (int i=0; i<pNames.size(); i++) {
            LicenseEntry entry = (LicenseEntry)pNames.get(i);
            this.productNames.add(entry.copy());
        }
        
        // applyCommon prints nothing, so it can run before output is assigned.
        this.hasCommon = applyCommon();
        this.output = output;
    }
    
    public static void startCacheLoader() {
        // Returns at once if products are already cached or a loader is still alive, so repeated
        // calls start at most one live thread.
        if (cachedProducts != null || (cacheThread != null && cacheThread.isAlive())) return;
        
        cacheThread = new CacheLoaderThread();
        cacheThread.setName("INIProductsInfo.cache");
        cacheThread.setPriority(Thread.MIN_PRIORITY);
        cacheThread.start();
    }
    
    /**
     * Fills cachedProducts lazily: a file named "products" in the working directory is tried
     * before the jar copy, and later calls return the cached list without reading again.
     */
    public static ArrayList loadProducts() {
    	if (cachedProducts == null) {
            File local = new File("products");
            if (local.exists()) {
                try {
                    // Only an exception thrown here, such as the file failing to open, reaches the
                    // fallback; parseProducts catches its own read and parse errors and returns
                    // null instead.
                    cachedProducts = parseProducts(new FileInputStream(local));
                    return cachedProducts;
                } catch (Exception e) {
                    // falls back to the copy bundled in the jar
                }
            }
            cachedProducts = parseProducts(LocalSystem.getLocalJarInputStream("products"));
        }
        
        return cachedProducts;
    }
    
	/**
	 * Reads the whole stream into memory in 2048-byte chunks, decodes it with the platform default
	 * charset and hands the text to ConsoleUtil.parseEntries. Any exception is printed and yields
	 * null, and the stream is closed in the finally block whether or not reading succeeded.
	 */
	public static ArrayList parseProducts(InputStream is) {
		InputStream rs = is;
		ArrayList pNames = null;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] data = new byte[2048];
			int len = 0;
			while ((len = rs.read(data)) != -1) {
				buf.write(data, 0, len);
				buf.flush();
			}
			String content = new String(buf.toByteArray());
			ConsoleUtil co = new ConsoleUtil();
			pNames = co.parseEntries(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { rs.close(); } catch(Exception ex) {}
		}
		return pNames;
	}
    
    public static String setProductsUrl(String url) {
    	productsUrl = url;
    	return productsUrl;
    }
    
    public static String getProductsUrl() {
    	return productsUrl;
    }
    
    /**
     * Replaces the shared list directly; a null argument makes the next loadProducts read from
     * disk again.
     */
    public static ArrayList setProducts(ArrayList pNames) {
		cachedProducts = pNames;
		return cachedProducts;
    }
    
    /**
     * Same as parseProducts; the result is not stored in cachedProducts.
     */
    public static ArrayList readProducts(InputStream is) {
    	return parseProducts(is);
    }
    
	/**
	 * Returns false after printing the required-COMMON message when construction found no COMMON
	 * entry.
	 */
	public final boolean checkCommonPresent() {
		if (!this.hasCommon) {
			String msg = "[필수] 공통부 입력이 누락되었습니다. \n\t=> 필수 입력부 입니다.\n\t=> 공통부 입력을 선택하여 데이터를 입력하십시오.";
			try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Every check runs even after one fails, so all problems are printed in one pass. Only a
	 * missing domain and the host IP, validity period and API checks can make the result false;
	 * checkPurposes and checkVerificationInputs print recommendations only.
	 */
	public final boolean validateAll() {
		boolean isAllValidated = true;
		
		// 도메인 명 검사
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry)productNames.get(i);
			String domain = entry.getDomain();
			// A domain made only of whitespace counts as missing.
			if ((domain == null) || (domain.trim().equals(""))) {
				isAllValidated = false;
				String msg = "[필수] " + entry.getProduct() + "의 도메인명 입력이 누락되었습니다. \n\t=> 이 항목은 필수 입력사항입니다.\n\t=> 공통부 입력을 권장합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
			}
		}

		// 용도 필드 검사
		checkPurposes();
		
		// 라이센스 검증입력 검사(공백누락)
		checkVerificationInputs();
		
		// 라이센스 호스트IP/유효기간기간/API 검증기능 검사
		if (!checkHostIpVerification()) isAllValidated = false;
		if (!checkValidityPeriod()) isAllValidated = false;
		if (!checkApiVerification()) isAllValidated = false;

		return isAllValidated;		
	}
	
	// 제한정책 중복 혹은 누락 검증
	@SuppressWarnings("rawtypes")
	public final boolean checkConflicts() {
		// Reports two kinds of error: an entry with no restriction rule and no grant text, and two
		// entries for the same product that cannot be told apart.
		boolean isAllValidated = true;

		for(int i=0; i<this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			
			// A rule counts only when its mode is not -1 and its values are present; a period rule
			// needs both a start and an end date.
			boolean hasApiRule = entry.getApiMode() != -1 && entry.getApi() != null;
			boolean hasLimitRule = entry.getLimitMode() != -1 && entry.getLimitValue() != null;
			boolean hasPeriodRule = entry.getPeriodMode() != -1 && entry.getPeriodStart() != null && entry.getPeriodEnd() != null;
			boolean hasHostIpRule = entry.getHostIpMode() != -1 && entry.getHostIps() != null;
			
			// An entry with no rule of any kind is accepted only if it carries grant text.
			if (!hasApiRule && !hasLimitRule && !hasPeriodRule && !hasHostIpRule && entry.getGrant() == null) {
				isAllValidated = false;
				String msg = "[오류(정책준수)] 제품(" + entry.getProduct() + ")의 제한 정책이 없고 \"허용 정보 텍스트\"항목 입력이 없습니다. \n\t=> 제한 정책이 빠져있는지 확인하십시오. \n\t=> 제한 정책이 없는것이 맞다면 \"허용 정보 텍스트\"항목을 입력하여야 합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
			}

			// Starting at i and skipping j == i compares each pair of entries once.
			for (int j=i; j<this.productNames.size(); j++) {
				if (i == j) { continue; }
				LicenseEntry entry2 = (LicenseEntry) productNames.get(j);
				if (entry.getProduct().equals(entry2.getProduct())) {
					// If neither entry uses host IP level 2, nothing separates them and the pair
					// is ambiguous; if at least one does, they conflict only when their address
					// lists share an address.
					if (entry.getHostIpMode() != 2 && entry2.getHostIpMode() != 2) {
						isAllValidated = false;
						String msg = "[오류(치명적)] 동일 제품(" + entry.getProduct() + ")에 맵핑할 대상이 모호합니다. "
								+ "\n\t=> 호스트IP검증레벨이 [검증안함] 상태인 하나 이상의 동일제품은 존재할 수 없습니다."
								+ "\n\t=> 불필요한 동일제품 정보는 삭제하십시오.";
						try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
					} else {
						List ips1 = entry.getHostIps();
						List ips2 = entry2.getHostIps();
						// A null address list on either side leaves nothing to compare, so the
						// pair passes.
						if (ips1 == null || ips2 == null) { continue; }
						ArrayList ips1_ = new ArrayList();
						ArrayList ips2_ = new ArrayList();
						String ip;
						for (int k=0; k<ips1.size(); k++) {
							ip = (String) ips1.get(k);
							StringTokenizer stk = new StringTokenizer(ip, "|");
							while (stk.hasMoreTokens()) {
								String token = stk.nextToken();
								int idx = token.indexOf("#");
								if (idx != -1) { token = token.substring(0, idx); }
								ips1_.add(token);
							}
						}
						for (int k=0; k<ips2.size(); k++) {
							ip = (String) ips2.get(k);
							StringTokenizer stk = new StringTokenizer(ip, "|");
							while (stk.hasMoreTokens()) {
								String token = stk.nextToken();
								int idx = token.indexOf("#");
								if (idx != -1) { token = token.substring(0, idx); }
								ips2_.add(token);
							}
						}
						// Compares every address of one entry with every address of the other;
						// each equal pair prints its own message, so an address repeated within a
						// list can be reported more than once.
						for (int k=0; k<ips1_.size(); k++) {
							for (int l=0; l<ips2_.size(); l++) {
								String dup1 = (String) ips1_.get(k);
								String dup2 = (String) ips2_.get(l);
								if (dup1.equals(dup2)) {
									isAllValidated = false;
									String msg = "[오류(치명적)] 동일 제품(" + entry.getProduct() + ")에 맵핑할 대상이 모호합니다. "
											+ "\n\t=> 동일 제품에 등록된 IP가 같습니다 - \"" + dup1 + "\"";
									try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
								}
							}
						}
					}
				}
			}
		}

		return isAllValidated;
	}
	
	/**
	 * Uses only the first entry named COMMON: each entry not named COMMON calls inheritFrom with
	 * it, then it is removed from the list. Returns false and changes nothing when there is no
	 * COMMON entry.
	 */
	public final boolean applyCommon() {
		LicenseEntry common = null;
		for (int i=0; i<this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) this.productNames.get(i);
			// getProduct() must not return null for any entry, or equals throws
			// NullPointerException.
			if (entry.getProduct().equals("COMMON")) {
				common = entry;
				break;
			}
		}
		if (common == null) { return false; }
		for (int i=0; i<this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) this.productNames.get(i);
			if (!entry.getProduct().equals("COMMON")) { entry.inheritFrom(common); }
		}
		this.productNames.remove(common);
		return true;
	}

	/**
	 * Advisory only: a missing service name prints a recommendation and never fails validation.
	 */
	public final void checkPurposes() {
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			String service = entry.getService();
			if ((service == null) || (service.trim().equals(""))) {
				String msg = "[권장] " + entry.getProduct() + "(" + entry.getService() + ")의 서비스(용도)명 입력이 누락되었습니다. \n\t=> 차후 관리를 위하여 입력을 권장합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}

	/**
	 * Advisory only: an empty usage spec prints a note and does not fail validation.
	 */
	public final void checkVerificationInputs() {
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			String spec = entry.getUsageSpec();
			if ((spec == null) || (spec.trim().equals(""))) {
				String msg = "[권장] " + entry.getProduct() + "(" + entry.getService() + ")의 검증주기 입력이 누락되었습니다. \n\t=> 입력값이 없으면 기본(런타임시 최초에만수행)으로 인식합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}
	
	// 호스트IP검증레벨 검사
	public final boolean checkHostIpVerification() {
		// Fails each entry at host IP level 2 that has no address list; other levels are not
		// checked here.
		boolean isAllValidated = true;
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			if (entry.getHostIpMode() == 2 && entry.getHostIps() == null) {
				String msg = "[오류] " + entry.getProduct() + "(" + entry.getService() + ")의 호스트IP검증레벨을 [차단]으로 설정하였지만 등록된 호스트IP 값이 없습니다."
						+ "\n\t=> 검증수준을 낮추거나 대상 호스트IP를 입력하십시오." + "\n\t=> 이 값을 무시할 경우 검증안함(0)으로 인식합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
				isAllValidated = false;
			}
		}
		return isAllValidated;
	}

	public final boolean checkValidityPeriod() {
		boolean isAllValidated = true;
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			// Only level 2 is checked. A missing start or a missing end fails the check; start is
			// tested first, so an entry missing both reports only the start.
			if (entry.getPeriodMode() == 2) {
				Date now = new Date();
				Date start = entry.getPeriodStart();
				Date end = entry.getPeriodEnd();
				if (start == null) {
					String msg = "[오류] " + entry.getProduct() + "(" + entry.getService() + ")의 유효기간검증레벨을 [차단]으로 설정하였지만 설정된 유효기간[시작]일이 없습니다."
							+ "\n\t=> 검증수준을 낮추거나 대상 유효기간[시작]일을 입력하십시오." + "\n\t=> 이 값을 무시할 경우 검증안함(0)으로 인식합니다.";
					try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
					isAllValidated = false;
				} else {
					if (end != null) {
						// a period outside today's date is reported but does not fail the check
						if ((now.compareTo(start) < 0) || (now.compareTo(end) > 0)) {
							String msg = "[오류] " + entry.getProduct() + "(" + entry.getService() + ")의 유효기간검증레벨을 [차단]으로 설정하였지만 설정된 유효기간은 현재 시스템날짜에 유효하지 않습니다."
									+ "\n\t=> 검증수준을 낮추거나 유효한 날짜를 입력하십시오.";
							try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
						}
					} else {
						String msg = "[오류] " + entry.getProduct() + "(" + entry.getService() + ")의 유효기간검증레벨을 [차단]으로 설정하였지만 설정된 유효기간[종료]일이 없습니다."
								+ "\n\t=> 검증수준을 낮추거나 대상 유효기간[종료]일을 입력하십시오." + "\n\t=> 이 값을 무시할 경우 검증안함(0)으로 인식합니다.";
						try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
						isAllValidated = false;
					}
				}
			}
		}
		return isAllValidated;
	}

	public final boolean checkApiVerification() {
		boolean isAllValidated = true;
		for (int i = 0; i < this.productNames.size(); i++) {
			LicenseEntry entry = (LicenseEntry) productNames.get(i);
			// Fails each entry at API level 2 that has no API set.
			if (entry.getApiMode() == 2 && entry.getApi() == null) {
				String msg = "[오류] " + entry.getProduct() + "(" + entry.getService() + ")의 API검증레벨을 [차단]으로 설정하였지만 설정된 등록된 API가 없습니다."
						+ "\n\t=> 검증수준을 낮추거나 해당 API를 입력하십시오." + "\n\t=> 이 값을 무시할 경우 검증안함(0)으로 인식합니다.";
				try { this.output.println(msg); } catch (Exception ex) { ex.printStackTrace(); }
				isAllValidated = false;
			}
		}
		return isAllValidated;
	}
}
