/*
 * Lists the streets that cross a chosen street and returns the picked crossing to the caller.
 * onCreate reads the database and entity ids from the intent. findCrossings gathers the street's
 * geometry from the map held by WotsDisTabActivity.singleton and fills two parallel lists, names
 * and points. The click handler reads both lists at the same position. The singleton and its map
 * must exist before this activity starts.
 */
package net.velnerel.wotsdis;

import java.util.ArrayList;

import net.velnerel.wotsdis.florida_en.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

/**
 * The streets that cross the street given in the extras iddb, id and ids. A pick returns RESULT_OK
 * with the crossing's x, y (geo) and name.
 */
public class WotsDisIntersectionStreet extends Activity {

	private ArrayList<String> names = new ArrayList<String>();
	/**
	 * Crossing x and y for the name at the same index in names.
	 */
	private ArrayList<int[]> points = new ArrayList<int[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intersection_street);
		setTitle(R.string.selectIntersection);
		int iddb = getIntent().getIntExtra("iddb", 0);
		int[] ids = getIntent().getIntArrayExtra("ids");
		// A single id can be passed instead of an array.
		if (ids == null)
			ids = new int[] { getIntent().getIntExtra("id", 0) };
		findCrossings(WotsDisTabActivity.singleton.map(), iddb, ids);

		ListView list = (ListView) findViewById(R.id.listaIntersecciones);
		list.setAdapter(new ListMenuAdapter(this, names.toArray(new String[names.size()])));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int what, long id) {
				// Written back into the starting intent, which is then returned as the result.
				getIntent().putExtra("x", points.get(what)[0]);
				getIntent().putExtra("y", points.get(what)[1]);
				getIntent().putExtra("name", names.get(what));
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}

	/**
	 * Each road of the primary and secondary indexes within the street's box that crosses one of
	 * its pieces gives one entry, the first crossing found for each name.
	 */
	private void findCrossings(NativeMapView map, int iddb, int[] ids) {
		ArrayList<MapEntity> street = new ArrayList<MapEntity>();
		// A bounding box over all pieces, so the road query covers only roads that can reach the
		// street.
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		for (int id : ids)
			for (MapEntity e : map.entity(iddb, id)) {
				street.add(e);
				// points interleaves x and y; stopping before length - 1 skips a trailing unpaired
				// value.
				for (int i = 0; i < e.points.length - 1; i += 2) {
					minx = Math.min(minx, e.points[i]); maxx = Math.max(maxx, e.points[i]);
					miny = Math.min(miny, e.points[i + 1]); maxy = Math.max(maxy, e.points[i + 1]);
				}
			}
		// With no geometry the lists stay empty and the screen shows no rows.
		if (street.isEmpty())
			return;
		String streetName = map.getname(ids[0], iddb);
		String indices[] = { "rindex_primary", "rindex_secondary" };
		for (String index : indices)
			for (MapEntity road : map.getentities(iddb, index, "", minx, miny, maxx, maxy)) {
				String name = map.getname(road.entid, iddb);
				// Skips unnamed roads, roads with the street's own name, and names already listed,
				// so each name appears once with its first crossing.
				if (name == null || name.equals(streetName) || names.contains(name))
					continue;
				// The box only pre-filters candidate roads; this segment test decides whether a
				// road crosses.
				int[] cross = crossing(street, road.points);
				if (cross != null) {
					names.add(name);
					points.add(cross);
				}
			}
	}

	private int[] crossing(ArrayList<MapEntity> street, int[] p) {
		for (MapEntity e : street) {
			int[] s = e.points;
			// Tests every segment of every piece against every segment of the road, so the cost
			// grows with the product of their point counts. The first intersection LineTools
			// reports wins.
			for (int i = 0; i + 3 < s.length; i += 2)
				for (int j = 0; j + 3 < p.length; j += 2) {
					int[] cross = LineTools.intersection(s[i], s[i + 1], s[i + 2], s[i + 3], p[j], p[j + 1], p[j + 2], p[j + 3]);
					if (cross != null)
						return cross;
				}
		}
		return null;
	}
}
