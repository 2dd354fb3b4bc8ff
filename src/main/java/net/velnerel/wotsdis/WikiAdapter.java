/*
 * Backs a ListView with a mixed list of Item subclasses built from native article ids, map search
 * hits and route points. set rebuilds the items list, sorts it and notifies the view. getView
 * reads the title, text, distance and photo from each item. getItemId returns each item's own id,
 * so a clicked row can be mapped back to its item.
 */
package net.velnerel.wotsdis;

import java.util.ArrayList;
import java.util.Collections;

import net.velnerel.wotsdis.florida_en.R;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Items of the near list, the search results and place mode: articles, map entities and named
 * route points, nearest to the search center first.
 */
class WikiAdapter extends BaseAdapter {

	private WotsDisTabActivity wotsdis;
	public ModeAdapter mode = ModeAdapter.ModeItem;
	public Item focusPlace = null;
	public ArrayList<Item> items = new ArrayList<Item>();

	public WikiAdapter(WotsDisTabActivity act) {
		wotsdis = act;
	}

	public WikiAdapter(WotsDisTabActivity act, long[] wikiIds, FindItem[] found, boolean overflow) {
		wotsdis = act;
		set(wikiIds, found, null, overflow);
	}

	/**
	 * Refills the list. An overflow adds a last row telling that there were too many results.
	 */
	public void set(long[] wikiIds, FindItem[] found, GPSPos[] routePoints, boolean overflow) {
		items.clear();
		if (wikiIds != null)
			for (long id : wikiIds)
				items.add(ItemWiki.get(id));
		if (found != null)
			for (FindItem f : found)
				items.add(new ItemMap(wotsdis, f));
		if (routePoints != null)
			for (GPSPos pos : routePoints)
				items.add(new ItemRoute(null, pos));
		// Sorted with Item's own ordering before the overflow row is appended, so that row always
		// stays at the end.
		Collections.sort(items);
		if (overflow)
			items.add(new ItemStatic(wotsdis.getString(R.string.tooManyResults), "", null, null));
		// An attached list redraws with the new rows only after this notification.
		notifyDataSetChanged();
	}

	public Item get(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are recycled, so every field below is overwritten, thumbnail included.
		if (view == null)
			view = LayoutInflater.from(wotsdis).inflate(R.layout.item_view_layout, parent, false);
		Item item = items.get(position);
		// Text may be null and is then shown as empty. The overflow row, an ItemStatic, gets no
		// distance.
		String text = item.text();
		((TextView) view.findViewById(R.id.title)).setText(item.title());
		((TextView) view.findViewById(R.id.text)).setText(text == null ? "" : text);
		((TextView) view.findViewById(R.id.distance)).setText(item instanceof ItemStatic ? "" : item.distanceStr());
		Bitmap photo = item.photo();
		ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
		thumb.setImageBitmap(photo);
		// With no photo the thumbnail is hidden and holds no bitmap, so a recycled row keeps
		// neither a previous image nor its space.
		thumb.setVisibility(photo == null ? View.GONE : View.VISIBLE);
		return view;
	}
}
