// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end: binds to the download service and receives its messages.
 */
public interface IStub {

	/** Binds to the service; the client hears onServiceConnected once bound. */
	void connect(Context c);

	void disconnect(Context c);

	/** The messenger the service sends state and progress to. */
	Messenger getMessenger();
}
