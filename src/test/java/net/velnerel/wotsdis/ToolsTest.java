/*
 * Checks the Tools menu, the settings and the two rating prompts. It opens them from the activity
 * and reads the intents they start. Robolectric only records started activities, so next() takes
 * the latest one, and the tests build the target with buildActivity when its screen matters.
 * tools(), pick() and page() chain these steps: tap the logo, build Tools, click a row, then build
 * ReadTextActivity to read a page's html. The rating tests seed preferences before launch so that
 * the prompt is due.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.velnerel.wotsdis.florida_en.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

/**
 * Tools menu, settings and the rating prompts.
 */
public class ToolsTest extends AppTest {

	static final String Store = "market://details?id=net.velnerel.wotsdis.florida_en";
	/**
	 * Milliseconds in one day, kept long like System.currentTimeMillis, from which multiples of it
	 * are subtracted.
	 */
	static final long Day = 24L * 60 * 60 * 1000;

	@Test
	public void toolsMenuOpensFromLogoAndGear() throws Exception {
		launch();
		tapLogo();
		assertTools(next());
		app.findViewById(R.id.buttonMap).performClick();
		NativeMapView map = app.map();
		// The gear is the map button with id BotonMapTools. A down and an up at (5, 5) inside it
		// make a tap.
		for (ButtonMap b : map.botonesMap) {
			if (b.id == map.BotonMapTools) {
				b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
				b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			}
		}
		assertTools(next());
	}

