/*
 * Drives the map screen through a Robolectric window and checks what NativeMapView draws and how
 * it answers zoom, drag, tap and layer buttons. Each test calls launch(), usually gives a position
 * with fix(), then opens the map with the Map button. draw() renders the window into a Bitmap, and
 * pixel() samples that bitmap at a latitude and longitude. Touches go in through touch(), pinch()
 * or the zoom controller's shadow. After each step the assertions read the map's public fields
 * (zoom, lat, lon, height3D, layersName, bHeights, callout).
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.velnerel.wotsdis.florida_en.R;

/**
 * Jobs 8 (map), 11 (3D view) and 12 (topography and transit). The window is given the size
 * draw() lays out, so touches and pixels share coordinates.
 */
@Config(qualifiers = "w480dp-h800dp")
public class MapTest extends AppTest {

	/**
	 * The colour the tests take for bare land: a sample equal to it means nothing else was drawn
	 * at that place.
	 */
	static final int Land = 0xFFF4F3F0;

	@Test
	public void mapDrawnPannedZoomedAndTapped() throws Exception {
		launch();
		fix(25.7743, -80.1937);
		app.findViewById(R.id.buttonMap).performClick();
		NativeMapView map = app.map();
		// Two fingers closing from 200 to 50 pixels apart must leave the map at zoom 0.5.
		pinch(200, 50);
		assertEquals(0.5, map.zoom, 1e-6);
		Bitmap b = draw();
		// Flagler Street 250 m west of the fix, the GPS pointer on it, the HistoryMiami Museum
		// article's icon, empty land to the south.
		assertNotEquals(Land, pixel(b, 25.7743, -80.1960));
		assertNotEquals(Land, pixel(b, 25.7743, -80.1937));
		assertNotEquals(Land, pixel(b, 25.7747, -80.1967));
		assertEquals(Land, pixel(b, 25.7700, -80.1960));

		// Here the zoom buttons step between 0.5 and 1.0, so one press in and one press out return
		// to the pinched zoom.
		shadowOf(map.zoomController).simulateZoomInButtonClick();
		assertEquals(1.0, map.zoom, 1e-6);
		zoomOut();
		assertEquals(0.5, map.zoom, 1e-6);

		// A drag keeps the place under the finger.
		double[] grabbed = map.screenToLatLon(240, 300);
		touch(MotionEvent.ACTION_DOWN, 240, 300);
		touch(MotionEvent.ACTION_MOVE, 290, 330);
		touch(MotionEvent.ACTION_MOVE, 340, 360);
		touch(MotionEvent.ACTION_UP, 340, 360);
		// The place grabbed at (240, 300) is projected again after the drag and must sit within 2
		// pixels of the finger's last point (340, 360).
		int[] now = map.latLonToScreen(grabbed[0], grabbed[1]);
		assertEquals(340, now[0], 2);
		assertEquals(360, now[1], 2);
		// The finger moved right and down, so the map centre moves west (lower longitude) and
		// north (higher latitude) of the fix.
		assertTrue(map.lon < -80.1937 && map.lat > 25.7743);
		draw();

		// A tap on an article: its callout, and the bug named after it.
		int[] s = map.latLonToScreen(25.7745, -80.1918);
		// A down and an up at the same point, with no move between them, act as a tap on the
		// article drawn there.
		touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(MotionEvent.ACTION_UP, s[0], s[1]);
		assertNotNull(map.callout);
		assertEquals("Olympia Theater", map.callout.item.title());
		assertEquals("Olympia Theater", app.bug.getName());
		assertEquals(25.7745, app.bug.lat, 0.0001);
		assertEquals(-80.1918, app.bug.lon, 0.0001);
	}

	@Test
	public void view3DButtonAndZoomHeight() throws Exception {
		launch();
		fix(25.7743, -80.1937);
		app.findViewById(R.id.buttonMap).performClick();
		NativeMapView map = app.map();
		// Before 3D, the top of the map at (260, 70) is plain land; after the 3D button it must
		// show sky.
		assertEquals(Land, draw().getPixel(260, 70));
		press(map.BotonMapView3D);
		assertTrue(map.get3D());
		// The sky over the perspective view.
		int sky = draw().getPixel(260, 70);
		assertNotEquals(Land, sky);
		// sky & 0xff is the blue channel and sky >> 16 & 0xff the red one, so the sky must be
		// bluer than it is red.
		assertTrue((sky & 0xff) > (sky >> 16 & 0xff));
		double zoom = map.zoom;
		// In 3D the zoom controller changes height3D instead of zoom: one press in gives 250, two
		// presses out then give 150, and zoom must keep its earlier value.
		shadowOf(map.zoomController).simulateZoomInButtonClick();
		assertEquals(250, map.height3D, 0);
		zoomOut();
		zoomOut();
		assertEquals(150, map.height3D, 0);
		assertEquals(zoom, map.zoom, 0);
		press(map.BotonMapView3D);
		assertFalse(map.get3D());
		assertEquals(Land, draw().getPixel(260, 70));
	}

