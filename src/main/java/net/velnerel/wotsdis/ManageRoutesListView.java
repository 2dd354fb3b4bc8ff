/*
 * Shows a list of strings as multiple-choice rows and sets or reads the checked rows by value.
 * setData builds its own ArrayAdapter and switches to multiple choice. setCheckedData and
 * getCheckedData then work on those rows, so setData must come first.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ManageRoutesListView extends ListView {
	public ManageRoutesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ManageRoutesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManageRoutesListView(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Refusing outside adapters keeps the items that getCheckedData turns to strings the same
		// strings setData was given.
		throw new RuntimeException("This component doesn't support custom adapter. Use setData method to supply some data to show.");
	}
	
	public void setData(List<String> data) {
		ArrayAdapter<String> arrayAdapter =
        	new ArrayAdapter<String>(
        	getContext(),
        	android.R.layout.simple_list_item_multiple_choice,
        	data);
		super.setAdapter(arrayAdapter);
    	super.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public void setCheckedData (List<String> checkedData) {
		for (int index = 0; index < getCount(); index++) {
			// Matches with equals; rows not in the list keep whatever check state they had.
			if (checkedData.contains(getItemAtPosition(index))) {
				super.setItemChecked(index, true);
			}
		}
	}

	public List<String> getCheckedData () {
		SparseBooleanArray checked = super.getCheckedItemPositions();
		List<String> checkedResult = new ArrayList<String>();
		for (int i = 0; i < checked.size(); i++) {
			// The sparse array can hold false entries for rows checked and then cleared, so only
			// true values are kept.
			if (checked.valueAt(i))
				checkedResult.add(super.getAdapter().getItem(checked.keyAt(i)).toString());
		}
		return checkedResult;
	}
}
