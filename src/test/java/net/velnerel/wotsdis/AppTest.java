/*
 * Base for Robolectric tests that drive the app as a user would. It copies the sample map into
 * external storage, starts the launcher activity through an ActivityController, and offers helpers
 * for drawing, GPS fixes, keys and touches. The main looper is paused, so helpers advance it with
 * idle after each action. draw must run before touches, because it gives the views their sizes.
 * Subclasses share the controller and app fields that launch sets.
 */
package net.velnerel.wotsdis;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.velnerel.wotsdis.florida_en.WotsDisActivityFloridaEN;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Starts the launcher activity on the sample map, as a user does, for the job tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.GpsStatusLocationManager.class)
public abstract class AppTest {

	/**
	 * The app targets SDK 22, where a device still takes GpsStatus listeners; Robolectric refuses
	 * them on SDK 35 whatever the target.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		/**
		 * Only keeps the listeners so that adding and removing them succeeds; no status is ever
		 * sent to them.
		 */
		final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return gpsListeners.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.remove(listener);
		}
	}

	static final int Width = 480, Height = 800;

	ActivityController<WotsDisActivityFloridaEN> controller;
	WotsDisTabActivity app;

	/** Puts the sample map in the app's folder. */
	static File installMap() throws Exception {
		// The app's folder under external storage. The database is copied from target/sample,
		// which must exist before the tests run.
		File dir = new File(Environment.getExternalStorageDirectory(), "wotsdis");
		dir.mkdirs();
		File db = new File(dir, "florida.db");
		Files.copy(new File("target/sample/florida.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	WotsDisTabActivity launch(Intent intent) throws Exception {
		installMap();
		// setup runs create, start and resume and makes the window visible.
		controller = Robolectric.buildActivity(WotsDisActivityFloridaEN.class, intent).setup();
		app = controller.get();
		// The splash ends on its animation, which runs as the screen is drawn.
		draw();
		// Advances the looper clock by 3.5 s so the posted splash steps run.
		idle(3500);
		draw();
		return app;
	}

	WotsDisTabActivity launch() throws Exception {
		return launch(null);
	}

	void idle(long ms) {
		// Moves the paused main looper's clock forward, running every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lays the window out at the screen's size and draws it. */
	Bitmap draw() {
		View v = app.getWindow().getDecorView();
		// EXACTLY forces the same 480 by 800 size on every run.
		v.measure(View.MeasureSpec.makeMeasureSpec(Width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, Width, Height);
		Bitmap b = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Runs work posted during layout and drawing.
		shadowOf(Looper.getMainLooper()).idle();
		return b;
	}

	/** A location fix, as the GPS gives it. */
	void fix(double lat, double lon) {
		fix(lat, lon, 0);
	}

	/** A fix s seconds from now, so the app takes each as newer. */
	void fix(double lat, double lon, int s) {
		locate(lat, lon, s);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fix alone, before what it posts has run. */
	void locate(double lat, double lon, int s) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		// A larger s gives a later time, so the app treats the fix as newer than earlier ones.
		loc.setTime(System.currentTimeMillis() + s * 1000L);
		// Called directly on the activity as its location listener, bypassing LocationManager.
		app.onLocationChanged(loc);
	}

	void key(int code) {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Runs what the key handlers posted.
		idle(0);
	}

	/** The map's top in the window. */
	int top() {
		int[] o = new int[2];
		app.map().getLocationInWindow(o);
		return o[1];
	}

	/** A touch on the map at map coordinates, through the window. */
	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// y is shifted by the map's top so callers can give map coordinates. x is passed
		// unchanged, which assumes the map starts at the window's left edge.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y + top(), 0);
		app.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A press on one of the map's buttons. */
	void press(int id) {
		for (ButtonMap b : app.map().botonesMap)
			if (b.id == id) {
				// Touches 5 pixels inside the button's top-left corner. An id with no matching
				// button sends no touch and only redraws.
				touch(MotionEvent.ACTION_DOWN, b.getLeft() + 5, b.getTop() + 5);
				touch(MotionEvent.ACTION_UP, b.getLeft() + 5, b.getTop() + 5);
			}
		draw();
	}
}
