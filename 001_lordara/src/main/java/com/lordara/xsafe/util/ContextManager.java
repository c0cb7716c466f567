package com.lordara.xsafe.util;

import android.content.Context;

/**
 * Holds the context the CertificateManager constructors set, for the storage and key paths that
 * are reached without one.
 */
public class ContextManager {
	public static volatile Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		ContextManager.context = context;
	}
}
