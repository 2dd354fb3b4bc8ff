/*
 * Checks the rules the app's screens rely on: great-circle distance and degree-minute-second text
 * from WikiItem, word wrapping by TextRect, and prefix lookup in WikiIndexAdapter. The wrapping
 * test reads TextRect's output by drawing onto a Canvas whose drawText only records strings, so
 * lines are seen exactly as drawn. Only the index test calls launch(), because WikiIndexAdapter is
 * built on the running activity.
 */
package net.velnerel.wotsdis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The rules the near list, the articles and the search rest on: distances, coordinate text, text
 * wrapping and the article index.
 */
public class RulesTest extends AppTest {

	@Test
	public void distancesAndCoordinateText() {
		// A degree along a meridian and a quarter of the equator, on a sphere of 6371 km.
		assertEquals(111194.9, WikiItem.latlonDistance(25, -80, 26, -80), 0.1);
		assertEquals(10007543.4, WikiItem.latlonDistance(0, 0, 0, 90), 0.1);
		assertEquals(0, WikiItem.latlonDistance(25.7743, -80.1937, 25.7743, -80.1937), 0);
		// 0.0002° of latitude is about 22.2 m and 0.0019° of longitude at 25.77° is about 190.3 m;
		// together that is about 191.5 m.
		assertEquals(191.5, WikiItem.latlonDistance(25.7743, -80.1937, 25.7745, -80.1918), 0.1);
		// 0.7743° × 60 = 46.458 gives 46', and 0.458 × 60 = 27.5 gives 27". A negative latitude
		// gives S and a negative longitude gives W, with the absolute value.
		assertEquals("25°46'27\"N", WikiItem.latToString(25.7743));
		assertEquals("80°11'37\"W", WikiItem.lonToString(-80.1937));
		assertEquals("33°51'24\"S", WikiItem.latToString(-33.8568));
		assertEquals("151°12'55\"E", WikiItem.lonToString(151.2153));
		// Seconds round up into the next minute and degree.
		assertEquals("11°00'00\"N", WikiItem.latToString(10.99999));
	}

	@Test
	public void textWrapsByWordsWithinWidthAndHeight() {
		Paint paint = new Paint();
		paint.setTextSize(20);
		// Ascent is negative, so this is the full line height. prepare is expected to return the
		// line count times it, truncated to int.
		float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
		TextRect rect = new TextRect(paint);
		String text = "Miami lies on the shore of Biscayne Bay by the Atlantic Ocean";
		// The width of three words forces several lines, and no single word is wider than one
		// line.
		int width = (int) paint.measureText("Biscayne Bay by");
		int height = rect.prepare(text, width, 1000);
		List<String> lines = lines(rect);
		assertTrue(lines.size() > 3);
		assertEquals((int) (lines.size() * lineHeight), height);
		for (String line : lines)
			assertTrue(line, paint.measureText(line) <= width);
		// Joining with single spaces gives the text back, so wrapping drops only the spaces it
		// breaks at.
		assertEquals(text, String.join(" ", lines));
		// A word longer than the line is cut; the height keeps only the lines that fit.
		rect.prepare("Supercalifragilistic", (int) paint.measureText("Super"), 1000);
		lines = lines(rect);
		assertTrue(lines.size() > 3);
		// Joined with no separator: the cut word is spread over lines with no character lost or
		// added.
		assertEquals("Supercalifragilistic", String.join("", lines));
		// A height of 2.5 lines leaves room for two, so the half line is dropped.
		assertEquals((int) (2 * lineHeight), rect.prepare(text, width, (int) (2.5 * lineHeight)));
		assertEquals(2, lines(rect).size());
	}

	@Test
	public void indexFindsTitlesByPrefix() throws Exception {
		launch();
		WikiIndexAdapter index = new WikiIndexAdapter(app, 0);
		// find gives the position of the first title that starts with the text, case ignored.
		// "miami b" gives 8 (Miami Beach), one past Miami. It gives -1 when no title starts with
		// the text, as "Museum" only appears inside titles.
		assertEquals(7, index.find("Miami"));
		assertEquals(8, index.find("miami b"));
		assertEquals(5, index.find("LAS"));
		assertEquals(0, index.find("B"));
		assertEquals(-1, index.find("Museum"));
		assertEquals(-1, index.find("Miami Beach Park"));
	}

	/** The lines the text rect draws. */
	private static List<String> lines(TextRect rect) {
		final List<String> lines = new ArrayList<String>();
		// A 1×1 bitmap is enough, since the overridden drawText collects strings and draws
		// nothing.
		rect.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				lines.add(text);
			}
		}, 0, 0);
		return lines;
	}
}
