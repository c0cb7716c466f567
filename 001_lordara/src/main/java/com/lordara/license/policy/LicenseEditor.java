package com.lordara.license.policy;

import com.lordara.license.cons.ConsoleSystem;

/**
 * Starts the licence-file editor on the terminal: java com.lordara.license.policy.LicenseEditor
 * [productsUrl]. With a URL, the product presets are loaded from it in the background.
 */
public class LicenseEditor {

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			LicenseChecker.setProductsUrl(args[0]);
			LicenseChecker.startCacheLoader();
		}

		ConsoleSystem sys = new ConsoleSystem(System.in, System.out);
		ConsoleUtil.setSystem(sys);

		LicenseFilePanel main = new LicenseFilePanel();
		new ProductEditPanel();

		sys.setPanel(main);
		sys.run();
	}
}
