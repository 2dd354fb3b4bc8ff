/*
 * Checks the camera tab with Robolectric. The app is started with the camera, compass and
 * accelerometer features and fake sensors, a heading is injected, and the overlay's callouts,
 * compass labels, bug, marks and photo sizes are checked after the camera timer runs. Other tests
 * check that leaving the tab releases the camera and stops its timer, and that the tab is absent
 * without a compass. The LastCamera shadow lets the tests reach the camera the app opened.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.velnerel.wotsdis.florida_en.R;

/**
 * Job 18: the camera view on a device with a camera, a compass and an accelerometer; issue 9.
 */
@Config(qualifiers = "w480dp-h800dp", shadows = { AppTest.GpsStatusLocationManager.class, CamTest.LastCamera.class })
public class CamTest extends AppTest {

	/** Keeps the camera the app opened. */
	@Implements(Camera.class)
	public static class LastCamera extends ShadowCamera {
		/**
		 * Static because Camera.open is static. Each open replaces it, which lets a test tell a
		 * reopened camera from the old one.
		 */
		static Camera last;

		@Implementation
		protected static Camera open() {
			return last = ShadowCamera.open();
		}
	}

	/** Device upright, gravity along its y axis; the field points north and down. */
	static final float[] Gravity = { 0, 9.8f, 0 }, FacingNorth = { 0, -37, -26 }, FacingEast = { -26, -37, 0 };

	// Set by launchWithSensors; sense uses them to address its events.
	Sensor accelerometer, compass;

	@Test
	@Config(qualifiers = "w240dp-h400dp-xhdpi")
	public void camViewShowsCalloutsMarksBugAndNorth() throws Exception {
		// A mark 370 m east of the fix, saved earlier.
		File tracks = new File(installMap(), "tracks");
		// Written before launch so the app reads the mark when it starts.
		tracks.mkdirs();
		Files.write(new File(tracks, "marks.gpx").toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" "
				+ "xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"25.7743\" lon=\"-80.1900\"><name>Car</name></wpt></gpx>")
				.getBytes());
		launchWithSensors();
		// Miami, read now, is also the nearest.
		NearTest.tap((ListView) app.findViewById(R.id.wotsDisNearList), "Miami");
		fix(25.7743, -80.1937);
		// A tap on the map 90 m east of the fix puts the bug there.
		app.findViewById(R.id.buttonMap).performClick();
		draw();
		touch(MotionEvent.ACTION_DOWN, 420, app.map().getHeight() / 2);
		touch(MotionEvent.ACTION_UP, 420, app.map().getHeight() / 2);
		assertNotNull(app.bug);

		sense(FacingNorth);
		app.findViewById(R.id.buttonCam).performClick();
		// The shadow reports whether the app started the preview on the camera it opened.
		assertTrue(((ShadowCamera) Shadow.extract(LastCamera.last)).isPreviewing());
		assertNotNull(app.camTimer);
		CamViews views = (CamViews) app.findViewById(R.id.wotsDisCamViews);
		List<String> titles = new ArrayList<String>();
		for (CalloutView c : views.callouts) {
			assertEquals(views, c.getParent());
			titles.add(c.item.title());
		}
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Miami", "Olympia Theater", "Freedom Tower")));
		// No item gets two callouts.
		assertEquals(titles.toString(), titles.size(), new HashSet<String>(titles).size());
		List<String> labels = new ArrayList<String>();
		for (ARLabel l : views.labels)
			labels.add(l.text);
		// One label per compass point in this order, so below index 0 is N and index 2 is E.
		assertEquals(Arrays.asList("N", "S", "E", "W"), labels);

