/*
 * Holds one INISAFESign and passes it to each new CertManager it creates.
 */
package com.lordara.inisafesign;

/**
 * INISAFESign의 처리 객체를 만든다.
 */
public class SignFactory
{
	public INISAFESign sign;

	public SignFactory(INISAFESign sign) {
		this.sign = sign;
	}

	public CertManager getCertManager() {
		return new CertManager(sign);
	}
}
