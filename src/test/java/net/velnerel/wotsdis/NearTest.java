/*
 * Covers the near list, the article page and its speech. The tests feed GPS fixes and taps into
 * the launched app, then read back the list rows, the html last loaded into the WebView, files in
 * the cache folder and the text recorded by Robolectric's shadow TextToSpeech. A route file opened
 * with an ACTION_VIEW intent adds its named waypoints to the near list beside the articles. tap()
 * picks a row by title, link() follows an internal link and touchNavigator() presses the navigator
 * bar. speaker() reads app.speech, so it runs after launch().
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.velnerel.wotsdis.florida_en.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The near list, reading an article and its speech (jobs 3, 4 and 5; issues 10 and 11).
 */
public class NearTest extends AppTest {

	/**
	 * The fix most tests start from; the Miami article lies there.
	 */
	static final double MiamiLat = 25.7743, MiamiLon = -80.1937;
	/**
	 * Miami's article as it is queued for speech, split into sentences: the title joined to the
	 * first sentence, then each further sentence with its leading space.
	 */
	static final String[] MiamiSpeech = { "Miami, Miami is a coastal city in southeast Florida, on the shore of Biscayne Bay.",
			" Its downtown grew around Flagler Street and Biscayne Boulevard.",
			" The MacArthur Causeway links it to Miami Beach across the bay." };

