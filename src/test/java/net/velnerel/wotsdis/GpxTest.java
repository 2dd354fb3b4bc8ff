/*
 * Robolectric tests of GPX handling, covering three flows. A file opened through an ACTION_VIEW
 * intent is copied and loaded. The route manager is reached through the tools menu. The track log,
 * car mark and routing history are written to the track folder and read again on the next launch.
 * Walk holds two waypoints, a two-point route and a three-point track, and the helpers build menus
 * from the intents the app starts and pick rows by title.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import net.velnerel.wotsdis.florida_en.R;

/**
 * GPX files: opened from another app (job 19), Manage routes (job 14), and the track log, marks
 * and history saved and read back (job 15, issue 7).
 */
public class GpxTest extends AppTest {

	/**
	 * Single quotes keep the XML readable inside Java. Only the second track point has a time, and
	 * the third has no elevation.
	 */
	static final String Walk = "<?xml version='1.0'?>\n<gpx version='1.1' creator='test' xmlns='http://www.topografix.com/GPX/1/1'>\n"
			+ "<wpt lat='25.7753' lon='-80.1863'><name>Bayfront Park</name><desc>Lawn</desc></wpt>\n"
			+ "<wpt lat='25.7799' lon='-80.1897'><name>Freedom Tower</name></wpt>\n"
			+ "<rte><name>Downtown</name><rtept lat='25.7740' lon='-80.1937'><name>Start</name></rtept>\n"
			+ "<rtept lat='25.7784' lon='-80.1868'><name>Bayside</name><cmt>Shops</cmt></rtept></rte>\n"
			+ "<trk><name>Morning walk</name><trkseg><trkpt lat='25.7745' lon='-80.1918'><ele>3</ele></trkpt>\n"
			+ "<trkpt lat='25.7743' lon='-80.1875'><ele>4</ele><time>2024-03-01T09:05:00Z</time></trkpt>\n"
			+ "<trkpt lat='25.7784' lon='-80.1868'></trkpt></trkseg></trk>\n</gpx>\n";

