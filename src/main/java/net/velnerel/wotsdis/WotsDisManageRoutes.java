/*
 * Lists the .gpx files of one of two folders in a checkable list, and lets the user delete, load
 * or simulate the checked files. onCreate shows the route folder first. The toggle button swaps to
 * the track folder and back, each time calling fillGPXRoutes. That call refills the list and
 * re-registers the three action handlers so they join file names to the folder now shown. The
 * folders, map and simulator all come from the shared WotsDisTabActivity singleton, which must
 * exist before this screen opens.
 */
package net.velnerel.wotsdis;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisManageRoutes extends Activity
{
	private ManageRoutesListView routes;
	/**
	 * True while the list shows the track folder; the toggle reads it to choose the other folder
	 * and the button's next label.
	 */
	private boolean recorded;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_routes_layout);
        routes = (ManageRoutesListView)findViewById(R.id.listRoutes);
        
        final WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
        
        recorded = false;
        fillGPXRoutes(wotsdis.wotsdisRouteFolder);
        
        final Button recordedButton = (Button) findViewById(R.id.buttonTypeRoute);
        recordedButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(!recorded){
        			fillGPXRoutes(wotsdis.wotsdisTrackFolder);
        			recorded = true;
        			// The label names the folder a further tap would switch to, not the one now
        			// listed.
        			recordedButton.setText(getString(R.string.gpxRoutes));
        		}else{
        			fillGPXRoutes(wotsdis.wotsdisRouteFolder);
        			recorded = false;
        			recordedButton.setText(getString(R.string.recordedRoutes));
        		}
        	}
        });
    }
    
    /**
     * Must run after the list view is found in onCreate. Each call replaces the click listeners of
     * the delete, load and simulate buttons, so the path they capture always matches the folder
     * whose names are in the list.
     */
    public void fillGPXRoutes(final String path){
    	final WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
    	
        // Juntar todos los archivos .gpx de la carpeta, y mostrar el nombre sobre los checkbox.
    	File f = new File(path);
    	// Only names ending exactly in ".gpx" pass; the match is case sensitive.
    	File[] archivos = f.listFiles(new FilenameFilter() {
    		public boolean accept(File dir, String name) {
    			return name.endsWith(".gpx");
    		}
    	});

    	ArrayList<String> data = new ArrayList<String>();
    	// listFiles gives null when the path is not a readable directory, and the list is then set
    	// to empty.
    	if (archivos!=null){
    		// Ordenar archivos de más nuevo a más viejo
    		Arrays.sort(archivos, new Comparator<File>() {
    			public int compare(File f1, File f2) {
    				long l1=f1.lastModified(), l2=f2.lastModified();
    				// Sorts newest first: with l1=200 and l2=100 it returns -1, so f1 comes before
    				// f2; equal times give 0.
    				return (l1>l2)?-1:(l1<l2)?1:0;
    			}
    		});
    		
    		for (int i = 0; i < archivos.length; i++){
    			data.add(archivos[i].getName());
    		}
    	}
    	routes.setData(data);
        
        Button delete = (Button) findViewById(R.id.buttonDelete);
        delete.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// procesar los archivos seleccionados: borrarlos.
        		// devolver el control al mapa
        		List<String> checked = routes.getCheckedData();
        		for (int i = 0; i < checked.size(); i++){
        			String fileToBeDeleted = path + checked.get(i);
        			File f = new File(fileToBeDeleted);
        			f.delete();
        		}
        		// The screen closes after the loop, so the list is not refreshed here.
        		finish();
        	}
        });
        
        Button load = (Button) findViewById(R.id.buttonLoad);
        load.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// procesar los archivos seleccionados: cargarlos.
        		wotsdis.map().rutas.clear();
        		List<String> checked = routes.getCheckedData();
        		for (int i = 0; i < checked.size(); i++){
        			String fileLoaded = path + "/" + checked.get(i);
        	    	wotsdis.map().rutas.add(new GPXFile(fileLoaded));
        		}
        		finish();
        		wotsdis.mapClick(null);
        	}
        });
        
        Button simulate = (Button) findViewById(R.id.buttonSimulate);
        simulate.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// A highlighted row takes precedence over checked boxes; with none highlighted,
        		// the first checked file is used.
        		String name = (String)routes.getSelectedItem();
        		List<String> checked = routes.getCheckedData();
        		if (checked.size()>1) wotsdis.msgbox(R.string.selectOnlyOneRoute);
        		
        		// With nothing highlighted and nothing checked, warn and stop, since
        		// checked.get(0) below would fail on an empty list.
        		if (name==null && checked.isEmpty()) {
        			wotsdis.msgbox(R.string.selectOnlyOneRoute);
        			return;
        		}
        		if (name==null) name = checked.get(0);
        		wotsdis.simulateGPX(path + name);
        	}
        });
        
    }
}
