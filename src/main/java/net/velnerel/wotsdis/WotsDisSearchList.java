/*
 * A ListView that shows search results, categories, a filter menu and a place drill-down, swapping
 * its adapter and item click listener for each view. Searches join wiki ids from
 * WikiItem.wikiSearchWiki with map entities from the activity's map, merging several categories
 * and marking overflow when any single query reaches MaxEntities. The chosen SearchFilter and
 * searchText together decide in fillResults whether an index list, a nearby search or a text
 * search is shown. Each setAdapter call also pushes the adapter onto searchStack, which set and
 * the category view clear first. Several methods cast getAdapter() to one adapter type, so they
 * must only run while that kind of adapter is shown.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisSearchList extends ListView {
	
	/**
	 * Limit passed to each map query; a result array of this length or more marks the list as
	 * overflowing.
	 */
	public static final int MaxEntities = 500; 
	
	private boolean bFilter = false;
	
    /**
     * Read once when the view is constructed, so if the singleton is not yet set it stays null
     * here.
     */
    WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
    
    /**
     * Every adapter passed to setAdapter is appended; only clearStack empties it.
     */
    ArrayList<BaseAdapter> searchStack = new ArrayList<BaseAdapter>();  //para probar para atras y para adelante
    
    /**
     * Written by selectedPlace from the tapped item's coordinates.
     */
    public double focusLat, focusLon;  //posicion del lugar seleccionado
    
    public SearchFilter filter = null;
	
	public WotsDisSearchList(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	/**
	 * Shows botonabajo while the filter menu is open (fillFilter passes true) and botonarriba once
	 * results are shown (fillResults passes false).
	 */
	public void setBFilter(boolean flag ) {
		bFilter = flag;
		ImageButton button = (ImageButton)wotsdis.findViewById(R.id.buttonFilterSearch);
		button.setImageDrawable(getResources().getDrawable(bFilter? R.drawable.botonabajo : R.drawable.botonarriba));
		
	}
	
	public boolean getBFilter() {
		return bFilter;
	}
	
    /**
     * The stack grows by one per call, including filter menus and place drill-downs, until
     * clearStack runs.
     */
    public void setAdapter(BaseAdapter adap) {
    	super.setAdapter(adap);
    	searchStack.add(adap);
    }

    public void clearStack() {
    	searchStack.clear();
    }
    
    /**
     * The listener casts to WikiAdapter; in place mode a tap drills into selectedPlace instead of
     * running the item's own click.
     */
    public void setDefaultClick() {
        setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adap, View view, int index, long id) {
        		final WotsDisTabActivity act = WotsDisTabActivity.singleton;
        		WikiAdapter wiki = (WikiAdapter) adap.getAdapter();
        		Item item = wiki.get(index);
        		if (wiki.mode == ModeAdapter.ModePlace)
        			selectedPlace(item);
        		else
        			item.click(act);
            }
        });
    }
    
    
    /**
     * Empty text makes fillResults run a nearby search around the search center; any other text
     * runs a whole-map text search.
     */
    public String searchText = "";
   
    /**
     * Starts a fresh stack. Either array may be null: search passes null wikis for a map-only
     * category and null found for "wikipedia".
     */
    public void set(long wiki[], FindItem found[], boolean overflow) {
    	clearStack();
		setAdapter(new WikiAdapter(wotsdis, wiki, found, overflow));   
		setDefaultClick();
		invalidate();
    }
    
    /**
     * Unlike set, keeps the existing stack, and the adapter gets no wiki ids.
     */
    public void setPlaces(FindItem found[], boolean overflow) {
		WikiAdapter adapter = new WikiAdapter(wotsdis, null, found, overflow); 
		adapter.mode = ModeAdapter.ModePlace;
		setAdapter(adapter);
		setDefaultClick();
		invalidate();
    }
    
    public void searchWikipedia(String texto, double lat, double lon, double range) {
    	 long wikis[] = WikiItem.wikiSearchWiki(texto, lat, lon, range);
    	 set(wikis, null, false);
    }
    
    /**
     * A null category searches both sources, "wikipedia" only the wiki, and any other only the
     * map. Map queries use a third of the range as radius while the wiki uses all of it, e.g.
     * range 0.03 gives mapRange 0.01.
     */
    public void search(String texto, String category, double lat, double lon, double range) {
    	long wikis[] = null;
    	FindItem found[] = null;
    	double mapRange = range/3;
    	
    	if (category == null || category.equals("wikipedia")) {
    		wikis = WikiItem.wikiSearchWiki(texto, lat, lon, range);
    	}
		
    	boolean overflow = false;
    	
		if (category == null || !category.equals("wikipedia")) {
			ArrayList<FindItem> lista = new ArrayList<FindItem>();
			
			// The length is read directly, so find must return an array and not null.
			found = WotsDisTabActivity.singleton.map().find(texto, category, lat, lon, mapRange, MaxEntities);
			if (found.length >= MaxEntities)
				overflow = true;
			for (FindItem f : found)
				lista.add(f);
			
			// Results are appended in the order given category, "place", "highway", with no
			// removal of duplicates, so the merged list can hold up to three times MaxEntities.
			if (category == null) {
				// si la categoria es nula tambien buscamos en "place" y en "highway"
				found = WotsDisTabActivity.singleton.map().find(texto, "place", lat, lon, mapRange, MaxEntities);
				if (found.length >= MaxEntities)
					overflow = true;
				for (FindItem f : found)
					lista.add(f);
				
				found = WotsDisTabActivity.singleton.map().find(texto, "highway", lat, lon, mapRange, MaxEntities);
				if (found.length >= MaxEntities)
					overflow = true;
				for (FindItem f : found)
					lista.add(f);
			}
			found = new FindItem[lista.size()];
			for (int i=0; i<lista.size(); i++)
				found[i] = lista.get(i);
		}
    	set(wikis, found, overflow);
    }
    
    /**
     * Same merging as the radius version, but the map search is not bound to a position and the
     * wiki search uses a fixed center 0,0 and range 10.0.
     */
    public void search(String texto, String category) {
    	long wikis[] = null;
    	FindItem found[] = null;
    	
    	if (category == null || category.equals("wikipedia")) {
    		wikis = WikiItem.wikiSearchWiki(texto, 0.0, 0.0, 10.0);
    	}
		
    	boolean overflow = false;
    	
		if (category == null || !category.equals("wikipedia")) {
			ArrayList<FindItem> lista = new ArrayList<FindItem>();
			
			found = WotsDisTabActivity.singleton.map().search(texto, category, MaxEntities);
			if (found.length >= MaxEntities)
				overflow = true;
			for (FindItem f : found)
				lista.add(f);
			
			if (category == null) {
				// si la categoria es nula tambien buscamos en "place" y en "highway"
				found = WotsDisTabActivity.singleton.map().search(texto, "place", MaxEntities);
				if (found.length >= MaxEntities)
					overflow = true;
				for (FindItem f : found)
					lista.add(f);
				
				found = WotsDisTabActivity.singleton.map().search(texto, "highway", MaxEntities);
				if (found.length >= MaxEntities)
					overflow = true;
				for (FindItem f : found)
					lista.add(f);
			}
			found = new FindItem[lista.size()];
			for (int i=0; i<lista.size(); i++)
				found[i] = lista.get(i);
		}
    	set(wikis, found, overflow);
    }
    
    //categorias
    Category categories[];
    /**
     * The new listener does nothing, replacing whatever click handling the previous view had.
     */
    public void set(Category cats[]) {
    	categories = cats;
    	clearStack();
		setAdapter(new CategoryAdapter(wotsdis, categories));
		setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adap, View view, int index, long id) {
            }
        });
    	
    }
    
    
    public void fillCategories() {
        Category cats[] = WotsDisTabActivity.singleton.map().categories();
        set(cats);
    }
    
    
    //filtro
    public void fillFilter() {
    	// The menu adapter is pushed without clearing the stack; a tap stores the chosen
    	// SearchFilter and runs fillResults at once.
    	setBFilter(true);
		setAdapter(new SearchFilterAdapter(wotsdis));
		setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adap, View view, int index, long id) {
        		SearchFilterAdapter filters = ((SearchFilterAdapter)adap.getAdapter());
        		filter = (SearchFilter)filters.getItem(index);
        		fillResults(); 
            }
        });
    }
    
    /**
     * Index mode means the current filter string begins with "index".
     */
    public boolean isIndex() {
    	 String f = (filter!=null)? filter.filterStr() : null;
    	 return f != null && f.startsWith("index");
    }
    
    /**
     * Only acts in index mode, where the adapter must be a WikiIndexAdapter; it selects one row
     * above the match, e.g. a match at 5 selects row 4.
     */
    public void onTextChanged(String s) {
    	if (isIndex()) {
    		WikiIndexAdapter adapter = ((WikiIndexAdapter)getAdapter());
    		int pos = adapter.find(s);
    		if (pos >= 0)
    			setSelection(pos-1);
    	}
    }
    
    public void fillResults() {
    	setBFilter(false);
    	String filterStr = (filter!=null)? filter.filterStr() : null;
    	if (isIndex()) {
    		int index = 0;
    		// The number after the first underscore picks the index, e.g. "index_3" gives 3; with
    		// no underscore it stays 0, and a non-numeric suffix makes parseInt throw.
    		int pos = filterStr.indexOf('_');
    		if (pos >= 0)
    			index = Integer.parseInt(filterStr.substring(pos+1));
    		
    		setAdapter(new WikiIndexAdapter(wotsdis, index));
    		setOnItemClickListener(new OnItemClickListener() {
            	public void onItemClick(AdapterView<?> adap, View view, int index, long id) {
            		WikiIndexAdapter wiki = (WikiIndexAdapter) adap.getAdapter();
            		long idwiki = wiki.getItemId(index);
            		ItemWiki item = ItemWiki.get(idwiki);
                    item.click(wotsdis);
                }   
            });

    	} else {
    		// The nearby search uses range 0.03, so map entities within 0.01 of the search center.
    		if (searchText.equals(""))
    			search(searchText, filterStr, wotsdis.getSearchCenterLatitude(), wotsdis.getSearchCenterLongitude(), 0.03);
    		else
    			search(searchText, filterStr);
    	}
    }
    
    //marcadores predefinidos
    public void centerFocusPlace() {
		// selectedPlace hands this method by reflection to an ItemStatic row, with this view as
		// target.
		wotsdis.setDetailItem(focusPlace());
    }

    /**
     * Place mode without a focus is the top-level place list; roadMode is the same mode after a
     * place was chosen. Both throw ClassCastException if the adapter is not a WikiAdapter.
     */
    public boolean placeMode() {
    	WikiAdapter adapter = (WikiAdapter) getAdapter();
    	return adapter.mode==ModeAdapter.ModePlace && adapter.focusPlace==null;
    }
    
    public boolean roadMode() {
    	WikiAdapter adapter = (WikiAdapter) getAdapter();
    	return adapter.mode==ModeAdapter.ModePlace && adapter.focusPlace != null;
    }
    
    public Item focusPlace() {
    	WikiAdapter adapter = (WikiAdapter) getAdapter();
    	return adapter.focusPlace;
    }
    
    /**
     * focusLat and focusLon are updated before the adapter is built, so if getMethod throws they
     * still change while the list stays as it was.
     */
    public void selectedPlace(Item item) {
    	try {
    		focusLat = item.lat;
    		focusLon = item.lon;
    		WikiAdapter adapter = new WikiAdapter(wotsdis);
    		adapter.mode = ModeAdapter.ModePlace;
    		adapter.focusPlace = item;
    		// The row's method is found by name with getMethod, which only sees public methods, so
    		// renaming centerFocusPlace or making it non-public lands in the catch block.
    		adapter.items.add(
    				new ItemStatic(
    						String.format(wotsdis.getString(R.string.centerPlace), item.name),  //nombre
    						wotsdis.getString(R.string.desCenterPlace),  //descripcion
    						this, //esta clase
    						getClass().getMethod("centerFocusPlace")  //centerFocusPlace de esta clase
    				));
    		setAdapter(adapter);
    		setDefaultClick();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Leaves focusPlace null so placeMode() returns true; the single row calls the activity's
     * public showPlaceHelp.
     */
    public void setPlaceMode() {
    	try {
    		WikiAdapter adapter = new WikiAdapter(wotsdis);
    		adapter.mode = ModeAdapter.ModePlace;
    		final WotsDisTabActivity act = WotsDisTabActivity.singleton;
    		adapter.items.add(new ItemStatic(wotsdis.getString(R.string.place), wotsdis.getString(R.string.desPlace), act, act.getClass().getMethod("showPlaceHelp")));
    		setAdapter(adapter);
    		setDefaultClick();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
