/*
 * Checks the map tools menu, which a long press on the map starts as a WotsDisTools activity.
 * longPress() holds a touch until the map starts that activity, and menu() builds it from the
 * started intent and returns its list. choose() clicks the row with a given title, then idles so
 * the app handles the choice. The tests read the map, the app and marks.gpx in the track folder to
 * see the effect of setting the search centre, car and named marks, deleting a mark, opening a
 * route file, and starting or stopping the simulator.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.velnerel.wotsdis.florida_en.R;

/**
 * Job 9: the map tools menu, opened by a long press on the map or by Tools > Map tools; issue 8.
 */
@Config(qualifiers = "w480dp-h800dp")
public class MapToolsTest extends AppTest {

	@Test
	public void searchCentreAndMarks() throws Exception {
		NativeMapView map = openMap();
		// The search centre is set to the place under the pressed pixel, so it must equal
		// screenToLatLon of that same point.
		choose(longPress(100, 200), R.string.centerAroundThisPoint);
		double[] p = map.screenToLatLon(100, 200);
		assertEquals(p[0], app.centerSearch.lat, 1e-9);
		assertEquals(p[1], app.centerSearch.lon, 1e-9);
		choose(longPress(300, 300), R.string.deleteSearchCenter);
		assertNull(app.centerSearch);

		// Marking the car again moves it.
		choose(longPress(100, 400), R.string.markCar);
		// Marking the car twice leaves one "Car" waypoint, at the second place.
		choose(longPress(100, 600), R.string.markCar);
		double[] car = map.screenToLatLon(100, 600);
		// A named mark: the popup offers the place's description, here the article at the centre.
		int[] miami = map.latLonToScreen(25.7743, -80.1937);
		choose(longPress(miami[0], miami[1]), R.string.markUser);
		// The mark dialog is the latest popup window. Its name field starts with the article's
		// title; the test replaces it, picks the blue pin and saves with OK.
		View popup = shadowOf(app.getApplication()).getLatestPopupWindow().getContentView();
		TextView name = (TextView) popup.findViewById(R.id.markName);
		assertEquals("Miami", name.getText().toString());
		name.setText("Picnic");
		popup.findViewById(R.id.pinAzul).performClick();
		popup.findViewById(R.id.buttonOk).performClick();

		// Reading marks.gpx back shows the marks reached the disk: the car first with the red pin,
		// then the named mark with the blue pin.
		GPXFile saved = new GPXFile(app.wotsdisTrackFolder + "marks.gpx");
		assertEquals(2, saved.sizeWpts());
		assertEquals("Car", saved.getWpt(0).name);
		assertEquals(car[0], saved.getWpt(0).latitude, 1e-6);
		assertEquals(car[1], saved.getWpt(0).longitude, 1e-6);
		assertEquals("Picnic", saved.getWpt(1).name);
		assertEquals(25.7743, saved.getWpt(1).latitude, 0.0001);
		assertSame(map.pinImage[map.PinRojo], map.getBitmapMark(saved.getWpt(0)));
		assertSame(map.pinImage[map.PinAzul], map.getBitmapMark(saved.getWpt(1)));
		assertEquals(2, map.marks.sizeWpts());
	}

	/** Issue 8: the mark pressed is the one deleted, from the map and from marks.gpx. */
	@Test
	public void deleteMarkRemovesTheMarkPressed() throws Exception {
		NativeMapView map = openMap();
		choose(longPress(100, 400), R.string.markCar);
		choose(longPress(300, 500), R.string.markHome);
		// The press lands 5 pixels above where Home was set and still hits it. The delete row's
		// title carries the mark's name through the deleteMark format.
		ListView menu = longPress(300, 495);
		choose(menu, String.format(app.getString(R.string.deleteMark), "Home"));
		assertEquals(1, map.marks.sizeWpts());
		assertEquals("Car", map.marks.getWpt(0).name);
		GPXFile saved = new GPXFile(app.wotsdisTrackFolder + "marks.gpx");
		assertEquals(1, saved.sizeWpts());
		assertEquals("Car", saved.getWpt(0).name);
	}

