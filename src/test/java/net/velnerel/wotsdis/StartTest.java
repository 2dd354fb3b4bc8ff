/*
 * Runs the activity through its start, with and without the sample map, and checks the keys and
 * what survives a recreate. Most tests use AppTest's launch(), app and controller. The download
 * test builds the activity itself, so no map is in place and the download service gets started.
 * key() and idle() from AppTest send keys and let time pass.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velnerel.wotsdis.florida_en.R;
import net.velnerel.wotsdis.florida_en.WotsDisActivityFloridaEN;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Start (#5), expansion download (#4), keys and state.
 */
public class StartTest extends AppTest {

	@Test
	public void startEndsOnNearListWithMapOpened() throws Exception {
		launch();
		assertEquals(View.INVISIBLE, app.splash().getVisibility());
		ListView near = (ListView) app.findViewById(R.id.wotsDisNearList);
		assertEquals(View.VISIBLE, near.getVisibility());
		assertTrue(app.findViewById(R.id.buttonNear).isSelected());
		// The sample map is opened as one database, and its path under external storage is stored
		// in the wotsdis_0 preference.
		assertEquals(1, app.map().getNumDbs());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "wotsdis/florida.db").getPath(),
				app.getPref("wotsdis_0"));
		// No fix yet: the articles around the map's centre (Miami), nearest first.
		WikiAdapter rows = (WikiAdapter) near.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (Item item : rows.items) {
			assertTrue(item.isWiki());
			titles.add(item.title());
		}
		assertEquals(Arrays.asList("Miami", "Olympia Theater", "HistoryMiami Museum", "Freedom Tower",
				"Bayfront Park", "Bayside Marketplace", "Perez Art Museum Miami", "Lincoln Road",
				"South Pointe Park", "Miami Beach"), titles);
		NativeMapView map = app.map();
		List<Integer> ids = new ArrayList<Integer>();
		// Every map button must be a child of the map view, listed in the order of these button
		// ids.
		for (ButtonMap b : map.botonesMap) {
			assertTrue(b.getParent() == map);
			ids.add(b.id);
		}
		assertEquals(Arrays.asList(map.BotonMapCenterGPS, map.BotonMapTools, map.BotonMapRouting,
				map.BotonMapRoutingWalk, map.BotonMapView3D, map.BotonMapTopography, map.BotonMapTransit), ids);
	}

	@Test
	public void noMapAsksForDownloadWhichTheLicenceRefuses() throws Exception {
		// The splash leaves the window with the main layout, so on a device its animation never
		// ends; Robolectric would run it anyway unless frames wait for the clock.
		ShadowChoreographer.setPaused(true);
		// setup() runs the activity up to resumed. With no map file the layout shows the download
		// progress views and no map.
		controller = Robolectric.buildActivity(WotsDisActivityFloridaEN.class).setup();
		app = controller.get();
		assertNotNull(app.findViewById(R.id.progress_bar));
		assertNotNull(app.findViewById(R.id.description));
		assertNull(app.map());
		// Robolectric only records a started service, so the test builds and runs
		// WotsDisDownloader itself with the recorded intent.
		Intent i = shadowOf(app.getApplication()).getNextStartedService();
		assertEquals(WotsDisDownloader.class.getName(), i.getComponent().getClassName());
		WotsDisDownloader service = Robolectric.buildService(WotsDisDownloader.class, i).create()
				.startCommand(0, 1).get();
		// The licence is refused, so the service ends in STATE_FAILED_UNLICENSED, stops itself and
		// leaves no file under Android/obb.
		assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, service.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		String[] obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + app.getPackageName()).list();
		assertTrue(obb == null || obb.length == 0);
	}

	@Test
	public void keys() throws Exception {
		launch();
		key(KeyEvent.KEYCODE_MENU);
		Intent tools = shadowOf(app).getNextStartedActivity();
		assertEquals(WotsDisTools.class.getName(), tools.getComponent().getClassName());
		assertEquals("tools", tools.getStringExtra("type"));
		key(KeyEvent.KEYCODE_SEARCH);
		assertEquals(View.VISIBLE, app.findViewById(R.id.wotsDisSearch).getVisibility());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.wotsDisNearList).getVisibility());
		// The first Back only shows a toast. After 2100 ms the press has lapsed, so the next Back
		// only shows the toast again. A third Back 1500 ms later finishes the activity, so the
		// window lies between those two times.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(app.getString(R.string.doubleBack), ShadowToast.getTextOfLatestToast());
		idle(2100);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(app.isFinishing());
		idle(1500);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(app.isFinishing());
	}

	@Test
	public void recreatedKeepsTabArticleAndMap() throws Exception {
		launch();
		ListView near = (ListView) app.findViewById(R.id.wotsDisNearList);
		// Position 3 of the near list is Freedom Tower, as the order in the first test shows. The
		// map opened next must report latitude 25.7799.
		near.performItemClick(null, 3, 0);
		app.findViewById(R.id.buttonMap).performClick();
		NativeMapView map = app.map();
		double lat = map.lat, lon = map.lon, zoom = map.zoom;
		assertEquals(25.7799, lat, 1e-6);
		// recreate destroys the activity and builds a new instance from its saved state. That
		// instance must keep the map tab, centre and zoom, and Freedom Tower in both bug and
		// currentWiki.
		controller.recreate();
		WotsDisTabActivity again = controller.get();
		assertFalse(again == app);
		assertEquals(R.id.nativeMapView, again.idSelectedTab);
		assertEquals(View.VISIBLE, again.map().getVisibility());
		assertEquals(lat, again.map().lat, 1e-9);
		assertEquals(lon, again.map().lon, 1e-9);
		assertEquals(zoom, again.map().zoom, 1e-9);
		assertEquals("Freedom Tower", again.bug.name);
		assertEquals("Freedom Tower", again.currentWiki.name);
		// Issue 19: the state is restored once, and not again on a later return.
		assertFalse(again.canGoBack());
		again.findViewById(R.id.buttonNear).performClick();
		// A stop and restart of the same instance must leave the Near tab selected, so the saved
		// state is not applied again on resume.
		controller.pause().stop().restart().resume();
		assertEquals(R.id.wotsDisNearList, again.idSelectedTab);
		// Issue 19: the GPS status listener goes with the activity.
		GpsStatusLocationManager gps = Shadow.extract(again.getSystemService(Context.LOCATION_SERVICE));
		assertEquals(Arrays.asList(again), gps.gpsListeners);
		controller.pause().stop().destroy();
		assertTrue(gps.gpsListeners.isEmpty());
	}
}
