// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The download service. It asks the licence server, which refuses, so it reports
 * STATE_FAILED_UNLICENSED, downloads nothing and stops itself. A client registered through
 * onClientUpdated hears each state change, and on registering hears the last state (the check
 * runs then if this instance has not made it yet).
 */
public abstract class DownloaderService extends Service {

	/** The PendingIntent of the activity to show; unused, as no notification is shown. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;
	private final Messenger mServiceMessenger =
			new Messenger(new Handler(Looper.getMainLooper(), this::handleClientMessage));

	/** This build's licensing key, as given to Google Play. */
	public abstract String getPublicKey();

	public abstract byte[] getSalt();

	/** One of the IDownloaderClient.STATE_* constants. */
	public int getState() {
		return mState;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unlike the library's service, which fetches the file URLs from Google Play and downloads
		// them, this only runs the licence check that is always refused and then stops itself.
		checkLicence();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	private boolean handleClientMessage(Message msg) {
		if (msg.what != DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
			return false;
		}
		mClient = msg.replyTo;
		if (mState == IDownloaderClient.STATE_IDLE) {
			checkLicence();
		} else {
			sendState();
		}
		return true;
	}

	private void checkLicence() {
		boolean licensed = LicenceServer.allows(getPackageName(), getPublicKey(), getSalt());
		// Even a licence would fetch nothing: there is no download server either.
		mState = licensed ? IDownloaderClient.STATE_FAILED
				: IDownloaderClient.STATE_FAILED_UNLICENSED;
		sendState();
	}

	private void sendState() {
		if (mClient == null) {
			return;
		}
		try {
			mClient.send(Message.obtain(null,
					DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			mClient = null;
		}
	}
}