	@Test
	public void openRouteThenSimulateAndStop() throws Exception {
		NativeMapView map = openMap();
		// The file is written into the route folder before that folder is listed, so the file list
		// has exactly this one entry.
		Files.write(new File(app.wotsdisRouteFolder, "walk.gpx").toPath(), ("<?xml version=\"1.0\"?>"
				+ "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<wpt lat=\"25.7799\" lon=\"-80.1897\"><name>Freedom Tower</name></wpt><trk><trkseg>"
				+ "<trkpt lat=\"25.7743\" lon=\"-80.1937\"><ele>2</ele></trkpt>"
				+ "<trkpt lat=\"25.7799\" lon=\"-80.1937\"><ele>5</ele></trkpt>"
				+ "</trkseg></trk></gpx>").getBytes());
		choose(longPress(100, 200), R.string.openRoute);
		PopupWindow popup = shadowOf(app.getApplication()).getLatestPopupWindow();
		ListView files = (ListView) popup.getContentView().findViewById(R.id.indexList);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("walk.gpx", files.getAdapter().getItem(0));
		files.performItemClick(null, 0, 0);
		// Opening the file adds it to the map's routes and centres the map on the first track
		// point.
		assertEquals(1, map.rutas.size());
		assertTrue(map.rutas.get(0).filename.endsWith("routes/walk.gpx"));
		assertEquals(25.7743, map.lat, 1e-9);
		assertEquals(-80.1937, map.lon, 1e-9);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(ReadTextActivity.class.getName(), info.getComponent().getClassName());
		String html = info.getStringExtra("html");
		// The two track points are 0.0056° of latitude apart, about 620 m, so only the leading
		// digits of the length are checked. The lowest and highest points come from the ele values
		// 2 and 5, and the waypoint is listed by name.
		assertTrue(html, html.contains("walk.gpx</h1>Length: 62") && html.contains("Lowest point: 2 m")
				&& html.contains("Highest point: 5 m") && html.contains("<li>Freedom Tower</li>"));

		// A route computed to the bug, then simulated from Tools > Map tools and stopped.
		draw();
		// Tapping the route's waypoint sets the bug there, and the routing button then takes the
		// bug as its destination.
		int[] s = map.latLonToScreen(25.7799, -80.1897);
		touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(MotionEvent.ACTION_UP, s[0], s[1]);
		draw();
		press(map.BotonMapRouting);
		ShadowActivity.IntentForResult dest = shadowOf(app).getNextStartedActivityForResult();
		// The destination menu started for a result is built and its first row clicked. Its result
		// is handed back to the app, which starts routing behind a progress dialog.
		Activity menu = Robolectric.buildActivity(WotsDisTools.class, dest.intent).setup().get();
		((ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		shadowOf(app).receiveResult(dest.intent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The route is computed off the main thread, so the loop polls up to 500 times, sleeping
		// 10 ms and idling the looper, until the dialog closes.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertNotNull(map.routing_path);

		press(map.BotonMapTools);
		// The Tools button opens a menu whose Tools row opens a second menu holding the simulate
		// row.
		choose(menu(shadowOf(app).getNextStartedActivity()), R.string.tools);
		choose(menu(shadowOf(app).getNextStartedActivity()), R.string.simulateRoute);
		assertNotNull(app.simulator);
		assertEquals(View.VISIBLE, map.stop_simulator.getVisibility());
		// Stopping from the long-press menu clears the simulator and hides the stop button.
		choose(longPress(100, 200), R.string.stopSimulator);
		assertNull(app.simulator);
		assertEquals(View.INVISIBLE, map.stop_simulator.getVisibility());
	}

	private NativeMapView openMap() throws Exception {
		launch();
		app.findViewById(R.id.buttonMap).performClick();
		draw();
		return app.map();
	}

	/** Holds a finger on the map until the map tools menu opens. */
	private ListView longPress(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Idling 1100 ms lets the long-press delay pass while the finger is down. The cancel then
		// ends the gesture without an up reaching the map.
		idle(1100);
		touch(MotionEvent.ACTION_CANCEL, x, y);
		return menu(shadowOf(app).getNextStartedActivity());
	}

	private ListView menu(Intent intent) {
		// The menu activity's ListView is the first child of its content view.
		Activity tools = Robolectric.buildActivity(WotsDisTools.class, intent).setup().get();
		return (ListView) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void choose(ListView menu, int title) {
		choose(menu, app.getString(title));
	}

	private void choose(ListView menu, String title) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((ToolsMenuItem) menu.getAdapter().getItem(i)).title.equals(title)) {
				menu.performItemClick(null, i, 0);
				// idle(0) runs what the click posted before the caller checks its effect.
				idle(0);
				return;
			}
		// Thrown when no row matches, naming the title that was sought.
		throw new AssertionError("no menu item " + title);
	}
}