	@Test
	public void autoDriveSwitches3DWithTheMovingMode() throws Exception {
		// The autoDrive preference is committed before launch() so that the app reads it at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("wotsdis", Context.MODE_PRIVATE)
				.edit().putBoolean("autoDrive", true).commit();
		launch();
		long t = System.currentTimeMillis();
		// Three fixes one second apart, each 0.0002° of latitude (about 22 m) further north at
		// speed 20, must switch the map to 3D. Three fixes at one place with speed 0 switch it
		// back.
		for (int i = 0; i < 3; i++)
			drive(25.7743 + i * 0.0002, t + i * 1000, 20);
		assertTrue(app.map().get3D());
		for (int i = 3; i < 6; i++)
			drive(25.7749, t + i * 1000, 0);
		assertFalse(app.map().get3D());
	}

	@Test
	public void topographyHeightsAndTransitLayers() throws Exception {
		launch();
		app.findViewById(R.id.buttonMap).performClick();
		NativeMapView map = app.map();
		draw();
		press(map.BotonMapTopography);
		assertTrue(map.bHeights);
		// A touch shows the height at the centre.
		touch(MotionEvent.ACTION_DOWN, 100, 500);
		touch(MotionEvent.ACTION_UP, 100, 500);
		draw();
		// The height label is found among the map's children by its type.
		ViewHeight height = null;
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ViewHeight)
				height = (ViewHeight) map.getChildAt(i);
		assertTrue(map.getHeightAtPixel() > 0);
		assertEquals(View.VISIBLE, height.getVisibility());
		// The label shows the height at the pixel followed by " m".
		assertEquals(map.getHeightAtPixel() + " m", height.getText());

		assertEquals("pastel", map.layersName);
		// Transit swaps the "pastel" layers for "transport" and turns heights off; a second press
		// restores "pastel".
		press(map.BotonMapTransit);
		assertEquals("transport", map.layersName);
		assertFalse(map.bHeights);
		press(map.BotonMapTransit);
		assertEquals("pastel", map.layersName);
	}

	private void zoomOut() {
		shadowOf(app.map().zoomController).simulateZoomOutButtonClick();
	}

	/** The colour drawn at a place of the map. */
	private int pixel(Bitmap b, double lat, double lon) {
		// latLonToScreen gives coordinates inside the map view; top() shifts y onto the rows of
		// the bitmap that draw() returns.
		int[] s = app.map().latLonToScreen(lat, lon);
		return b.getPixel(s[0], s[1] + top());
	}

	/** Two fingers on the map's centre line, spread from d0 to d1 pixels apart. */
	private void pinch(float d0, float d1) {
		View d = app.getWindow().getDecorView();
		// The second pointer gets id 1. Both pointers share one y, and their x values are 240 plus
		// or minus half the distance.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		float y = top() + 500;
		// Pointer-up and pointer-down actions carry, in the bits above ACTION_POINTER_INDEX_SHIFT,
		// the index of the pointer leaving or joining; here that is index 1.
		int up = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int down = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Each step is {action, pointer count, 0 for d0 or 1 for d1}. The first finger lands, the
		// second joins at d0, both move to d1, then they lift one after the other.
		int[][] steps = { { MotionEvent.ACTION_DOWN, 1, 0 }, { down, 2, 0 }, { MotionEvent.ACTION_MOVE, 2, 1 },
				{ up, 2, 1 }, { MotionEvent.ACTION_UP, 1, 1 } };
		for (int[] s : steps) {
			float dist = s[2] == 0 ? d0 : d1;
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), c = new MotionEvent.PointerCoords();
			a.x = 240 - dist / 2;
			c.x = 240 + dist / 2;
			a.y = c.y = y;
			long t = SystemClock.uptimeMillis();
			d.dispatchTouchEvent(MotionEvent.obtain(t, t, s[0], s[1], pp,
					new MotionEvent.PointerCoords[] { a, c }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** A GPS fix with a speed, as a moving device gives it. */
	private void drive(double lat, long time, float speed) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(-80.1937);
		loc.setAccuracy(5);
		loc.setSpeed(speed);
		loc.setTime(time);
		// The fix goes straight to the activity's location callback, and idle(0) then runs what it
		// posts.
		app.onLocationChanged(loc);
		idle(0);
	}
}
