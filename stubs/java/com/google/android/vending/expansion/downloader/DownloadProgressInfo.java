// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

/**
 * Bytes downloaded so far and in all.
 */
public class DownloadProgressInfo {

	public long mOverallProgress;
	public long mOverallTotal;

	/**
	 * Progress comes before total here, with no time or speed, unlike the library.
	 */
	public DownloadProgressInfo(long overallProgress, long overallTotal) {
		mOverallProgress = overallProgress;
		mOverallTotal = overallTotal;
	}
}
