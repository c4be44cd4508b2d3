/*
 * Static helpers for closing resources quietly, creating directories and setting file permissions.
 */
package com.ss.sys.ces.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class IoUtils {
	/**
	 * Only IOException is swallowed, and a null argument does nothing.
	 */
	public static void closeQuietly(Closeable cs) {
		if (cs == null) {
			return;
		}

		try {
			cs.close();
		} catch (IOException ignored) {
		}
	}

	// Calls the hidden android.os.FileUtils through reflection; uid and gid stay unchanged (-1)
	public static void setPermissions(String file, int perm) {
		ReflectUtils.invoke("android.os.FileUtils", "setPermissions", file, Integer.valueOf(perm),
				Integer.valueOf(-1), Integer.valueOf(-1));
	}

	public static void closeZip(ZipFile zipfile) {
		if (zipfile == null) {
			return;
		}
		try {
			zipfile.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * File.mkdirs returns false when the directory already exists, so false does not always mean
	 * failure.
	 */
	public static boolean makeDirs(String path) {
		File dir = new File(path);
		return dir.mkdirs();
	}
}