		tick();
		assertAhead(views.labels.get(0));
		// Issue 19: north is laid out centred ahead, and its text shows even in a view as tall as it.
		ARLabel north = views.labels.get(0);
		// The label's centre must lie within 2 px of the screen centre.
		assertEquals(Width / 2, (north.getLeft() + north.getRight()) / 2, 2);
		// 12 dp converted to pixels.
		int tall = (int) (12 * app.density);
		north.layout(0, 0, 4 * tall, tall);
		Bitmap label = Bitmap.createBitmap(4 * tall, tall, Bitmap.Config.ARGB_8888);
		north.draw(new Canvas(label));
		// Compared with a blank bitmap of the same size, so any drawn pixel passes.
		assertFalse(label.sameAs(Bitmap.createBitmap(4 * tall, tall, Bitmap.Config.ARGB_8888)));
		// Issue 19: photos are scaled to the callout's pixels once, at most 1.5 times its height
		// across the view.
		for (CalloutView c : views.callouts) {
			if (c.getVisibility() != View.VISIBLE)
				continue;
			final Rect photo = new Rect();
			// A Canvas subclass records the destination rectangle of the photo instead of drawing
			// it.
			c.draw(new Canvas(Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
					photo.set(dst);
				}
			});
			// Callouts with no photo leave the rectangle empty and are skipped; the others must
			// keep the drawn height within the bound that follows.
			if (!photo.isEmpty())
				assertTrue(c.item.title(), photo.height() * c.getWidth() <= 1.5f * c.alto() * app.density * c.item.photo().getHeight());
		}
		CalloutView tower = views.callouts.get(titles.indexOf("Freedom Tower"));
		// Remembered so the callout's move after turning can be measured.
		int towerLeft = tower.getLeft();

		// Turning east: what lies east comes ahead, north leaves the picture.
		sense(FacingEast);
		tick();
		assertEquals(View.INVISIBLE, views.labels.get(0).getVisibility());
		assertAhead(views.labels.get(2));
		assertAhead(views.callouts.get(titles.indexOf("Olympia Theater")));
		assertAhead(views.bugView);
		assertEquals(1, views.marks.size());
		assertEquals("Car", views.marks.get(0).name());
		assertAhead(views.marks.get(0));
		assertTrue(tower.getLeft() < towerLeft - 200);
	}

	/** Issue 9: leaving the camera tab stops the camera and its timer; coming back opens it again. */
	@Test
	public void leavingCamTabStopsCamera() throws Exception {
		launchWithSensors();
		app.findViewById(R.id.buttonCam).performClick();
		Camera camera = LastCamera.last;
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());
		app.findViewById(R.id.buttonNear).performClick();
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
		assertNull(app.camTimer);
		app.findViewById(R.id.buttonCam).performClick();
		// A different Camera object shows that the camera was opened again rather than reused.
		assertNotSame(camera, LastCamera.last);
		assertTrue(((ShadowCamera) Shadow.extract(LastCamera.last)).isPreviewing());
		assertNotNull(app.camTimer);
	}

	@Test
	public void noCamTabWithoutCompass() throws Exception {
		// Only the camera feature is set; no compass or accelerometer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		launch();
		assertNull(app.findViewById(R.id.buttonCam));
	}

	private void launchWithSensors() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// All three features are reported, so the cam tab appears.
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_COMPASS,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER })
			shadowOf(ctx.getPackageManager()).setSystemFeature(f, true);
		ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Registered before launch so the app finds the sensors when it starts.
		sensors.addSensor(compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		launch();
	}

	private void sense(float[] field) {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// Sends one accelerometer reading and one magnetic reading to every registered listener.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, Gravity).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, field).build());
	}

	/** Lets the half-second camera timer fire (a real java.util.Timer). */
	private void tick() throws InterruptedException {
		// A real 600 ms wait, longer than the 500 ms period, because the Timer thread does not
		// follow the paused looper's clock. idle then runs whatever reached the main looper.
		Thread.sleep(600);
		idle(0);
		draw();
	}

	/** Shown across the middle of the picture. */
	private void assertAhead(View v) {
		assertEquals(View.VISIBLE, v.getVisibility());
		// Visible and spanning the screen's centre column.
		assertTrue(v.getLeft() + ".." + v.getRight(), v.getLeft() < Width / 2 && v.getRight() > Width / 2);
	}
}