	@Test
	public void nearListShowsArticlesAndRoutePointsNearestFirst() throws Exception {
		// A route with a named point between Miami and the Olympia Theater, opened from another app.
		File gpx = new File(Environment.getExternalStorageDirectory(), "walk.gpx");
		// The route file is written to external storage and opened with an ACTION_VIEW intent at
		// launch, the way another app would hand it over.
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version='1.0'?><gpx version='1.1' xmlns='http://www.topografix.com/GPX/1/1'>"
					+ "<wpt lat='25.7744' lon='-80.1927'><name>Flagler corner</name></wpt><wpt lat='25.7800' lon='-80.1900'/></gpx>");
		}
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
		fix(MiamiLat, MiamiLon);
		app.findViewById(R.id.buttonNear).performClick();
		ListView near = (ListView) app.findViewById(R.id.wotsDisNearList);
		// Rows are ordered by distance from the fix: Miami at the fix, the route's point about 100
		// m east, then the articles further out. The route's unnamed waypoint does not appear.
		assertEquals(Arrays.asList("Miami", "Flagler corner", "Olympia Theater", "HistoryMiami Museum", "Freedom Tower",
				"Bayfront Park", "Bayside Marketplace", "Perez Art Museum Miami", "Lincoln Road", "South Pointe Park",
				"Miami Beach"), titles(near));
		tap(near, "Olympia Theater");
		// Tapping a row switches to the article tab and loads that article's html.
		assertEquals(R.id.articleTextView, app.idSelectedTab);
		assertTrue(html().contains("<h1>Olympia Theater</h1>"));
	}

	@Test
	public void articleShowsTextAndPhotosAndBackWalksThroughRead() throws Exception {
		launch();
		fix(MiamiLat, MiamiLon);
		tap((ListView) app.findViewById(R.id.wotsDisNearList), "Miami");
		// Title, both photos as thumbnails, the article's html with its photo, then the gallery.
		File skyline = new File(app.getCacheDir(), "0_1_miami_skyline.png"), flag = new File(app.getCacheDir(), "0_2_miami_flag.png");
		// Both photos are written into the cache folder as thumbnails, 16 and 8 pixels wide.
		assertEquals(16, decode(skyline).getWidth());
		assertEquals(8, decode(flag).getWidth());
		// Articles keep their html for the process, whose cache folder each test changes: only
		// the photos' names are compared.
		String img = "<span class='galleryitem'><img src=\"", page = html().replaceAll("\"[^\"]*/(0_\\d_)", "\"$1");
		// The regex drops each src path up to the file name, so
		// "\"/some/dir/0_1_miami_skyline.png" becomes "\"0_1_miami_skyline.png". The page must
		// start with the title and a thumbnail strip, show the skyline again inside the text, and
		// end with the gallery.
		assertTrue(page.contains("<h1>Miami</h1>" + img + skyline.getName() + "\"/></span>" + img + flag.getName()
				+ "\"/></span><br/><p><b>Miami</b> is"));
		assertTrue(page.contains("<p><img src=\"" + skyline.getName() + "\"/></p>"));
		assertTrue(page.contains(img + skyline.getName() + "\"/></span>" + img + flag.getName() + "\"/></span></body></html>"));
		// Issue 10: Miami, then two links; back shows Freedom Tower, then Miami, then the logo.
		link("wd:Freedom%20Tower");
		link("wd:Perez%20Art%20Museum%20Miami");
		assertTrue(html().contains("<h1>Perez Art Museum Miami</h1>"));
		// Each followed link pushes a page. The back arrow walks back through those pages; once
		// none is left, canGoBack() is false and the right button shows the logo.
		backArrow();
		assertTrue(html().contains("<h1>Freedom Tower</h1>"));
		assertTrue(app.canGoBack());
		backArrow();
		assertTrue(html().contains("<h1>Miami</h1>"));
		assertFalse(app.canGoBack());
		assertTrue(app.navigator.buttonRight.sameAs(app.getBitmap(R.drawable.logo)));
	}

	@Test
	public void speechSentenceBySentenceMuteAndVolumeKeys() throws Exception {
		launch();
		ShadowTextToSpeech tts = speaker();
		fix(MiamiLat, MiamiLon);
		tap((ListView) app.findViewById(R.id.wotsDisNearList), "Miami");
		// Each sentence is queued in order with QUEUE_ADD, in English, and the current article's
		// id is the utterance id.
		assertEquals(Arrays.asList(MiamiSpeech), tts.getSpokenTextList());
		assertEquals("en", tts.getCurrentLanguage().getLanguage());
		assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
		assertEquals(String.valueOf(app.currentIdwiki), ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		// The mute button stops the speech and, pressed again, reads the article again.
		touchNavigator(app.navigator.marginRight() + 2);
		assertTrue(tts.isStopped());
		touchNavigator(app.navigator.marginRight() + 2);
		// The second press queues the three sentences again, so six are recorded and the last is
		// the third sentence.
		assertEquals(6, tts.getSpokenTextList().size());
		assertEquals(MiamiSpeech[2], tts.getLastSpokenText());
		// The volume key pressed at zero stops it and shows the muted icon. (Robolectric's audio manager
		// never lowers a stream to zero nor raises it from zero, so the volume is set to zero.)
		volume(0);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(tts.isStopped());
		assertTrue(app.navigator.buttonLeft.sameAs(app.getBitmap(R.drawable.muted)));
	}

	@Test
	public void automaticModeOpensTheNextArticleWhenSpeechEnds() throws Exception {
		// The automatic preference is committed before launch so that it is read at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("wotsdis", Context.MODE_PRIVATE).edit()
				.putBoolean("automatic", true).commit();
		// A route's named point 22 m from Miami, with no text.
		File gpx = new File(Environment.getExternalStorageDirectory(), "walk.gpx");
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version='1.0'?><gpx version='1.1' xmlns='http://www.topografix.com/GPX/1/1'>"
					+ "<wpt lat='25.7745' lon='-80.1937'><name>Fountain</name></wpt></gpx>");
		}
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
		ShadowTextToSpeech tts = speaker();
		// Issue 19: an article read before any fix ends without opening another.
		tap((ListView) app.findViewById(R.id.wotsDisNearList), "Freedom Tower");
		idle(0);
		// heard counts the sentences spoken so far, so the later checks look only at what follows.
		int heard = tts.getSpokenTextList().size();
		// The first fix opens the nearest article, Miami, and speaks it.
		locate(MiamiLat, MiamiLon, 0);
		assertEquals(R.id.articleTextView, app.idSelectedTab);
		assertTrue(html().contains("<h1>Miami</h1>"));
		// Issue 19: the fountain, as near, waits for the end of Miami's speech.
		assertEquals(Arrays.asList(MiamiSpeech), tts.getSpokenTextList().subList(heard, tts.getSpokenTextList().size()));
		// The fountain has no text, so only its name with a full stop is spoken, after Miami's
		// sentences and once the looper runs.
		idle(0);
		assertEquals("Fountain.", tts.getLastSpokenText());
		// The id of the last utterance is kept so that its end can be signalled by hand.
		String utterance = ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
		// Issue 11: at the Olympia Theater, 5 s later, the near list stays; the end of Miami's speech opens it.
		fix(25.7745, -80.1918, 5);
		assertTrue(html().contains("<h1>Miami</h1>"));
		// Calling the listener's onDone with that id stands for the end of the speech. The article
		// for the new fix, the Olympia Theater, then opens and its last sentence is spoken last.
		tts.getUtteranceProgressListener().onDone(utterance);
		idle(0);
		assertTrue(html().contains("<h1>Olympia Theater</h1>"));
		assertEquals(" It still hosts concerts and plays.", tts.getLastSpokenText());
	}

	/** The device speaks English, its volume half up. */
	private ShadowTextToSpeech speaker() {
		// The shadow reports English as available. Volume 7 is above zero, so the speech is not
		// muted.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		volume(7);
		return shadowOf(app.speech);
	}

	private void volume(int v) {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
	}

	private static Bitmap decode(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	private String html() {
		// The html passed to the last loadDataWithBaseURL call on the article WebView.
		return shadowOf(app.webView).getLastLoadDataWithBaseURL().data;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// The rows are Items; their titles are read in adapter order.
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((Item) list.getItemAtPosition(i)).title());
		return titles;
	}

	/** Taps the row with the title. */
	static void tap(ListView list, String title) {
		int i = titles(list).indexOf(title);
		if (i < 0)
			fail(title + " not listed");
		// The row's view is found relative to the first visible row, and the click goes through
		// the list's listener with the row's id.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	private void link(String url) {
		// The WebViewClient must take over wd: links itself instead of letting the WebView load
		// them.
		assertTrue(app.webView.getWebViewClient().shouldOverrideUrlLoading(app.webView, url));
	}

	private void backArrow() {
		// The back arrow sits at the right end of the navigator, mirroring the mute button's place
		// on the left.
		touchNavigator(app.navigator.getWidth() - app.navigator.marginRight() - 2);
	}

	private void touchNavigator(int x) {
		// Only a down event is sent, at half the navigator's height, and it is recycled after
		// dispatch. idle(0) then runs what the press posts.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, app.navigator.getHeight() / 2, 0);
		app.navigator.dispatchTouchEvent(down);
		down.recycle();
		idle(0);
	}
}
