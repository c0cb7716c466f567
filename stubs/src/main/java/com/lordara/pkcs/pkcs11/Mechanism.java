// Stands in for a hardware token's PKCS#11 wrapper: the cipher mechanisms the soft token runs.
package com.lordara.pkcs.pkcs11;

/**
 * A mechanism names the cipher, its mode and (CBC) its IV, set with setParameter on the shared object.
 */
public class Mechanism {

	public static final Mechanism DES3_ECB = new Mechanism("DESede", "ECB", false);
	public static final Mechanism DES3_CBC = new Mechanism("DESede", "CBC", false);
	public static final Mechanism SEED_ECB = new Mechanism("SEED", "ECB", false);
	public static final Mechanism SEED_CBC = new Mechanism("SEED", "CBC", false);
	public static final Mechanism SEED_CBC_PAD = new Mechanism("SEED", "CBC", true);

	final String algorithm;
	final String mode;
	final boolean padded;
	byte[] parameter;

	private Mechanism(String algorithm, String mode, boolean padded) {
		this.algorithm = algorithm;
		this.mode = mode;
		this.padded = padded;
	}

	public void setParameter(byte[] parameter) {
		this.parameter = parameter;
	}
}
