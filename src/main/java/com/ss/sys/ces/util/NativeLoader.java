/*
 * Loads each native library by name at most once. loadLibrary first tries System.loadLibrary. On
 * UnsatisfiedLinkError it copies the library out of the app's own APK into files/libso, replacing
 * any earlier copy, and loads it by absolute path. Names that load are remembered in loadedLibs,
 * and the synchronized entry point keeps that list and the extraction consistent across threads.
 */
package com.ss.sys.ces.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLoader {
	private static List<String> loadedLibs = new ArrayList<String>();

	/**
	 * Returns files/libso, creating it if absent, or null when there is no context or files
	 * directory.
	 */
	private static File getLibDir(Context context) {
		if (context == null) {
			return null;
		}

		if (context.getFilesDir() == null) {
			return null;
		}

		File dir = new File(context.getFilesDir(), "libso");
		if (!dir.exists()) {
			IoUtils.makeDirs(dir.getAbsolutePath());
		}

		return dir;
	}

	// Copies the library out of the APK; returns null on success, else an error message
	private static String extractLibrary(Context context, String libName,
			File dstDir) {
		ZipFile zipFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			File sourceDir = new File(applicationInfo.sourceDir);
			// The APK is opened as a zip whose entries sit under lib/<ABI>/<mapped name>; for
			// example, libName foo maps to libfoo.so on Android.
			zipFile = new ZipFile(sourceDir, ZipFile.OPEN_READ);

			ZipEntry entry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/"
					+ System.mapLibraryName(libName));
			if (entry == null) {
				// Fall back to the ABI name without its "-" suffix
				int index = Build.CPU_ABI.indexOf('-');
				// For example, "armeabi-v7a" becomes "armeabi". An ABI with no "-" (index -1) or
				// with a leading "-" (index 0) is used whole.
				String entryName = "lib/"
						+ Build.CPU_ABI.substring(0,
								index > 0 ? index : Build.CPU_ABI.length())
						+ "/" + System.mapLibraryName(libName);
				entry = zipFile.getEntry(entryName);
				if (entry == null) {
					return "Library entry not found:" + entryName;
				}
			}

			dstDir.createNewFile();
			input = zipFile.getInputStream(entry);
			output = new FileOutputStream(dstDir);

			byte[] buffer = new byte[16384];
			for (int read = input.read(buffer); read > 0; read = input
					.read(buffer)) {
				output.write(buffer, 0, read);
			}

			// 493 == 0755
			IoUtils.setPermissions(dstDir.getAbsolutePath(), 493);
		} catch (Throwable throwable) {
			return throwable.getMessage();
		} finally {
			// The finally block closes the output, then the input, then the zip, whichever path
			// was taken.
			IoUtils.closeQuietly(output);
			IoUtils.closeQuietly(input);
			IoUtils.closeZip(zipFile);
		}
		return null;
	}

	public static synchronized boolean loadLibrary(Context ctx, String libName) {
		if (loadedLibs.contains(libName)) {
			return true;
		}

		try {
			System.loadLibrary(libName);

			loadedLibs.add(libName);
		} catch (UnsatisfiedLinkError err) {
			// Fallback path: any earlier copy is deleted and extracted again before loading by
			// full path.
			File libFile = getLibFile(ctx, libName);
			if (libFile == null) {
				return false;
			}

			if (libFile.exists()) {
				libFile.delete();
			}

			if (extractLibrary(ctx, libName, libFile) != null) {
				return false;
			}

			try {
				System.load(libFile.getAbsolutePath());

				loadedLibs.add(libName);
			} catch (Throwable er) {
				return false;
			}
		} catch (Throwable er) {
			return false;
		}
		return true;
	}

	private static File getLibFile(Context ctx, String libName) {
		String soName = System.mapLibraryName(libName);
		File soDir = getLibDir(ctx);

		if (soDir != null) {
			return new File(soDir, soName);
		}

		return null;
	}
}
