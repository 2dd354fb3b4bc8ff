// Stand-in for the Play APK-expansion downloader library: no download server, and the
// licence server refuses always (see LicenceServer).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * The client's side: starts the download service when the expansion file is missing and makes
 * the stub that receives the service's messages.
 */
public class DownloaderClientMarshaller {

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Service to client: arg1 is the new state. */
	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	/** Service to client: the data holds PARAM_PROGRESS and PARAM_TOTAL. */
	static final int MSG_ONDOWNLOADPROGRESS = 11;
	static final String PARAM_PROGRESS = "progress";
	static final String PARAM_TOTAL = "total";

	private DownloaderClientMarshaller() {
	}

	/**
	 * Returns NO_DOWNLOAD_REQUIRED when the main expansion file of the installed version is in
	 * place. Otherwise starts serviceClass with an intent carrying notificationClient and
	 * returns DOWNLOAD_REQUIRED.
	 */
	public static int startDownloadServiceIfRequired(Context context,
			PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.PackageInfoFlags.of(0));
		String fileName = Helpers.getExpansionAPKFileName(context, true,
				(int) info.getLongVersionCode());
		// Only the main file's presence is checked. The library also consults its download
		// database and can return LVL_CHECK_REQUIRED, which this stub never does.
		if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** A stub that binds to serviceClass and passes the service's messages on to client. */
	public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
		return new Stub(client, serviceClass);
	}

	private static class Stub implements IStub, ServiceConnection {

		private final IDownloaderClient mClient;
		private final Class<?> mServiceClass;
		private final Messenger mMessenger;
		private boolean mBound;

		Stub(IDownloaderClient client, Class<?> serviceClass) {
			mClient = client;
			mServiceClass = serviceClass;
			mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::dispatch));
		}

		/**
		 * Progress arrives here as two longs, and there is no service-connected message. The
		 * library instead passes a parcelled DownloadProgressInfo and also handles that message.
		 */
		private boolean dispatch(Message msg) {
			switch (msg.what) {
			case MSG_ONDOWNLOADSTATE_CHANGED:
				mClient.onDownloadStateChanged(msg.arg1);
				return true;
			case MSG_ONDOWNLOADPROGRESS:
				Bundle data = msg.getData();
				mClient.onDownloadProgress(new DownloadProgressInfo(
						data.getLong(PARAM_PROGRESS), data.getLong(PARAM_TOTAL)));
				return true;
			default:
				return false;
			}
		}

		@Override
		public void connect(Context c) {
			if (!mBound) {
				mBound = c.bindService(new Intent(c, mServiceClass), this,
						Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void disconnect(Context c) {
			if (mBound) {
				c.unbindService(this);
				mBound = false;
			}
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A null binder comes from a test harness with no service to hand over.
			if (service != null) {
				mClient.onServiceConnected(new Messenger(service));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
