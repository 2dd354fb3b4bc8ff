/*
 * Wraps a string into lines that fit a width and a height using one Paint, then draws those lines.
 * prepare must run before draw: it fills the lines list and lineHeight that draw reads. Each call
 * replaces the lines from the previous call.
 */
package net.velnerel.wotsdis;

import java.util.ArrayList;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text wrapped by words into the lines that fit a box, drawn with the given paint.
 */
class TextRect {

	private Paint paint;
	private ArrayList<String> lines = new ArrayList<String>();
	private float lineHeight;

	public TextRect(Paint p) {
		paint = p;
	}

	/**
	 * Breaks the text into lines no wider than maxWidth (a longer word is cut), and keeps only as
	 * many as fit in maxHeight. Returns the height used.
	 */
	public int prepare(String text, int maxWidth, int maxHeight) {
		lines.clear();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so this is the full line height: ascent -15 and descent 5 give 20.
		lineHeight = fm.descent - fm.ascent;
		// Whole lines only. maxHeight 50 with that height gives 2 lines, and a maxHeight under one
		// line gives 0.
		int maxLines = (int) (maxHeight / lineHeight);
		String rest = text == null ? "" : text.trim();
		while (rest.length() > 0 && lines.size() < maxLines && maxWidth > 0) {
			// breakText gives how many leading characters fit. At least 1 is taken so the loop
			// always advances, even when a single character is wider than maxWidth.
			int n = Math.max(1, paint.breakText(rest, true, maxWidth, null));
			int end = n;
			if (n < rest.length()) {
				// Cut at the last space at or before the fit point. With no space after index 0,
				// the word is cut where it stops fitting.
				int space = rest.lastIndexOf(' ', n);
				if (space > 0)
					end = space;
			}
			lines.add(rest.substring(0, end).trim());
			rest = rest.substring(end).trim();
		}
		// Lines actually used times the line height, which can be less than maxHeight.
		return (int) (lines.size() * lineHeight);
	}

	public void draw(Canvas c, int left, int top) {
		// The first baseline sits one ascent below top, so the glyphs start at top.
		float y = top - paint.getFontMetrics().ascent;
		for (String line : lines) {
			c.drawText(line, left, y, paint);
			y += lineHeight;
		}
	}
}
