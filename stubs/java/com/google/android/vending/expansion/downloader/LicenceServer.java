// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always.
package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for Google Play's licence server, which cannot be reached from here. It refuses
 * every request: no key is made or accepted.
 */
public final class LicenceServer {

	private LicenceServer() {
	}

	/** Always false, whatever the package, key and salt. */
	public static boolean allows(String packageName, String publicKey, byte[] salt) {
		// Google Play answers per user and app; this always refuses.
		return false;
	}
}
