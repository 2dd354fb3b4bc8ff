/*
 * Supplies the list of search categories shown to the user. The constructor builds a fixed table
 * of filters, then copies it into filters and inserts one index_N filter per database right after
 * the "place" entry. getCount, getItem, getItemId and getView all read from that array. Each row
 * reuses the shared item layout, with its section header collapsed and its thumbnail cleared.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.velnerel.wotsdis.florida_en.R;

class SearchFilterAdapter extends BaseAdapter
{
	Context context;
	SearchFilter[] filters;

	public SearchFilterAdapter (Context c)
	{
		context=c;
		
		// Entries with only a name have a null filterStr. Entries with one string pass it through,
		// and entries with an array build an in list. Ids are not in list order; getItemId returns
		// them exactly as given here.
		SearchFilter[] origen = 
		{
			new SearchFilter(0, getString(R.string.catAll)),
			new SearchFilter(1, getString(R.string.catWikipedia), "wikipedia"),
			new SearchFilter(20, getString(R.string.catStreet), "highway"),
			new SearchFilter(21, getString(R.string.catPlace), "place"),
			new SearchFilter(2, getString(R.string.catFood), new String [] {"restaurant", "fast_food", "bakkery", "butcher", "confectionary", "convenience", "greengrocer", "supermarket"}),
			new SearchFilter(3, getString(R.string.catPubs), new String [] {"bar", "nightclub", "pub", "cafe"}),
			new SearchFilter(6, getString(R.string.catBank), new String [] {"bank", "atm"}),
			new SearchFilter(7, getString(R.string.catCar), new String [] {"parking", "car_repair", "car_wash", "fuel", "taller"}),
			new SearchFilter(5, getString(R.string.catHealth), new String [] {"doctors", "hospital", "pharmacy"}),
			new SearchFilter(11, getString(R.string.catCulture), new String [] {"artwork", "books", "library", "museum", "ruins", "theatre"}),
			new SearchFilter(4, getString(R.string.catHosting), new String [] {"aparments", "hotel", "hostel", "house", "residence", "residential"}),
			new SearchFilter(12, getString(R.string.catBuildings), new String [] {"entrance", "farm", "hangar", "inmobiliary", "public_building", "roof", "sede", "shelter", "terrace", "townhall"}),
			new SearchFilter(13, getString(R.string.catMonuments), new String [] {"fountain", "viewpoint"}),
			new SearchFilter(14, getString(R.string.catEntertaiment), new String [] {"attraction", "cinema", "playground", "recreation_ground"}),
			new SearchFilter(8, getString(R.string.catShops), new String [] {"boutique", "clothes", "computer", "doityourself", "electronics", "florist", "hairdresser", "hardware", "kiosk", "marketplace", "shoes", "toys", "variety_store"}),
			new SearchFilter(9, getString(R.string.catTransport), new String [] {"bicycle", "bicycle_parking", "bicycle_rental", "bus_station", "taxi", "travel_agency"}),
			new SearchFilter(10, getString(R.string.catEducation), new String [] {"college", "kindegarten", "school", "university"}),
			new SearchFilter(15, getString(R.string.catParks), new String [] {"bench", "camp_site", "drinking_water", "garden", "park", "pinic_site"}),
			new SearchFilter(16, getString(R.string.catSports), new String [] {"golf_course", "pitch", "sports", "sports_centre", "stadium", "swimming_pool"}),
			new SearchFilter(17, getString(R.string.catSafety), new String [] {"emergency_phone", "fire_hydrant", "fire_station", "information", "police"}),
			new SearchFilter(18, getString(R.string.catWorship), new String [] {"grave_yard", "place_of_worship"}),
			new SearchFilter(19, getString(R.string.catOthers), new String [] {"collapsed", "common", "post_box", "post_office", "recycling", "telephone", "toilets", "track", "wastw_basket"})
		};
		
		
		// Sized for the fixed entries plus one slot per database. Every write below stays in
		// bounds as long as numDbs returns the same value on each call.
		filters = new SearchFilter[origen.length + WikiItem.numDbs()];
		
		// one index entry per database is inserted after the "place" filter
		int dest=0;
		// dest advances once per source entry in the loop header and once more for each inserted
		// database entry through ++dest.
		for(int src=0; src < origen.length; src++, dest++)
		{
				filters[dest] = origen[src];
				// src 3 is the "place" filter. With 22 fixed entries and 2 databases, filters has
				// 24 slots. Slots 0 to 3 hold the first four entries, slots 4 and 5 hold the index
				// entries, and fixed entry 4 onward lands at slot 6.
				if (src==3)
					for(int iddb=0; iddb<WikiItem.numDbs(); iddb++)
					{
						String title=getString(R.string.catIndex);
						// With one database the entry uses the generic index label. With more,
						// each entry is named by the last path segment of its database path, so
						// "maps/city.db" becomes "city.db". A path with no slash is kept whole,
						// because lastIndexOf returns -1.
						if (WikiItem.numDbs()>1)
						{
							title = WotsDisTabActivity.singleton.map().getDBPath(iddb);
							int bar=title.lastIndexOf('/');
							title=title.substring(bar+1);
						}
						// Database entries get ids from 100 upward and filter strings index_0,
						// index_1 and so on, matching iddb.
						filters[++dest]=new SearchFilter(100+iddb, title, String.format("index_%d", iddb));
					}
		}
	}

	private String getString(int idres)
	{
		return context.getString(idres);
	}

	@Override
	public int getCount() 
	{
		return filters.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return filters[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return filters[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// A recycled row keeps its old views, so every field is reset below to stop stale text or
		// images carrying over.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_view_layout, parent, false);
		}

		TextView sectionHeader = (TextView) v.findViewById(R.id.sectionHeader);
       // Height 0 collapses the section header, which these rows don't use.
       sectionHeader.setHeight(0);
       
       ((TextView) v.findViewById(R.id.title)).setTextColor(Color.BLACK);
       ((TextView) v.findViewById(R.id.title)).setText(filters[position].name);
       ((ImageView) v.findViewById(R.id.thumb)).setImageBitmap(null);

       return v;
	}
}
