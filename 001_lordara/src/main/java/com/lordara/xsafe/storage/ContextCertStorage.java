package com.lordara.xsafe.storage;

import android.content.Context;

import com.lordara.xsafe.util.CertUtil;

/**
 * Storage type 4: certificates kept in the app's own files (the NPKI, GPKI and PPKI folders under
 * getFilesDir()), with every key file wrapped by the device key store.
 */
public class ContextCertStorage extends FileCertStore {

	public ContextCertStorage(Context context) {
		super(context, CertUtil.STORAGE_INTERNAL, false, true);
	}
}
