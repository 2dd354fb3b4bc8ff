/*
 * Supplies the expansion downloader service with the public key and salt, both read from
 * WotsDisTabActivity's static methods, so the service and the activity use the same values.
 */
package net.velnerel.wotsdis;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion file's download service. It hands the service this build's public key and salt
 * from the activity (WotsDisActivityFloridaEN overrides them).
 */
public class WotsDisDownloader extends DownloaderService {

	@Override
	public String getPublicKey() {
		return WotsDisTabActivity.getPublicKey();
	}

	@Override
	public byte[] getSalt() {
		return WotsDisTabActivity.getSalt();
	}
}
