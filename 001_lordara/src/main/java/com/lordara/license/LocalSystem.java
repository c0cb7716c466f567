package com.lordara.license;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 이 호스트의 정보: 클래스패스 자원과 네트워크 주소.
 */
public class LocalSystem {

	/** 클래스패스 최상위의 자원. 없으면 null. */
	public static InputStream getLocalJarInputStream(String name) {
		return LocalSystem.class.getResourceAsStream("/" + name);
	}

	/** 주소(IP 또는 호스트 이름)가 이 호스트의 네트워크 인터페이스 주소 중 하나이면 true. */
	public static boolean isLocalHostAddress(String address) {
		if (address == null || address.trim().length() == 0) return false;
		try {
			InetAddress[] addrs = InetAddress.getAllByName(address.trim());
			for (Enumeration nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				for (Enumeration ias = ni.getInetAddresses(); ias.hasMoreElements();) {
					InetAddress local = (InetAddress) ias.nextElement();
					for (int i = 0; i < addrs.length; i++) {
						if (local.equals(addrs[i])) return true;
					}
				}
			}
		} catch (Exception e) {
			// an unknown host or unreadable interfaces: not this host
		}
		return false;
	}
}
