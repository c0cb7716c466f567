package com.lordara.core.wrapper.asn1;

/** The toolkit's AlgorithmID under the core wrapper package. */
public class AlgorithmID extends com.lordara.asn1.useful.AlgorithmID {
	/** A dotted OID or an algorithm name. */
	public AlgorithmID(String alg) {
		super(alg);
	}
}
