// Stand-in support: the certificate status list the OCSPGD gateway and VFSVR server stand-ins
// answer from.
package com.lordara.standin.cpv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Certificate statuses by serial number. Each line of a list file reads
 * "serialHex status [ssn userId]": status 30 revoked, 40 suspended, 10 valid (a line for the user
 * details alone). A serial not listed is valid.
 */
public class StatusList {
	public static final String VALID = "10";
	public static final String REVOKED = "30";
	public static final String SUSPENDED = "40";

	private final Map<BigInteger, String[]> entries = new HashMap<>();

	public static StatusList load(String path) throws IOException {
		StatusList list = new StatusList();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.trim().split("\\s+");
				if (f.length >= 2 && !f[0].startsWith("#"))
					list.put(new BigInteger(f[0], 16), f[1], f.length >= 4 ? f[2] : null, f.length >= 4 ? f[3] : null);
			}
		}
		return list;
	}

	public synchronized void put(BigInteger serial, String status, String ssn, String userId) {
		entries.put(serial, new String[] { status, ssn, userId });
	}

	public synchronized String status(BigInteger serial) {
		String[] e = entries.get(serial);
		return e == null ? VALID : e[0];
	}

	/** The owner's {ssn, userId}, or null. */
	public synchronized String[] user(BigInteger serial) {
		String[] e = entries.get(serial);
		return e == null || e[1] == null ? null : new String[] { e[1], e[2] };
	}
}
