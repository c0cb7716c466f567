/*
 * Accepts only regular files whose extension matches one of extensions, ignoring case; a null
 * array accepts every file, and directories are always rejected.
 */
package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileFilter;

public class InnerExtensionFilter implements FileFilter {

	public final String[] extensions;

	public InnerExtensionFilter(String[] _exts) {
		this.extensions = _exts;
	}

	public boolean accept(File _file) {
		if (_file.isFile()) {
			String ext = getFileExtension(_file.getName());
			if (extensions == null) {
				return true;
			}
			for (String value : extensions) {
				if (ext.equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}

	public final String getFileExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		// The dot must be neither first nor last, so ".profile" and "key." give "" while "a.DER"
		// gives "der".
		if (index > 0 && index < fileName.length() - 1) {
			return fileName.substring(index + 1).toLowerCase();
		}
		return "";
	}
}
