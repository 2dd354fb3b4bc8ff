/*
 * A settings screen that loads each control from the "wotsdis" shared preferences and writes every
 * change straight back with commit. Four checkboxes cover units, the map scale, auto drive and
 * automatic mode; two spinners pick map and elevation colors by mapping the list position into a
 * parallel values array. The auto drive and automatic flags are also copied into the activity
 * singleton so they take effect at once, and either color change recolors and redraws the map.
 */
package net.velnerel.wotsdis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisSettings extends Activity {
	
	private Spinner spinnerColors;
	private Spinner spinnerElevations;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wotsdis_layout);
		
		//guarda las preferencias entre instancias
		final SharedPreferences prefs = getPrefs();
		
		//sistema unidades en km o millas
		CheckBox checkUnits = (CheckBox)findViewById(R.id.checkUnits);
		// Stored as a string, so any value other than "imperial", including the "metric" default,
		// leaves the box unchecked.
		checkUnits.setChecked(prefs.getString("units", "metric").equals("imperial"));
		checkUnits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.putString("units", isChecked? "imperial" : "metric");
            	ed.commit();
            }
        });
		
		//mostrar escala de distancia en el mapa
		CheckBox checkScale = (CheckBox)findViewById(R.id.checkScale);
		// The box shows the inverse of "hide_scale"; the false default makes it checked.
		checkScale.setChecked(!prefs.getBoolean("hide_scale", false));
		checkScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.putBoolean("hide_scale", !isChecked);
            	ed.commit();
            }
        });
		
		CheckBox autodrive = (CheckBox)findViewById(R.id.autoDrive);
		autodrive.setChecked(prefs.getBoolean("autoDrive", false));
		autodrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.putBoolean("autoDrive", isChecked);
            	// Sets the live flag on the activity as well as the stored value.
            	WotsDisTabActivity.singleton.bAutoDrive = isChecked;
            	ed.commit();
            }
        });

		CheckBox automatic = (CheckBox)findViewById(R.id.automaticMode);
		// Defaults to true, unlike the other flags.
		automatic.setChecked(prefs.getBoolean("automatic", true));
		automatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.putBoolean("automatic", isChecked);
            	WotsDisTabActivity.singleton.bAutomaticMode = isChecked;
            	ed.commit();
            }
        });

		
		//colores de los poligonos
		final String colores[] = getResources().getStringArray(R.array.mapColorsArray);
		final String alturasStr[] = getResources().getStringArray(R.array.elevationColorsArray);
		final String mapColorsValues[] = getResources().getStringArray(R.array.mapColorsValues);
		final String alturasValues[] = getResources().getStringArray(R.array.elevationColorsValues);
		
		spinnerColors = (Spinner) findViewById(R.id.spinnerColors);
		spinnerColors.setAdapter(new WotsDisSettingsSpinnerAdapter(this, colores));
		// Selects the row whose value equals the stored one; if none matches, the spinner keeps
		// its initial selection.
		for (int i = 0; i < mapColorsValues.length; i++)
		    if (mapColorsValues[i].equals(prefs.getString("mapColors", "pastel")))
		    	spinnerColors.setSelection(i);
		// Spinners can also fire onItemSelected for the initial selection when the screen lays
		// out, which writes the same value back and redraws the map.
		spinnerColors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("mapColors", mapColorsValues[position]);
				ed.commit();
				
				refreshMap();
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		
		// colores de las alturas
		spinnerElevations = (Spinner) findViewById(R.id.spinnerElevations);
		spinnerElevations.setAdapter(new WotsDisSettingsSpinnerAdapter(this, alturasStr));
		for (int i = 0; i < alturasValues.length; i++)
		    if (alturasValues[i].equals(prefs.getString("heightColors", "low")))
		    	spinnerElevations.setSelection(i);
		spinnerElevations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("heightColors", alturasValues[position]);
				ed.commit();
				
				refreshMap();
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		
		// si no tenemos alturas ocultamos la seleccion
		if (map().getNumHeights() == 0) {
			findViewById(R.id.textViewElevations).setVisibility(View.INVISIBLE);
			findViewById(R.id.spinnerElevations).setVisibility(View.INVISIBLE);
		}

	}
	
	NativeMapView map() {
		return WotsDisTabActivity.singleton.map();
	}
	
	/**
	 * Colors are reapplied before the redraw, so the redraw uses them.
	 */
	public void refreshMap() {
		map().setColors();
		map().redraw();
	}
	
	
	//returns the preferences container
	public SharedPreferences getPrefs(){
		// A private preferences file named "wotsdis"; wherever these keys are read, the same name
		// is needed.
		return getSharedPreferences("wotsdis", MODE_PRIVATE);
	}
}
