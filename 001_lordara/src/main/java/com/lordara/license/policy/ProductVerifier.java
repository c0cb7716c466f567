package com.lordara.license.policy;

import com.lordara.inibase.logger.Logger;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseVerifier;
import com.lordara.license.LocalSystem;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/**
 * 제품 하나의 라이센스 정책을 검사한다: 유효기간, 호스트IP, 허용/차단 API.
 * 레벨 1 은 경고만 남기고, 2 는 LicenseException 을 던진다. 0, -1 이거나 값이 없으면 검사하지 않는다.
 * UsageRule(check.period)이 다시 검사하지 않기로 하면 같은 제품의 마지막 결과를 되풀이한다.
 */
public class ProductVerifier implements LicenseVerifier {
	public static Logger logger = Logger.getLogger(ProductVerifier.class);

	/** Last outcome per UsageRule (one per product and licence): PASSED or the LicenseException. */
	private static final Map lastOutcomes = new WeakHashMap();
	private static final Object PASSED = new Object();

	public LicenseEntry entry;
	public UsageRule limit;

	public ProductVerifier(LicenseEntry entry, UsageRule limit) {
		this.entry = entry;
		this.limit = limit;
	}

	public void doVerify() throws LicenseException {
		String key = entry.getProduct();
		synchronized (lastOutcomes) {
			Object last = lastOutcomes.get(limit);
			limit.markSeen(key);
			// a skipped check repeats the last outcome; with none yet, the check runs
			if (!limit.isAllowed(key) && last != null) {
				if (last instanceof LicenseException) throw (LicenseException) last;
				return;
			}
			try {
				checkPeriod();
				checkHost();
				checkApi();
				lastOutcomes.put(limit, PASSED);
			} catch (LicenseException le) {
				lastOutcomes.put(limit, le);
				throw le;
			}
		}
	}

	private void fail(int level, int code, String msg) throws LicenseException {
		if (level == 2) throw new LicenseException(code, msg);
		logger.warn(new LicenseException(code, msg).getMessage());
	}

	private void checkPeriod() throws LicenseException {
		int level = entry.getPeriodMode();
		Date start = entry.getPeriodStart();
		Date end = entry.getPeriodEnd();
		if (level < 1 || start == null || end == null) return;
		Date now = new Date();
		if (now.compareTo(start) < 0 || now.compareTo(end) > 0) {
			fail(level, LicenseException.NOT_VALID_DATE, entry.getProduct());
		}
	}

	private void checkHost() throws LicenseException {
		int level = entry.getHostIpMode();
		List ips = entry.getHostIps();
		if (level < 1 || ips == null) return;
		for (int i = 0; i < ips.size(); i++) {
			StringTokenizer stk = new StringTokenizer((String) ips.get(i), "|");
			while (stk.hasMoreTokens()) {
				String ip = stk.nextToken();
				int idx = ip.indexOf("#");
				if (idx != -1) ip = ip.substring(0, idx);
				if (LocalSystem.isLocalHostAddress(ip)) return;
			}
		}
		fail(level, LicenseException.NOT_GRATED_HOST, entry.getProduct());
	}

	/** The allowed APIs must include a caller on the stack; no denied API may be on it. */
	private void checkApi() throws LicenseException {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		List apis = entry.getApi();
		if (entry.getApiMode() >= 1 && apis != null) {
			boolean found = false;
			for (int i = 0; i < apis.size() && !found; i++) found = onStack(stack, (String) apis.get(i));
			if (!found) fail(entry.getApiMode(), LicenseException.NOT_GRANTED_ACCESS, entry.getProduct());
		}
		List denied = entry.getLimitValue();
		if (entry.getLimitMode() >= 1 && denied != null) {
			for (int i = 0; i < denied.size(); i++) {
				if (onStack(stack, (String) denied.get(i))) {
					fail(entry.getLimitMode(), LicenseException.NOT_GRANTED_ACCESS, entry.getProduct() + " : " + denied.get(i));
				}
			}
		}
	}

	/** api names a package, a class or a class.method. */
	private static boolean onStack(StackTraceElement[] stack, String api) {
		api = api.trim();
		for (int i = 0; i < stack.length; i++) {
			String cls = stack[i].getClassName();
			if (cls.equals(api) || cls.startsWith(api + ".") || (cls + "." + stack[i].getMethodName()).equals(api)) {
				return true;
			}
		}
		return false;
	}
}
