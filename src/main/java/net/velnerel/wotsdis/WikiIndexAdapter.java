/*
 * Loads every article id and title of one map database, ordered case-insensitively, into an
 * ArrayAdapter whose rows are the titles. The ids array matches those rows by position. getItemId
 * packs the database number with the id, and find locates the first title starting with a typed
 * prefix.
 */
package net.velnerel.wotsdis;

import java.util.ArrayList;

import android.widget.ArrayAdapter;

/**
 * Every article title of one map, in alphabetical order.
 */
class WikiIndexAdapter extends ArrayAdapter<String> {

	private int iddb;
	private long[] ids;

	public WikiIndexAdapter(WotsDisTabActivity wotsdis, int _iddb) {
		super(wotsdis, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<String>());
		iddb = _iddb;
		String[][] rows = wotsdis.map().query("select id, title from wiki order by title collate nocase", iddb);
		ids = new long[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ids[i] = Long.parseLong(rows[i][0]);
			add(rows[i][1]);
		}
	}

	/**
	 * The packed article id, (iddb << 32) | id.
	 */
	@Override
	public long getItemId(int position) {
		// For example, iddb 2 and id 5 give 8,589,934,597.
		return ((long) iddb << 32) | ids[position];
	}

	/**
	 * Position of the first title that starts with the prefix, ignoring case, or -1.
	 */
	public int find(String prefix) {
		// Linear scan in title order, so the first match is the alphabetically first. An empty
		// prefix matches row 0 when there is one.
		for (int i = 0; i < getCount(); i++)
			if (getItem(i).regionMatches(true, 0, prefix, 0, prefix.length()))
				return i;
		return -1;
	}
}
