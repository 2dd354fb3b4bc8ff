// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a download client hears from the service. The stand-in service only ever reports
 * STATE_FAILED_UNLICENSED.
 */
public interface IDownloaderClient {

	/**
	 * Only four states here; the library also has downloading and paused states.
	 */
	int STATE_IDLE = 1;
	int STATE_COMPLETED = 5;
	int STATE_FAILED = 14;
	int STATE_FAILED_UNLICENSED = 15;

	/** The service is bound; m reaches it (wrap it with DownloaderServiceMarshaller.CreateProxy). */
	void onServiceConnected(Messenger m);

	/** newState is one of the STATE_* constants. */
	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
