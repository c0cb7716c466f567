/*
 * Accepts only directories whose name equals one of directoryNames, ignoring case; a null array
 * accepts every directory, and plain files are always rejected.
 */
package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileFilter;

public class InnerDirectoryFilter implements FileFilter {
    public final String[] directoryNames;

    public InnerDirectoryFilter(String[] directoryNames) {
        this.directoryNames = directoryNames;
    }

    @Override
    public boolean accept(File selectFile) {
        if (selectFile.isDirectory()) {
            String fileName = selectFile.getName();
            // An empty array, unlike null, accepts nothing.
            if (directoryNames == null) {
                return true;
            }
            for (String directoryName : directoryNames) {
                if (fileName.equalsIgnoreCase(directoryName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