	@Test
	public void toolsMenuEntries() throws Exception {
		launch();
		// This fix is what the status page reports. The coordinates print as 25°46'27"N and
		// 80°11'37"W, and the page also shows 5 m accuracy and gps as the source.
		fix(25.7743, -80.1937);
		ListView menu = tools();
		// Nine entries in this order: credits, settings, map tools, help, routes, store, mail,
		// legal, status.
		assertEquals(9, menu.getAdapter().getCount());
		assertTrue(page(menu, 0).contains(app.getString(R.string.credits)));
		assertEquals(WotsDisSettings.class.getName(), pick(menu, 1).getComponent().getClassName());
		Intent mapTools = pick(menu, 2);
		assertEquals(WotsDisTools.class.getName(), mapTools.getComponent().getClassName());
		assertEquals("map_tools", mapTools.getStringExtra("type"));
		assertTrue(page(menu, 3).contains("<h2>The tabs</h2>"));
		assertEquals(WotsDisManageRoutes.class.getName(), pick(menu, 4).getComponent().getClassName());
		Intent store = pick(menu, 5);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Store, store.getDataString());
		Intent chooser = pick(menu, 6);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped in a chooser, so it is read back from EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mapapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(page(menu, 7).contains(app.getString(R.string.legalText)));
		String status = page(menu, 8);
		assertTrue(status, status.contains("Latitude: 25°46'27\"N<br/>Longitude: 80°11'37\"W<br/>Accuracy: 5 m<br/>"));
		assertTrue(status, status.contains("Source: gps<br/>"));
		assertTrue(status, status.contains("12 articles<br/>8 photos<br/>3 cities and towns<br/>"
				+ "17 points of interest<br/>12 streets and roads<br/>33 map features in all<br/>"));
	}

	@Test
	public void settingsSavedAndApplied() throws Exception {
		launch();
		Intent i = pick(tools(), 1);
		// The main activity is paused and stopped while settings are open. autoDrive and automatic
		// mode reach it at once, while units and the scale flag show only after it resumes at the
		// end.
		controller.pause().stop();
		Activity settings = Robolectric.buildActivity(WotsDisSettings.class, i).setup().get();
		SharedPreferences prefs = app.getPrefs();
		settings.findViewById(R.id.checkUnits).performClick();
		assertEquals("imperial", prefs.getString("units", null));
		settings.findViewById(R.id.checkScale).performClick();
		assertTrue(prefs.getBoolean("hide_scale", false));
		settings.findViewById(R.id.autoDrive).performClick();
		assertTrue(prefs.getBoolean("autoDrive", false));
		assertTrue(app.bAutoDrive);
		CheckBox automatic = (CheckBox) settings.findViewById(R.id.automaticMode);
		// Automatic mode starts checked, so one click clears both the box and the app's flag.
		automatic.performClick();
		assertFalse(automatic.isChecked());
		assertFalse(prefs.getBoolean("automatic", true));
		assertFalse(app.bAutomaticMode);
		// Colours start as pastel. Selecting entry 1 stores osm and switches the map's layers. The
		// elevation spinner is visible, and its entry 1 stores high.
		assertEquals("pastel", app.map().layersName);
		((Spinner) settings.findViewById(R.id.spinnerColors)).setSelection(1);
		Spinner heights = (Spinner) settings.findViewById(R.id.spinnerElevations);
		assertEquals(View.VISIBLE, heights.getVisibility());
		heights.setSelection(1);
		idle(0);
		assertEquals("osm", prefs.getString("mapColors", null));
		assertEquals("osm", app.map().layersName);
		assertEquals("high", prefs.getString("heightColors", null));
		settings.finish();
		controller.restart().resume();
		// Imperial units: 3218 m is 2.0 mi, and 800 m is 800 / 0.9144 = 874.9 yd, shown as 875 yd.
		assertEquals("2.0 mi", app.distStr(3218));
		assertEquals("875 yd", app.distStr(800));
		assertTrue(app.bHideScale);
	}

	@Test
	public void appRaterAfterSevenLaunchesAndThreeDays() throws Exception {
		// The stored count of 6 becomes 7 with this launch, and the first launch is dated 4 days
		// back, so both thresholds are passed.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
				.putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * Day).commit();
		launch();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(app.getString(R.string.rate, app.getString(R.string.app_name)), shadowOf(dlg).getTitle());
		// Agreeing opens the store page and sets dontshowagain in the apprater preferences.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Store, next().getDataString());
		assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}

	@Test
	public void reviewAskedOfLongTimeReader() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// The first run is stored as yyyyMMddHHmmss text six days back, with 5 starts and 15
		// articles. Opening one more article from the near list brings up the review question.
		RuntimeEnvironment.getApplication().getSharedPreferences("wotsdis", 0).edit()
				.putString("counter_first_run", f.format(new Date(System.currentTimeMillis() - 6 * Day)))
				.putInt("counter_start", 5).putInt("counter_article", 15).commit();
		launch();
		((ListView) app.findViewById(R.id.wotsDisNearList)).performItemClick(null, 0, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(app.getString(R.string.askWriteReview), shadowOf(dlg).getMessage());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Store, next().getDataString());
		// Agreeing opens the store and sets reviewed in the app's preferences.
		assertTrue(app.getPrefBool("reviewed"));
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertTools(Intent i) {
		assertEquals(WotsDisTools.class.getName(), i.getComponent().getClassName());
		assertEquals("tools", i.getStringExtra("type"));
	}

	/** Taps the logo at the right of the top bar. */
	private void tapLogo() {
		View navigator = app.findViewById(R.id.wotsdis_navigator);
		// Only a down event is sent, 20 px from the right edge at mid-height. The navigator must
		// act on the down alone.
		navigator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				navigator.getWidth() - 20, navigator.getHeight() / 2, 0));
	}

	/** Opens Tools from the logo and gives its list. */
	private ListView tools() {
		tapLogo();
		Activity tools = Robolectric.buildActivity(WotsDisTools.class, next()).setup().get();
		// The Tools list is the first child of the content view.
		return (ListView) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Intent pick(ListView menu, int pos) {
		menu.performItemClick(null, pos, 0);
		return next();
	}

	/** Picks a menu entry that opens a page and gives the page's html. */
	private String page(ListView menu, int pos) {
		Intent i = pick(menu, pos);
		assertEquals(ReadTextActivity.class.getName(), i.getComponent().getClassName());
		ReadTextActivity read = Robolectric.buildActivity(ReadTextActivity.class, i).setup().get();
		// Pages are shown with loadDataWithBaseURL, whose last call gives the html.
		return shadowOf(read.getView()).getLastLoadDataWithBaseURL().data;
	}
}
