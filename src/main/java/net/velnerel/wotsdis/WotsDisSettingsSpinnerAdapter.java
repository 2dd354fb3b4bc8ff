/*
 * An ArrayAdapter of plain labels for a settings spinner, using the platform's standard layouts
 * for the closed spinner and for its drop-down rows.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Labels of one settings spinner.
 */
class WotsDisSettingsSpinnerAdapter extends ArrayAdapter<String> {

	public WotsDisSettingsSpinnerAdapter(Context context, String[] labels) {
		super(context, android.R.layout.simple_spinner_item, labels);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
