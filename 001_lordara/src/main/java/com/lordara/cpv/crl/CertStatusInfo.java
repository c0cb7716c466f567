package com.lordara.cpv.crl;

import java.util.Date;

/**
 * The revocation status found for a certificate: -1 while undecided, else the CRL reason code.
 */
public class CertStatusInfo {
	private int status = -1;

	private Date revokeDate;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getRevokeDate() {
		return revokeDate;
	}

	public void setRevokeDate(Date revokeDate) {
		this.revokeDate = revokeDate;
	}
}
