package com.lordara.cpv.manager;

/**
 * Settings that a certificate status manager needs; each kind of manager has its own subclass.
 */
public abstract class CertStatusManagerParameters {
}
