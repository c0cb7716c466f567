package com.lordara.license.policy;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fills LicenseChecker's product cache from LicenseChecker.getProductsUrl(); if that can't be read,
 * from the products file (LicenseChecker.loadProducts).
 */
public class CacheLoaderThread extends Thread {

	public void run() {
		ArrayList products = null;

		try {
			InputStream is = new URL(LicenseChecker.getProductsUrl()).openStream();
			products = LicenseChecker.readProducts(is);
		} catch (Exception e) {
			// falls back to the file below
		}

		if (products != null) {
			LicenseChecker.setProducts(products);
		} else {
			LicenseChecker.loadProducts();
		}
	}
}
