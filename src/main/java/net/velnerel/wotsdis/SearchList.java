/*
 * Changes how the search result list handles clicks so a route endpoint is picked in two steps.
 * Choosing a city opens a nested street search around it, and choosing a street opens the
 * intersection screen for that street. setType comes from SearchActivity's op extra, and any other
 * value falls back to the parent's click handling.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import net.velnerel.wotsdis.florida_en.R;

class SearchList extends WotsDisSearchList
{
	public String setType;
	public SearchList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDefaultClick()
	{
		// The list's context must be a SearchActivity, so nested screens report back through its
		// onActivityResult.
		final SearchActivity searchActivity = (SearchActivity)getContext();
		if (setType.equals("routing_city"))
		{
			setOnItemClickListener(new OnItemClickListener() {
			         @Override
			         public void onItemClick(AdapterView<?> parent, View view, int what,
			        		 long id) 
			         {
			        	 Item i = (Item)getAdapter().getItem(what);
			        	 
			     		// Stored on the shared activity so the nested street search can offer
			     		// centering on this city.
			     		wotsdis.tempCenterSearch = new Position(i.lat, i.lon);
			     		
			     		Intent intent = new Intent(wotsdis, SearchActivity.class);
			     		intent.putExtra("category", "highway");
			     		intent.putExtra("op", "routing_highway");
			     		intent.putExtra("title", wotsdis.getString(R.string.searchStreet));
						searchActivity.startActivityForResult(intent, 2);
			         }
			});
		} else if (setType.equals("routing_highway"))
		{
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int what, long id) 
				{
					ItemMap i = (ItemMap)getAdapter().getItem(what); 
					Intent res = new Intent(getContext(), WotsDisIntersectionStreet.class);
					// The item id packs the database index into its high 32 bits and the index
					// within that database into the low 32. For example, id 0x0000000200000005
					// gives iddb 2 and id 5.
					int iddb = (int)(i.id >> 32);
					int idx = (int) i.id;
					res.putExtra("iddb", iddb);
					res.putExtra("id", idx);
					res.putExtra("ids", i.ids);
					searchActivity.startActivityForResult(res,3);
				}
			});
		} else
		{
			super.setDefaultClick();
		}
	}

}
