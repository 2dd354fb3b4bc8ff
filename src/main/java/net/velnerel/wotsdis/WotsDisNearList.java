/*
 * A list of WikiAdapter items near a location; tapping a row hands that item to the activity's
 * setDetailItem. fillNear queries WikiItem.wikiNear with a growing search radius and fills the
 * shared adapter, which it returns. The context must be a WotsDisTabActivity, since init casts it.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WotsDisNearList extends ListView {
	static final float RangeSearchNearWiki = 0.03f; 	// Radio inicial de búsqueda, en grados
	private WikiAdapter adapter;
	static final int MinimoNumeroEntidadesOk = 40;
	private WotsDisTabActivity wotsdis;
	
	void init(Context context){
		wotsdis = (WotsDisTabActivity)context;
		
		setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// The adapter is read from the AdapterView, so pos indexes the same items the rows
				// show.
				WikiAdapter wiki = (WikiAdapter)av.getAdapter();
				
				wotsdis.setDetailItem(wiki.get(pos));
			}
			
		});
		
		adapter = new WikiAdapter(wotsdis);
		setAdapter(adapter);
	}

	public WotsDisNearList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WotsDisNearList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WotsDisNearList(Context context) {
		super(context);
		init(context);
	}
	
	public WikiAdapter fillNear(Location place){
		Log.v("wotsdis", "start fillNear");
		// The radius starts at 0.03 degrees and doubles after each short result, so at most three
		// queries run, at 0.03, 0.06 and 0.12. The loop stops early once 40 or more ids come back.
		float rangeSearch = WotsDisNearList.RangeSearchNearWiki;
		// Se duplica el radio hasta encontrar suficientes entidades, con un máximo de 3 intentos
		for(int attempt=0; attempt<3; attempt++){
			long ids[] = WikiItem.wikiNear(place.getLatitude(), place.getLongitude(), rangeSearch);
			// The adapter is refilled on every attempt, so when all three fall short it keeps the
			// last, widest result. The current route's nombradas is passed when a route exists,
			// otherwise null.
			adapter.set(ids, null, (wotsdis.getRuta()!=null)?wotsdis.getRuta().nombradas:null, false);

			Log.v("WikiItems", String.format("Try %d, Items %d", attempt, ids.length));
			
			if(ids.length>=WotsDisNearList.MinimoNumeroEntidadesOk)
			{
				break;
			}
			rangeSearch *= 2.0f;
		}
		Log.v("wotsdis", "end fillNear");

		return adapter;
	}

}
