/*
 * Drives the Search tab through the activity's views: the search and filter buttons, the edit
 * field and the result list, whose rows are Item or SearchFilter objects. The helpers read row
 * labels from the list's adapter and tap a row by clicking its visible child view. They read the
 * opened article from the last html loaded into the web view.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.velnerel.wotsdis.florida_en.R;

import org.junit.Test;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The Search tab: text search and its filters (jobs 6 and 7).
 */
public class SearchTest extends AppTest {

	@Test
	public void textSearchListsWikiAndMapHitsAndOpensOne() throws Exception {
		launch();
		app.findViewById(R.id.buttonSearch).performClick();
		// No text: what lies around the search centre, the map's centre in Miami.
		assertTrue(labels().containsAll(Arrays.asList("Miami", "Olympia Theater", "Flagler Street Cafe", "First Flagler Bank")));
		// Miami Beach lies outside the 0.03° box around the centre.
		assertFalse(labels().contains("Miami Beach"));
		assertEachRowOnce();
		for (int i = 0; i < list().getCount(); i++) {
			Item item = (Item) list().getItemAtPosition(i);
			// Each row shown with no text must be within 0.03° of the search centre in both
			// latitude and longitude, a box and not a circle.
			assertTrue(item.title(), Math.abs(item.lat - app.getSearchCenterLatitude()) <= 0.03
					&& Math.abs(item.lon - app.getSearchCenterLongitude()) <= 0.03);
		}
		EditText edit = (EditText) app.findViewById(R.id.editText);
		edit.setText("miami");
		// Runs the search as the keyboard's search key would.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		List<String> all = Arrays.asList("Miami", "HistoryMiami Museum", "Perez Art Museum Miami", "Miami Beach");
		// Rows are split by isWiki, so a title may appear once as an article and once as a map
		// item. Each side must be exactly these four titles.
		HashSet<String> wiki = new HashSet<String>(), map = new HashSet<String>();
		for (int i = 0; i < list().getCount(); i++) {
			Item item = (Item) list().getItemAtPosition(i);
			(item.isWiki() ? wiki : map).add(item.title());
		}
		assertEquals(new HashSet<String>(all), wiki);
		assertEquals(new HashSet<String>(all), map);
		assertEachRowOnce();
		// Only the article row of Miami Beach is tapped, not the map row with the same title.
		for (int i = 0; i < list().getCount(); i++)
			if (((Item) list().getItemAtPosition(i)).isWiki() && labels().get(i).equals("Miami Beach"))
				tap(i);
		// Tapping an article switches to the article tab and loads its page.
		assertEquals(R.id.articleTextView, app.idSelectedTab);
		assertTrue(html().contains("<h1>Miami Beach</h1>"));
	}

	@Test
	public void filterPicksCategoryAndIndexJumpsToTitle() throws Exception {
		launch();
		app.findViewById(R.id.buttonSearch).performClick();
		app.findViewById(R.id.buttonFilterSearch).performClick();
		// The filter list replaces the results: 23 rows, with these fixed entries ahead of the
		// categories.
		assertEquals(23, list().getCount());
		assertEquals(Arrays.asList("All", "Wikipedia articles", "Streets and roads", "Cities and places", "Index"), labels().subList(0, 5));
		// Picking a category lists only its map items.
		tap(labels().indexOf("Banks and cash machines"));
		assertEquals(Arrays.asList("First Flagler Bank", "Flagler Street ATM"), labels());
		app.findViewById(R.id.buttonFilterSearch).performClick();
		tap(labels().indexOf("Index"));
		// Index lists every article title in alphabetical order, the order WikiIndexAdapter.find
		// counts in (see RulesTest).
		assertEquals(Arrays.asList("Bayfront Park", "Bayside Marketplace", "Fort Lauderdale", "Freedom Tower", "HistoryMiami Museum",
				"Las Olas Boulevard", "Lincoln Road", "Miami", "Miami Beach", "Olympia Theater", "Perez Art Museum Miami",
				"South Pointe Park"), labels());
		// Typing scrolls the list to the first title that starts with the text.
		EditText edit = (EditText) app.findViewById(R.id.editText);
		// Keys are sent one at a time from the virtual keyboard, so the field sees typing rather
		// than setText. idle(0) runs before the scroll position is read.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("las".toCharArray()))
			edit.dispatchKeyEvent(key);
		idle(0);
		assertTrue(list().getFirstVisiblePosition() > 0);
		// "las" matches Las Olas Boulevard at position 5, which must now be on screen.
		assertTrue(list().getFirstVisiblePosition() <= 5 && 5 <= list().getLastVisiblePosition());
		tap(5);
		assertTrue(html().contains("<h1>Las Olas Boulevard</h1>"));
	}

	private ListView list() {
		return (ListView) app.findViewById(R.id.resultList);
	}

	/** The text each row shows first. */
	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			Object row = list().getItemAtPosition(i);
			// Items show their title, filters their name, and any other row its toString.
			labels.add(row instanceof Item ? ((Item) row).title() : row instanceof SearchFilter ? ((SearchFilter) row).name : row.toString());
		}
		return labels;
	}

	/** No article and no map item is listed twice. */
	private void assertEachRowOnce() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			Item item = (Item) list().getItemAtPosition(i);
			rows.add((item.isWiki() ? "article " : "map ") + item.title());
		}
		// Rows are keyed by kind and title, so a repeat makes the set smaller than the list. The
		// message prints all rows.
		assertEquals(rows.toString(), new HashSet<String>(rows).size(), rows.size());
	}

	private void tap(int i) {
		assertTrue(i >= 0);
		// getChildAt counts only visible children, hence the subtraction. A row that is off screen
		// gives a null view.
		list().performItemClick(list().getChildAt(i - list().getFirstVisiblePosition()), i, list().getItemIdAtPosition(i));
		idle(0);
	}

	private String html() {
		// The page is shown with loadDataWithBaseURL, so the shadow's last such call holds its
		// html.
		return shadowOf(app.webView).getLastLoadDataWithBaseURL().data;
	}
}
