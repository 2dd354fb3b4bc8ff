package net.velnerel.wotsdis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.velnerel.wotsdis.florida_en.R;

class ToolsMenuAdapter extends ArrayAdapter<ToolsMenuItem>
{
	ToolsMenuAdapter(Context c)
	{
		// The layout given to super is not used, because getView always inflates item_view_layout
		// itself.
		super(c, android.R.layout.two_line_list_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.
		if (v == null) {
			LayoutInflater i = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = i.inflate(R.layout.item_view_layout, parent, false);
		}

		TextView title = (TextView) v.findViewById(R.id.title);
		// Every item must be a non-null ToolsMenuItem.
		title.setText(getItem(position).title);

		TextView description = (TextView) v.findViewById(R.id.text);
		description.setText(getItem(position).description);
		TextView sectionHeader = (TextView) v
				.findViewById(R.id.sectionHeader);
		// The menu has no sections, so the header is collapsed to zero height.
		sectionHeader.setHeight(0);

		return v;
	}
}
