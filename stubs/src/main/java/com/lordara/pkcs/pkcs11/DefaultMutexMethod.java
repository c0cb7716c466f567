// Stands in for a hardware token's PKCS#11 wrapper: the locking the module is set up with.
package com.lordara.pkcs.pkcs11;

/**
 * The soft token locks its object store itself (synchronized), so this method holds nothing.
 */
public class DefaultMutexMethod {
}
