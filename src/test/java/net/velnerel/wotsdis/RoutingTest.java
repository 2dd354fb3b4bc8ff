/*
 * Exercises route planning from the map's routing buttons, guidance while fixes arrive, and the
 * route simulator. A button press starts a destination menu for a result. next() builds each
 * screen that another one started and checks its class and request code; back() hands its result
 * up to the screen that started it, so the chain of activities plays out as the system would.
 * Routing then runs on its own thread behind a progress dialog, which awaitRoute() waits out by
 * sleeping and idling the main looper. The route is read from map().routing_path, whose points
 * array holds x, y pairs in geo units, and the guidance labels are read from the map's children.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.velnerel.wotsdis.florida_en.R;

/**
 * Routing from the map's car and walking buttons (job 10, issue 6) and the simulator (job 13).
 */
public class RoutingTest extends AppTest {

	/** The guidance labels' places among the map's children, in the order the map adds them. */
	static final int CurrentRoad = 0, NextRoad = 1;

	@Test
	public void carButtonRoutesToAnAddress() throws Exception {
		launch();
		Activity menu = routingMenu(map().BotonMapRouting);
		pick(list(menu), "Go to an address");
		// The city search is started with request code DestRouting, the street search with 2 and
		// the crossing list with 3.
		Activity city = next(menu, SearchActivity.class, WotsDisTabActivity.DestRouting);
		search(city, "Miami");
		pick(list(city), "Miami");
		Activity street = next(city, SearchActivity.class, 2);
		search(street, "Flagler");
		pick(list(street), "Flagler Street");
		Activity cross = next(street, WotsDisIntersectionStreet.class, 3);
		// Issue 19: back in a child screen, which answers cancelled, leaves this one open.
		shadowOf(street).receiveResult(cross.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(street.isFinishing());
		pick((ListView) cross.findViewById(R.id.listaIntersecciones), "Biscayne Boulevard");

		// Each screen hands the crossing up to the one that started it.
		back(street, cross);
		back(city, street);
		back(menu, city);
		Intent dest = shadowOf(menu).getResultIntent();
		// The result carries the crossing as geo x and y plus its name, and latlon2geo of the
		// crossing's place must match them.
		int[] crossing = map().latlon2geo(25.7743, -80.1875);
		assertArrayEquals(crossing, new int[] { dest.getIntExtra("x", 0), dest.getIntExtra("y", 0) });
		assertEquals("Biscayne Boulevard", dest.getStringExtra("name"));

		// Returning the menu's result to the app starts routing and shows a progress dialog titled
		// "Route".
		back(app, menu);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Route", shadowOf(progress).getTitle());
		awaitRoute(progress);
		int[] route = map().routing_path.points;
		// The first x, y pair of points is the search centre and the last pair is the crossing.
		assertArrayEquals(map().latlon2geo(app.centerSearch.lat, app.centerSearch.lon), new int[] { route[0], route[1] });
		assertArrayEquals(crossing, new int[] { route[route.length - 2], route[route.length - 1] });
		assertEquals("Flagler Street", map().routing_path.legs[0].name);
		assertTrue("route drawn", routePixels(draw()) > 100);
		// Routing to the destination adds one waypoint to the map's history.
		assertEquals(1, map().history.sizeWpts());
	}

	@Test
	public void guidanceFollowsFixesAndLeavingTheRouteRecomputesIt() throws Exception {
		// The Pharmacy mark is written before launch so that the destination menu offers "Go to
		// Pharmacy".
		writeMarks("<wpt lat='25.7905' lon='-80.1380'><name>Pharmacy</name></wpt>");
		launch();
		routeToMark(map().BotonMapRoutingWalk, "Pharmacy");
		RoutingLeg[] legs = map().routing_path.legs;
		// Only on foot may the route take Lincoln Road.
		assertEquals("Lincoln Road", legs[legs.length - 1].name);

		// Each fix moves the guidance labels: near Flagler Street the current road is Flagler and
		// the next is Biscayne; further on, Biscayne becomes the current road.
		fix(25.7743, -80.1920, 0);
		assertEquals("Flagler Street", label(CurrentRoad));
		assertEquals("Biscayne Boulevard", label(NextRoad));
		fix(25.7770, -80.1875, 10);
		assertEquals("Biscayne Boulevard", label(CurrentRoad));

		int[] before = map().routing_path.points;
		// A fix away from the route starts a new computation on the routing thread. The loop polls
		// until the route starts at that place, for at most 400 rounds of a 5 ms sleep and an
		// idle.
		int[] off = map().latlon2geo(25.7790, -80.1960);
		fix(25.7790, -80.1960, 20);
		for (int i = 0; i < 400 && (map().routing_path == null || map().routing_path.points[0] != off[0]); i++) {
			Thread.sleep(5);
			idle(10);
		}
		int[] route = map().routing_path.points;
		assertArrayEquals(off, new int[] { route[0], route[1] });
		// The recomputed route keeps the same last point, the mark.
		assertEquals(before[before.length - 1], route[route.length - 1]);
		assertEquals(before[before.length - 2], route[route.length - 2]);
	}

	@Test
	public void simulatorDrivesAlongTheRoute() throws Exception {
		writeMarks("<wpt lat='25.7800' lon='-80.1875'><name>Hotel</name></wpt>");
		launch();
		routeToMark(map().BotonMapRouting, "Hotel");
		int[] route = map().routing_path.points;

		// A long press on the map opens its tools.
		long t = SystemClock.uptimeMillis();
		// A down held through 1000 ms of idling, with no up, opens the map tools.
		map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle(1000);
		Activity tools = Robolectric.buildActivity(WotsDisTools.class, shadowOf(app).getNextStartedActivity()).setup().get();
		pick(list(tools), "Simulate the route");
		assertEquals(View.VISIBLE, map().speed_simulator.getVisibility());

		// The simulator's timer ticks once a second on a real timer thread.
		for (int i = 0; i < 300 && !"Simulator".equals(app.location == null ? null : app.location.getProvider()); i++) {
			Thread.sleep(10);
			idle(0);
		}
		int[] at = map().latlon2geo(app.location.getLatitude(), app.location.getLongitude());
		// An inrange result below 2 with 100 means the simulated position lies on the route. It
		// must also have left the route's first point.
		assertTrue("on the route", map().inrange(route, at[0], at[1], 100) < 2);
		assertNotEquals(route[0], at[0]);
		assertEquals("Flagler Street", label(CurrentRoad));
		// Issue 19: a sample moves 20 m for each second gone by since the last.
		float done = app.simulator.distance;
		// Moving lastSample 5 s back makes one sample cover 5 s: at 20 m a second, the distance
		// grows by 100, within 2.
		app.simulator.lastSample = new Date(System.currentTimeMillis() - 5000);
		app.simulator.sample();
		assertEquals(done + 100, app.simulator.distance, 2);

		// Each press doubles the speed up to 64x, and one more press returns it to 1x.
		for (String speed : new String[] { "2x", "4x", "8x", "16x", "32x", "64x", "1x" }) {
			press(map().speed_simulator);
			assertEquals(speed, map().speed_simulator.text);
		}
		press(map().stop_simulator);
		assertNull(app.simulator);
		assertEquals(View.INVISIBLE, map().speed_simulator.getVisibility());
	}

	NativeMapView map() {
		return app.map();
	}

	/** Opens the Map tab, presses a map button and builds the destination menu it starts. */
	private Activity routingMenu(int button) {
		app.findViewById(R.id.buttonMap).performClick();
		draw();
		// Presses every map button whose id matches.
		for (ButtonMap b : map().botonesMap)
			if (b.id == button)
				press(b);
		return next(app, WotsDisTools.class, WotsDisTabActivity.DestRouting);
	}

	/** The activity another started for a result, built as the system would. */
	private Activity next(Activity from, Class<? extends Activity> cls, int requestCode) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// The started intent must target the expected class with the expected request code before
		// the activity is built.
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** Hands the result a finished activity set to the one that started it. */
	private void back(Activity to, Activity from) {
		// from must have called finish(). Its result code and data reach to, keyed by the intent
		// from was started with.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static ListView list(Activity a) {
		View v = a.findViewById(R.id.resultList);
		// The search screens list results in resultList; the tools menu's list is the first child
		// of its content view.
		return (ListView) (v != null ? v : ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
	}

	private static void search(Activity a, String text) {
		((TextView) a.findViewById(R.id.editText)).setText(text);
		a.findViewById(R.id.doSearch).performClick();
	}

	private static void pick(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// A row may be a ToolsMenuItem, compared by title, an Item, compared by name, or a
			// plain value compared as it is.
			if (title.equals(o instanceof ToolsMenuItem ? ((ToolsMenuItem) o).title : o instanceof Item ? ((Item) o).name : o)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		fail("no row " + title);
	}

	private void press(ButtonMap b) {
		long t = SystemClock.uptimeMillis();
		// A down, then an up 50 ms later at (5, 5) inside the button, make a click; idle(0) runs
		// what the button posts.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(0);
	}

	/** From a routing button, the destination menu's saved mark, and the route computed to it. */
	private void routeToMark(int button, String mark) throws InterruptedException {
		Activity menu = routingMenu(button);
		pick(list(menu), "Go to " + mark);
		back(app, menu);
		awaitRoute(ShadowDialog.getLatestDialog());
	}

	/** Idles the main looper while the routing thread works, until its handler closes the dialog. */
	private void awaitRoute(Dialog progress) throws InterruptedException {
		// The loop runs at most 400 rounds of a 5 ms sleep and a 10 ms idle. It stops once a path
		// exists and the dialog is closed, and the asserts fail if either is still missing.
		for (int i = 0; i < 400 && (map().routing_path == null || progress.isShowing()); i++) {
			Thread.sleep(5);
			idle(10);
		}
		assertNotNull("route", map().routing_path);
		assertFalse("progress closed", progress.isShowing());
	}

	private String label(int i) {
		return ((InstrumentacionLabel) map().getChildAt(i)).texto;
	}

	/** Pixels of the route's colour, 0x893BFF at alpha 170 over the land. */
	private static int routePixels(Bitmap b) {
		// The route colour 0x893BFF at alpha 170 over land 0xF4F3F0 gives red (137·170+244·85)/255
		// ≈ 172 (0xAC), green (59·170+243·85)/255 ≈ 120 (0x78) and blue 250. Red and green get a
		// tolerance of 24, and blue only a lower bound.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int c : px)
			if (Math.abs((c >> 16 & 0xff) - 0xAC) < 24 && Math.abs((c >> 8 & 0xff) - 0x78) < 24 && (c & 0xff) > 0xE0)
				n++;
		return n;
	}

	/** Marks saved in an earlier session. */
	private static void writeMarks(String wpts) throws Exception {
		// The file is written before launch() into tracks/marks.gpx under the folder installMap()
		// returns, where the app finds marks saved earlier.
		File tracks = new File(installMap(), "tracks");
		tracks.mkdirs();
		Files.write(new File(tracks, "marks.gpx").toPath(), ("<?xml version='1.0'?>\n<gpx version='1.1' creator='test' "
				+ "xmlns='http://www.topografix.com/GPX/1/1'>\n" + wpts + "\n</gpx>\n").getBytes("UTF-8"));
	}
}
