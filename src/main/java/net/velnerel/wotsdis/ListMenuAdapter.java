/*
 * Lists plain strings one per row, using the platform's one-line item layout with the text placed
 * in its text1 view; getView only defers to ArrayAdapter.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class ListMenuAdapter extends ArrayAdapter<String> {

	public ListMenuAdapter(Context context, String[] strs) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1, strs);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}	

	
}
