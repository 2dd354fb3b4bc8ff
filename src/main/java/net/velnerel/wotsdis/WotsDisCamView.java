/*
 * A SurfaceView that owns the single Camera shown under the CamViews overlay. startPreview and
 * endPreview open and release the camera around its use. The other methods forward the near list
 * and callout updates to the overlay, which is found through the hosting WotsDisTabActivity.
 */
package net.velnerel.wotsdis;

import net.velnerel.wotsdis.florida_en.R;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

/**
 * The camera's picture behind the CamViews overlay, which places the callouts on it.
 */
@SuppressWarnings("deprecation")
public class WotsDisCamView extends SurfaceView {

	/**
	 * Null whenever no camera is held; startPreview does nothing while it is set.
	 */
	private Camera camera = null;

	public WotsDisCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CamViews views() {
		// Needs the view's context to be a WotsDisTabActivity; any other context fails the cast.
		return (CamViews) ((WotsDisTabActivity) getContext()).findViewById(R.id.wotsDisCamViews);
	}

	/**
	 * Opens the camera and shows its picture. Without a camera the overlay still works.
	 */
	public void startPreview() {
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (Exception e) {
			// A missing or busy camera only logs, which leaves the overlay usable.
			Log.v("wotsdis", "camera: " + e.getMessage());
		}
	}

	public void endPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Cleared so the next startPreview opens a new camera.
			camera = null;
		}
	}

	public void setNearItems(WikiAdapter nearItems) {
		views().setNearItems(nearItems);
	}

	public void moveCallouts(WotsDisTabActivity act) {
		views().moveCallouts(act);
	}
}
