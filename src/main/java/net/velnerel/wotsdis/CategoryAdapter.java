/*
 * Adapts a Category array for a dropdown and puts a made-up "Wikipedia" entry at position 0, so
 * each adapter position is one past its index in the passed array.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class CategoryAdapter extends BaseAdapter {

	Context context;
	Category[] categories;

	public CategoryAdapter(Context c, Category[] cats) {
		context = c;

		// Has one extra slot: cats[i] lands at i+1, so an empty array yields only the Wikipedia
		// entry.
		categories = new Category[cats.length + 1];

		categories[0] = new Category("Wikipedia");

		for (int i = 0; i < cats.length; i++)
			categories[i + 1] = cats[i];

	}

	@Override
	public int getCount() {
		return categories.length;
	}

	@Override
	public Object getItem(int position) {
		return categories[position];
	}

	@Override
	public long getItemId(int position) {
		// The Wikipedia entry reports id -1, set by the Category(String) constructor.
		return categories[position].id;
	}

	@Override
	public View getView(int posicion, View view, ViewGroup parent) {

		// Reuses a recycled view and inflates the platform single-line dropdown layout only when
		// none is passed.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}

		TextView text = (TextView) view.findViewById(android.R.id.text1);

		text.setText(categories[posicion].name);

		return view;
	}

}