	@Test
	public void openedGpxFileIsCopiedLoadedAndCentred() throws Exception {
		File download = new File(Environment.getExternalStorageDirectory(), "Download/walk.gpx");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), Walk.getBytes("UTF-8"));
		// Launched with a file uri, as another app opening the file would do.
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(download)));

		File copy = new File(app.wotsdisRouteFolder, "walk.gpx");
		// The copy in the route folder must match the downloaded file byte for byte.
		assertEquals(Walk, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		assertEquals(1, map().rutas.size());
		GPXFile gpx = map().rutas.get(0);
		// The loaded route refers to the copy, not to the download.
		assertEquals(copy.getCanonicalPath(), gpx.filename);
		// Issue 7: the waypoints, the route and the track are all read back.
		assertEquals(2, gpx.wpts.size());
		assertEquals("Bayfront Park", gpx.wpts.get(0).name);
		assertEquals("Lawn", gpx.wpts.get(0).descripcion);
		assertEquals(25.7799, gpx.wpts.get(1).latitude, 1e-9);
		assertEquals("Downtown", gpx.routes.get(0).name);
		assertEquals(2, gpx.routes.get(0).size());
		assertEquals("Shops", gpx.routes.get(0).get(1).comentario);
		assertEquals("Morning walk", gpx.tracks.get(0).name);
		assertEquals(3, gpx.tracks.get(0).size());
		assertEquals(4.0, gpx.tracks.get(0).get(1).elevacion, 0);
		assertEquals(5, gpx.tracks.get(0).get(1).time.minute);

		// Centred on the track's first point; the Map tab draws the track.
		assertEquals(25.7745, map().lat, 1e-9);
		assertEquals(-80.1918, map().lon, 1e-9);
		app.findViewById(R.id.buttonMap).performClick();
		// Counts pixels of exactly the track colour; more than 50 shows that a line was drawn.
		assertTrue("track drawn", pixels(draw(), 0xFFFFB400) > 50);
		// Issue 19: a tap on the route's start, which has no text, shows its callout.
		shadowOf(map().zoomController).simulateZoomInButtonClick();
		draw();
		// Screen position of the route's first point at the zoom just set.
		int[] start = map().latLonToScreen(25.7740, -80.1937);
		touch(MotionEvent.ACTION_DOWN, start[0], start[1]);
		touch(MotionEvent.ACTION_UP, start[0], start[1]);
		draw();
		assertEquals("Start", map().callout.item.title());
	}

	@Test
	public void manageRoutesListsNewestFirstAndLoadsTheChecked() throws Exception {
		File routes = new File(installMap(), "routes");
		// Modification times two hours and one hour ago set the order; sorting by name would put
		// old.gpx first instead.
		File old = gpx(routes, "old.gpx", 2);
		gpx(routes, "recent.gpx", 1);
		launch();
		Activity manage = manageRoutes();
		ListView list = (ListView) manage.findViewById(R.id.listRoutes);
		assertEquals(2, list.getCount());
		assertEquals("recent.gpx", list.getItemAtPosition(0));
		assertEquals("old.gpx", list.getItemAtPosition(1));

		// The map stays hidden while the manager is up; Load makes it visible again.
		assertEquals(View.INVISIBLE, map().getVisibility());
		// Checks the second row, old.gpx.
		list.performItemClick(null, 1, 1);
		manage.findViewById(R.id.buttonLoad).performClick();
		assertTrue(manage.isFinishing());
		assertEquals(1, map().rutas.size());
		// Canonical paths make relative and absolute forms compare equal.
		assertEquals(old.getCanonicalPath(), new File(map().rutas.get(0).filename).getCanonicalPath());
		assertEquals(3, map().rutas.get(0).tracks.get(0).size());
		assertEquals(View.VISIBLE, map().getVisibility());
	}

	@Test
	public void manageRoutesDeletesRecordedTracksAndSimulatesARoute() throws Exception {
		File dir = installMap();
		File route = gpx(new File(dir, "routes"), "walk.gpx", 0);
		File track = gpx(new File(dir, "tracks"), "2024-03-01.gpx", 0);
		launch();
		Activity manage = manageRoutes();
		ListView list = (ListView) manage.findViewById(R.id.listRoutes);
		Button type = (Button) manage.findViewById(R.id.buttonTypeRoute);
		// Switches the list from the routes folder to the recorded-tracks folder; the button then
		// offers the way back.
		type.performClick();
		assertEquals("Show routes", type.getText().toString());
		assertEquals("2024-03-01.gpx", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		manage.findViewById(R.id.buttonDelete).performClick();
		assertFalse(track.exists());
		// Only the checked file is removed; the route with the same content stays.
		assertTrue(route.exists());
		assertTrue(manage.isFinishing());

		// Simulate drives along the checked file's track; with none checked it asks for one.
		manage = manageRoutes();
		manage.findViewById(R.id.buttonSimulate).performClick();
		assertNull(app.simulator);
		// With nothing checked, an alert asks for one route and no simulator starts.
		assertEquals(app.getString(R.string.selectOnlyOneRoute), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		list = (ListView) manage.findViewById(R.id.listRoutes);
		list.performItemClick(null, 0, 0);
		manage.findViewById(R.id.buttonSimulate).performClick();
		assertEquals(3, app.simulator.size());
		// The simulation starts at the track's first point, in map coordinates.
		assertArrayEquals(map().latlon2geo(25.7745, -80.1918), app.simulator.at(0));
		assertEquals(View.VISIBLE, map().stop_simulator.getVisibility());
		// Stopped so the simulator does not keep running after the test.
		app.stopSimulator();
	}

	@Test
	public void trackLogMarksAndHistoryAreSavedAndReadBack() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone away from UTC, so a time written in local time would be off by hours, far beyond
		// the minute the check allows. The old zone is restored in finally for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			trackLogMarksAndHistory();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void trackLogMarksAndHistory() throws Exception {
		launch();
		fix(25.7743, -80.1937, 0);
		// Two fixes ten seconds apart, so both go into the log.
		fix(25.7745, -80.1918, 10);
		app.findViewById(R.id.buttonMap).performClick();
		draw();

		// A long press on the map, then Mark where the car is.
		long t = SystemClock.uptimeMillis();
		// A down with no up, held for one second of looper time, acts as a long press and opens
		// the tools menu.
		map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle(1000);
		// Remembered so the saved mark can be compared with the pressed point.
		double[] car = map().screenToLatLon(100, 100);
		// Builds the tools activity from the intent the long press started, so a row can be
		// picked.
		pick(Robolectric.buildActivity(WotsDisTools.class, shadowOf(app).getNextStartedActivity()).setup().get(), "Mark where the car is");
		assertTrue(new File(app.wotsdisTrackFolder, "marks.gpx").exists());

		// Routing to the car puts it in the history.
		for (ButtonMap b : map().botonesMap)
			if (b.id == map().BotonMapRouting) {
				// Touches at (5, 5) in the button's own coordinates, sent to the button directly.
				b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
				b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			}
		Intent routing = shadowOf(app).getNextStartedActivityForResult().intent;
		Activity menu = Robolectric.buildActivity(WotsDisTools.class, routing).setup().get();
		pick(menu, "Go to Car");
		// Hands the menu's result back to the app, as the platform would on return.
		shadowOf(app).receiveResult(routing, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits for the routing progress dialog to close: up to 400 rounds of 5 ms real time plus
		// 10 ms looper time, since the work may run on another thread.
		for (int i = 0; i < 400 && progress.isShowing(); i++) {
			Thread.sleep(5);
			idle(10);
		}
		assertTrue(new File(app.wotsdisTrackFolder, "history.gpx").exists());

		// Leaving the app writes the day's track; the next launch reads all three back.
		controller.pause().stop().destroy();
		Time now = new Time();
		now.setToNow();
		// The day file is named by the local date, and Time counts months from 0, so 1 is added.
		String day = String.format(Locale.US, "%04d-%02d-%02d.gpx", now.year, now.month + 1, now.monthDay);
		// Issue 19: the log's times are written in UTC, as their Z says.
		Matcher time = Pattern.compile("<time>(.*?)</time>").matcher(new String(Files.readAllBytes(new File(app.wotsdisTrackFolder, day).toPath())));
		assertTrue(time.find());
		// The parsed time must fall within a minute of the shadow clock.
		assertEquals(ShadowSystem.currentTimeMillis(), Instant.parse(time.group(1)).toEpochMilli(), 60_000);
		// A second launch reads back what the first one saved.
		launch();
		// The two fixes sent before.
		assertEquals(2, app.log.size());
		assertEquals(25.7745, app.log.get(1).latitude, 1e-6);
		assertEquals("Car", map().marks.getWpt(0).name);
		assertEquals(car[0], map().marks.getWpt(0).latitude, 1e-5);
		assertEquals(car[1], map().marks.getWpt(0).longitude, 1e-5);
		assertEquals(1, map().history.sizeWpts());
		assertEquals(car[0], map().history.getWpt(0).latitude, 1e-5);
		app.findViewById(R.id.buttonMap).performClick();
		// A different colour from the opened route's, showing that the log track is drawn.
		assertTrue("track drawn", pixels(draw(), 0xFF00B4FF) > 50);
	}

	NativeMapView map() {
		return app.map();
	}

	/** MENU, then Routes in the tools menu. */
	private Activity manageRoutes() {
		// Only the key-down is sent, and it starts the tools menu.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Activity tools = Robolectric.buildActivity(WotsDisTools.class, shadowOf(app).getNextStartedActivity()).setup().get();
		pick(tools, "Routes");
		// The manager activity is built from the intent the tools menu started.
		return Robolectric.buildActivity(WotsDisManageRoutes.class, shadowOf(tools).getNextStartedActivity()).setup().get();
	}

	/** A copy of the walk, made the given hours ago. */
	private static File gpx(File dir, String name, int hoursAgo) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), Walk.getBytes("UTF-8"));
		// The age in hours sets the last-modified time, which orders the manager's list.
		f.setLastModified(System.currentTimeMillis() - hoursAgo * 3600_000L);
		return f;
	}

	private static void pick(Activity menu, String title) {
		// The menu's list is taken as the first child of its content view, and its rows are
		// ToolsMenuItem.
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((ToolsMenuItem) list.getItemAtPosition(i)).title)) {
				list.performItemClick(null, i, i);
				return;
			}
		// Fails the test when no row has that title.
		fail("no row " + title);
	}

	private static int pixels(Bitmap b, int color) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		// Only exact ARGB matches count, so blended edge pixels are left out.
		for (int c : px)
			if (c == color)
				n++;
		return n;
	}
}
