/*
 * Builds the map's context menu at construction time; each entry is a MapMenuItem bound by name to
 * a no-argument method on the map or the activity. Entries to clear the search centre, delete a
 * mark, simulate a route or stop the simulator appear only if a search centre, a mark, a routing
 * path or a simulator exists at that moment. Rows use the app's item layout with the section
 * header collapsed.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.velnerel.wotsdis.florida_en.R;

class MenuAdapter extends ArrayAdapter<MapMenuItem> {
    GPSPos mark;
    Context context;

    public MenuAdapter(Context _context, GPSPos _mark) {
        super(_context,android.R.layout.two_line_list_item);
        context = _context;
        WotsDisTabActivity wotsdis = (WotsDisTabActivity) context;

        // map() is read now, so each entry stays bound to the map object present when the menu is
        // built.
        add( new MapMenuItem(context,R.string.centerAroundThisPoint, R.string.centerAroundDescription)
                .set(wotsdis.map(),"setCenterPoint"));

        if (wotsdis.centerSearch!= null)
            add( new MapMenuItem(context,R.string.deleteSearchCenter, R.string.deleteSearchCenterDescription)
                    .set(wotsdis,"deleteCenterSearch"));

        // The delete-mark entry lands after the search-centre entries and before the mark-setting
        // ones.
        if (_mark != null) setMark(wotsdis,_mark);

        add( new MapMenuItem(context,R.string.markCar, R.string.markCarDescription)
                .set(wotsdis.map(),"setMarkCar"));
        add( new MapMenuItem(context,R.string.markHome, R.string.markHomeDescription)
                .set(wotsdis.map(),"setMarkHome"));
        add( new MapMenuItem(context,R.string.markHotel, R.string.markHotelDescription)
                .set(wotsdis.map(),"setMarkHotel"));
        add( new MapMenuItem(context,R.string.markUser, R.string.markUserDescription)
                .set(wotsdis.map(),"setMarkUser"));


        // Rutas y simulador
        add( new MapMenuItem(context,R.string.openRoute, R.string.openGPXRoute)
                .set(wotsdis.map(),"openGPXRoute"));
        if (wotsdis.map().routing_path != null) {
            add( new MapMenuItem(context,R.string.simulateRoute, R.string.simulateRouteDescription)
                    .set(wotsdis,"simulateRoute"));
        }
        if (wotsdis.simulator != null) {
            add( new MapMenuItem(context,R.string.stopSimulator, R.string.stopSimulatorDescription)
                    .set(wotsdis,"stopSimulator"));
        }
    }

    public void setMark(WotsDisTabActivity wotsdis, GPSPos _mark) {
        mark = _mark;
        // Each call appends another entry, and this label is formatted here rather than read from
        // resources.
        add( new MapMenuItem(
                        String.format("Delete mark %s",mark.name),
                        context.getString(R.string.deleteMarkDescription))
                        .set(wotsdis.map(),"deleteMark"));
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A recycled row is reused; a new row is inflated only when none is passed in.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_view_layout, parent, false);
		}
		
		TextView text; 
		text = (TextView) v.findViewById(R.id.title);
		text.setText(getItem(position).title);
		text = (TextView) v.findViewById(R.id.text);
		text.setText(getItem(position).description); 
		
		text = (TextView) v.findViewById(R.id.sectionHeader); // se oculta la cabecera de seccion
		// The header is collapsed on every call, so a recycled row also keeps it hidden.
		text.setHeight(0);
		
		return v;
	}
}
