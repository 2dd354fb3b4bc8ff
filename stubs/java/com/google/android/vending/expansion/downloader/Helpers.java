// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Names, places and checks the expansion files.
 */
public class Helpers {

	private static final double MB = 1024.0 * 1024.0;

	private Helpers() {
	}

	/** "main.13.net.example.obb" or "patch.13.net.example.obb". */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The folder of this package's expansion files: shared storage's Android/obb/package. */
	public static String getSaveFilePath(Context c) {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + c.getPackageName()).getPath();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	/**
	 * True when the file is there with the given size. A file of another size is deleted when
	 * deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.exists()) {
			return false;
		}
		if (file.length() == fileSize) {
			return true;
		}
		if (deleteFileOnMismatch) {
			file.delete();
		}
		return false;
	}

	/** "12.3MB / 282.5MB (4.35%)"; without the percentage when the total is unknown. */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal <= 0) {
			return String.format(Locale.ROOT, "%.1fMB", overallProgress / MB);
		}
		return String.format(Locale.ROOT, "%.1fMB / %.1fMB (%.2f%%)", overallProgress / MB,
				overallTotal / MB, overallProgress * 100.0 / overallTotal);
	}
}
