// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The service's side, as the client sees it.
 */
public class DownloaderServiceMarshaller {

	/** Client to service: replyTo is the client's messenger. */
	static final int MSG_REQUEST_CLIENT_UPDATE = 20;

	private DownloaderServiceMarshaller() {
	}

	/** An IDownloaderService whose calls go as messages to the service's messenger. */
	public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
		// Only the client-update call is sent; the library's proxy also pauses, resumes and aborts
		// downloads.
		return clientMessenger -> {
			Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
			msg.replyTo = clientMessenger;
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				// The service is gone; the client hears nothing more.
			}
		};
	}
}
