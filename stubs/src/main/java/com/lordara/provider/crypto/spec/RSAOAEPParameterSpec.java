// Stand-in for the toolkit's com.lordara.provider.crypto.spec.RSAOAEPParameterSpec: OAEP with MGF1, both on the named digest.
package com.lordara.provider.crypto.spec;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RSAOAEPParameterSpec extends OAEPParameterSpec {
	/** digest null means SHA-1; label null means the empty label. */
	public RSAOAEPParameterSpec(String digest, byte[] label) {
		super(digest == null ? "SHA-1" : digest, "MGF1", new MGF1ParameterSpec(digest == null ? "SHA-1" : digest),
				label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
	}
}
