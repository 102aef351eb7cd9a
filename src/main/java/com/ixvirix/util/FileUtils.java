package com.ixvirix.util;

import java.io.File;

public class FileUtils {

	/**
	 * @return the file name without its directory and last extension
	 */
	public static String getRootName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps names like ".profile" whole; "a.tar.gz" gives "a.tar" and a name
		// without a dot is returned as is.
		return dot > 0 ? name.substring(0, dot) : name;
	}

}
