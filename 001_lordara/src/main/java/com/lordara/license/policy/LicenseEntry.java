/*
 * Holds one product's licence policy, or the COMMON defaults, and converts it to and from the
 * key=value text of a licence file. parse reads one block and rejects anything it cannot map to a
 * field; toString writes the set fields back in a fixed order; inheritFrom fills unset fields from
 * COMMON; copy gives an editable duplicate. Strings, lists and dates are unset when null, and the
 * four modes when -1. toString leaves unset fields out, so they stay unset after a write and
 * re-read.
 */
package com.lordara.license.policy;

import com.lordara.license.KSDateFormat;
import com.lordara.license.LicenseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 라이센스 파일의 제품 하나(또는 공통부 COMMON)의 정책.
 * <p>
 * 직렬화(toString)는 "키=값" 줄이며, 여러 항목은 "!\n" 으로 이어진다(COMMON 먼저).
 * 목록 키(host.ip, api, limit)는 값마다 한 줄. 날짜는 {@link #DATE_FORMAT}(한국 표준시).
 * <pre>
 * product=INISAFESign(J)
 * service=전자서명          domain=example.com       grant=com.example.app
 * check.period=once         (UsageRule: once, everytime, hour:N, day:N, month:N, prob:N)
 * host.ip.mode=2            host.ip=10.0.0.1|10.0.0.2#주 서버
 * period.mode=2             period.start=2024.01.01 00:00:00   period.end=2024.12.31 23:59:59
 * api.mode=1                api=com.example.Allowed          (허용 API)
 * limit.mode=2              limit=com.example.Denied         (차단 API)
 * created=...               modified=...
 * </pre>
 * 검증 레벨(mode): -1 없음(COMMON 을 따름), 0 검증안함, 1 경고출력, 2 차단.
 * 편집기의 이름은 같은 필드를 읽는다: getProductName=getProduct, getDetail=getService,
 * getAllowedIps/getIpCheckLevel=getHostIps/getHostIpMode, getStartDate/getEndDate/getPeriodCheckLevel=
 * getPeriodStart/getPeriodEnd/getPeriodMode, getAllowedApis/getAllowedApiLevel=getApi/getApiMode,
 * getDeniedApis/getDeniedApiLevel=getLimitValue/getLimitMode.
 */
public class LicenseEntry {
	/**
	 * Used for every date key in both directions; it keeps whole seconds, so milliseconds are lost
	 * on a write and re-read.
	 */
	public static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

	public String product;
	public String service;
	public String domain;
	public String grant;
	public String usageSpec;
	/**
	 * An empty list differs from null: inheritFrom leaves it alone and toString writes no lines,
	 * so it comes back as null after a re-read.
	 */
	public ArrayList hostIps;
	/**
	 * -1 means unset; 0 is a real level, so each check tests for -1, not 0.
	 */
	public int hostIpMode = -1;
	public Date periodStart;
	public Date periodEnd;
	public int periodMode = -1;
	public ArrayList apis;
	public int apiMode = -1;
	public ArrayList limits;
	public int limitMode = -1;
	public Date createdDate;
	public Date modifiedDate;

	public LicenseEntry(String product) {
		this.product = product;
	}

	/** Reads one entry written by toString. A line that is not "key=value", an unknown key, a bad number or date, or no product is an invalid file. */
	public static LicenseEntry parse(String text) throws LicenseException {
		// Starts with product null so a block with no product line is caught after the loop.
		LicenseEntry e = new LicenseEntry(null);
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Comment lines are accepted on input although toString never writes any.
			if (line.length() == 0 || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			// eq <= 0 rejects a line with no '=' and one starting with '=', which would give an
			// empty key.
			if (eq <= 0) throw invalid(line);
			String key = line.substring(0, eq).trim();
			// Only the first '=' splits, so "grant=a=b" gives key grant and value "a=b".
			String val = line.substring(eq + 1).trim();
			try {
				// A repeated scalar key overwrites, so the last one wins; repeated host.ip, api or
				// limit lines append in order.
				if (key.equals("product")) e.product = val;
				else if (key.equals("service")) e.service = val;
				else if (key.equals("domain")) e.domain = val;
				else if (key.equals("grant")) e.grant = val;
				else if (key.equals("check.period")) e.usageSpec = val;
				else if (key.equals("host.ip")) e.hostIps = add(e.hostIps, val);
				else if (key.equals("host.ip.mode")) e.hostIpMode = Integer.parseInt(val);
				else if (key.equals("period.start")) e.periodStart = new KSDateFormat(DATE_FORMAT).parse(val);
				else if (key.equals("period.end")) e.periodEnd = new KSDateFormat(DATE_FORMAT).parse(val);
				else if (key.equals("period.mode")) e.periodMode = Integer.parseInt(val);
				else if (key.equals("api")) e.apis = add(e.apis, val);
				else if (key.equals("api.mode")) e.apiMode = Integer.parseInt(val);
				else if (key.equals("limit")) e.limits = add(e.limits, val);
				else if (key.equals("limit.mode")) e.limitMode = Integer.parseInt(val);
				else if (key.equals("created")) e.createdDate = new KSDateFormat(DATE_FORMAT).parse(val);
				else if (key.equals("modified")) e.modifiedDate = new KSDateFormat(DATE_FORMAT).parse(val);
				else throw invalid(line);
			} catch (LicenseException le) {
				// Caught first so an unknown key's error passes through unchanged, not through the
				// general handler below.
				throw le;
			} catch (Exception ex) {
				// Bad numbers for modes and unparsable dates become an invalid-file error naming
				// the whole line.
				throw invalid(line);
			}
		}
		// An empty product value counts as missing.
		if (e.product == null || e.product.length() == 0) throw invalid("product");
		return e;
	}

	private static LicenseException invalid(String what) {
		return new LicenseException(LicenseException.INVALID_LICENSEFILE, "잘못된 제품 정보: " + what);
	}

	/**
	 * Creates the list on first use, so a list field stays null until its key appears.
	 */
	private static ArrayList add(ArrayList list, String val) {
		if (list == null) list = new ArrayList();
		list.add(val);
		return list;
	}

	/** Fills every field this entry leaves unset (null, or mode -1) from COMMON. */
	public void inheritFrom(LicenseEntry common) {
		// Only null or -1 fields are filled, so the product's own values win, mode 0 and empty
		// lists included; product and the created and modified dates are never inherited.
		if (service == null) service = common.service;
		if (domain == null) domain = common.domain;
		if (grant == null) grant = common.grant;
		if (usageSpec == null) usageSpec = common.usageSpec;
		// Lists are copied so editing this entry's list leaves COMMON's untouched.
		if (hostIps == null && common.hostIps != null) hostIps = new ArrayList(common.hostIps);
		if (hostIpMode == -1) hostIpMode = common.hostIpMode;
		if (periodStart == null) periodStart = common.periodStart;
		if (periodEnd == null) periodEnd = common.periodEnd;
		if (periodMode == -1) periodMode = common.periodMode;
		if (apis == null && common.apis != null) apis = new ArrayList(common.apis);
		if (apiMode == -1) apiMode = common.apiMode;
		if (limits == null && common.limits != null) limits = new ArrayList(common.limits);
		if (limitMode == -1) limitMode = common.limitMode;
	}

	/**
	 * Lists are duplicated, while strings and Date objects are shared with the original.
	 */
	public LicenseEntry copy() {
		LicenseEntry e = new LicenseEntry(product);
		e.service = service;
		e.domain = domain;
		e.grant = grant;
		e.usageSpec = usageSpec;
		e.hostIps = hostIps == null ? null : new ArrayList(hostIps);
		e.hostIpMode = hostIpMode;
		e.periodStart = periodStart;
		e.periodEnd = periodEnd;
		e.periodMode = periodMode;
		e.apis = apis == null ? null : new ArrayList(apis);
		e.apiMode = apiMode;
		e.limits = limits == null ? null : new ArrayList(limits);
		e.limitMode = limitMode;
		e.createdDate = createdDate;
		e.modifiedDate = modifiedDate;
		return e;
	}

	public String toString() {
		KSDateFormat df = new KSDateFormat(DATE_FORMAT);
		StringBuffer buf = new StringBuffer();
		// Each mode is written before its values; e.g. hostIpMode 2 with hostIps [a, b] writes
		// "host.ip.mode=2", "host.ip=a", "host.ip=b".
		line(buf, "product", product);
		line(buf, "service", service);
		line(buf, "domain", domain);
		line(buf, "grant", grant);
		line(buf, "check.period", usageSpec);
		mode(buf, "host.ip.mode", hostIpMode);
		lines(buf, "host.ip", hostIps);
		mode(buf, "period.mode", periodMode);
		if (periodStart != null) line(buf, "period.start", df.format(periodStart));
		if (periodEnd != null) line(buf, "period.end", df.format(periodEnd));
		mode(buf, "api.mode", apiMode);
		lines(buf, "api", apis);
		mode(buf, "limit.mode", limitMode);
		lines(buf, "limit", limits);
		if (createdDate != null) line(buf, "created", df.format(createdDate));
		if (modifiedDate != null) line(buf, "modified", df.format(modifiedDate));
		return buf.toString();
	}

	private static void line(StringBuffer buf, String key, String val) {
		// Each line ends with '\n', which parse's split also accepts.
		if (val != null) buf.append(key).append('=').append(val).append('\n');
	}

	private static void mode(StringBuffer buf, String key, int mode) {
		// -1 writes nothing, so parse leaves an unset mode at -1.
		if (mode != -1) buf.append(key).append('=').append(mode).append('\n');
	}

	private static void lines(StringBuffer buf, String key, List vals) {
		// Each element becomes its own key=value line; a null element writes nothing.
		if (vals != null) for (int i = 0; i < vals.size(); i++) line(buf, key, (String) vals.get(i));
	}

	/**
	 * List getters return the live list, so a caller's changes alter this entry.
	 */
	public String getProduct() { return product; }
	public String getProductName() { return product; }
	public String getService() { return service; }
	public String getDetail() { return service; }
	public String getDomain() { return domain; }
	public String getGrant() { return grant; }
	public String getUsageSpec() { return usageSpec; }
	public List getHostIps() { return hostIps; }
	public ArrayList getAllowedIps() { return hostIps; }
	public int getHostIpMode() { return hostIpMode; }
	public int getIpCheckLevel() { return hostIpMode; }
	public Date getPeriodStart() { return periodStart; }
	public Date getStartDate() { return periodStart; }
	public Date getPeriodEnd() { return periodEnd; }
	public Date getEndDate() { return periodEnd; }
	public int getPeriodMode() { return periodMode; }
	public int getPeriodCheckLevel() { return periodMode; }
	public ArrayList getApi() { return apis; }
	public ArrayList getAllowedApis() { return apis; }
	public int getApiMode() { return apiMode; }
	public int getAllowedApiLevel() { return apiMode; }
	public ArrayList getLimitValue() { return limits; }
	public ArrayList getDeniedApis() { return limits; }
	public int getLimitMode() { return limitMode; }
	public int getDeniedApiLevel() { return limitMode; }
	public Date getCreatedDate() { return createdDate; }
	public void setCreatedDate(Date d) { createdDate = d; }
	public void setModifiedDate(Date d) { modifiedDate = d; }
}
