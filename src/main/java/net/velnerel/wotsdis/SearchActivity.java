/*
 * Shows a search screen whose caption, category filter and click mode come from the title,
 * category and op intent extras. The search button and the keyboard's search, go and done actions
 * both copy the typed text into the result list and call fillResults. In routing_highway mode a
 * single entry returns the stored city center as x and y. Results from nested searches are
 * forwarded unchanged, so a chain of these activities unwinds back to the first caller.
 */
package net.velnerel.wotsdis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.velnerel.wotsdis.florida_en.R;

public class SearchActivity extends Activity 
{
	/**
	 * Static and shared by all instances; onCreate appends each new SearchActivity to it.
	 */
	public static ArrayList <Activity> activityStack=new ArrayList <Activity>();

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		activityStack.add(this);
		setContentView(R.layout.search_view_layout);
		
		TextView t = (TextView) findViewById(R.id.caption);
		t.setText(getIntent().getStringExtra("title"));
		
		final SearchList list = (SearchList)findViewById(R.id.resultList);
		final String filtro=getIntent().getStringExtra("category");
		// The category string serves as both the name and the filter text, and no categories array
		// is set, so filterStr returns the category unchanged.
		list.filter=new SearchFilter(0, filtro,filtro);
		
		final WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		wotsdis.showKeyboard(true);
		
		list.setType = getIntent().getStringExtra("op");
		// op must be present, because a missing extra leaves setType null and this equals call
		// throws.
		if (list.setType.equals("routing_highway")) {
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {getString(R.string.centrarPoblacion)}));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int what, long id)
				{
					// Converts the center stored by the earlier routing_city step into map
					// coordinates and returns them as x and y in this activity's own intent.
					int [] geo = wotsdis.map().latlon2geo(wotsdis.tempCenterSearch.lat, wotsdis.tempCenterSearch.lon);
					getIntent().putExtra("x", geo[0]);
					getIntent().putExtra("y", geo[1]);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
		}

        final TextView editText = (TextView) findViewById(R.id.editText);
   	   	ImageButton forwardButton = (ImageButton) findViewById(R.id.doSearch);
   	   	forwardButton.setOnClickListener(new View.OnClickListener() {
   	   		public void onClick(View v) {
   	   			list.searchText = editText.getText().toString();
   	   	   		WotsDisTabActivity.singleton.showKeyboard(false);
   					list.fillResults();
   	   		}
   	   	});
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        { 
			@Override 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				switch (actionId) 
				{ 
				case EditorInfo.IME_ACTION_SEARCH: 
				case EditorInfo.IME_ACTION_GO: 
				case EditorInfo.IME_ACTION_DONE: 
				{
					WotsDisSearchList list = (WotsDisSearchList)findViewById(R.id.resultList);
					list.searchText = v.getText().toString();
					WotsDisTabActivity.singleton.showKeyboard(false);
					list.fillResults();
				}
				break;
				}
	 		return false;
			}
        });
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// After request code 1 returns, the stored search center is cleared whatever the result
		// code is.
		if (requestCode==1)
			WotsDisTabActivity.singleton.tempCenterSearch=null;
		
		if (resultCode != RESULT_OK)
			return;
		// A successful child result is merged into this activity's intent extras and passed up.
		// This lets the street and intersection steps started by SearchList reach the original
		// caller.
		getIntent().putExtras(data.getExtras());
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
