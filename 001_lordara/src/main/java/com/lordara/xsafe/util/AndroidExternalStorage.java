package com.lordara.xsafe.util;

import android.os.Environment;

/**
 * State of the shared external storage.
 */
public class AndroidExternalStorage {

	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
