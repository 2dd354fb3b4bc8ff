// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Calls a client makes on the download service.
 */
public interface IDownloaderService {

	/** Registers the client's messenger; the service answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
