/*
 * Shows a list menu for one of three item sets chosen by the "type" extra: general tools, actions
 * at a map point, or routing destinations. Each item names a method and a target object, and a
 * click calls that method, closing this screen first when the item asks for it. Some actions open
 * another screen and pass it a "type" bundle. Others finish and call into the shared
 * WotsDisTabActivity.singleton. Routing choices send x, y and name back to the caller as the
 * activity result.
 */
package net.velnerel.wotsdis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisTools extends Activity {

	private ToolsMenu list;
	private ToolsMenuAdapter adapter;

	
	/**
	 * Opens a chooser of mail apps with the support address and subject filled in; if no app can
	 * send mail, a short toast appears instead of a crash.
	 */
	public void contact() {
    	Intent i = new Intent(android.content.Intent.ACTION_SEND);  
    	i.setType("message/rfc822");  
    	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mapapp.example"});   
    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.questionTitle));  
    	try {  
    	    startActivity(Intent.createChooser(i, getString(R.string.sendMail)));  
    	} catch (ActivityNotFoundException ex) {  
    	    Toast.makeText(this, getString(R.string.noEmailClient), Toast.LENGTH_SHORT).show();  
    	}		
	}

	/**
	 * Unlike legal and about, no "html" extra is sent, so the reader screen gets only the type.
	 */
	public void help() {		
		Intent i = new Intent(this, ReadTextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "help");
		i.putExtras(bundle);
		startActivity(i);
	}

	public void legal() {		
		Intent i = new Intent(this, ReadTextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "legal");
		bundle.putString("html", getString(R.string.legalText));
		i.putExtras(bundle);
		startActivity(i);
	}

	public void about() {		
		Intent i = new Intent(this, ReadTextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "about");
		bundle.putString("html", getString(R.string.credits));
		i.putExtras(bundle);
		startActivity(i);
	}
	
	/**
	 * Calls finish before starting the routes screen, so back does not return to this menu.
	 */
	public void routes() {	
		Intent i = new Intent(this, WotsDisManageRoutes.class);
		finish();
		startActivity(i);
	}

	/**
	 * Finishes this menu, then asks the tab activity to show settings.
	 */
	public void settings() {	
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		finish();
		wotsdis.showSettings();
	}

	public void review() {		
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		finish();
		wotsdis.review();
	}
	
	/**
	 * Stores six counts in the param table of database iddb; "insert or replace" overwrites
	 * earlier values, so running it again refreshes them. The layer ranges use SQL BETWEEN, which
	 * includes both ends.
	 */
	private void createStats(int iddb) {
        String sqls[] = new String[] {
        		"insert or replace into param (name,value) values ('wiki_count', (select count(*) from wiki))",
        		"insert or replace into param (name,value) values ('photos_count', (select count(*) from photos))",
        		"insert or replace into param (name,value) values ('entities_count', (select count(*) from entities))",
        		"insert or replace into param (name,value) values ('cities_count', (select count(*) from entities where layer between 500 and 510))",
        		"insert or replace into param (name,value) values ('poi_count', (select count(*) from entities where layer between 1000 and 10000))",
        		"insert or replace into param (name,value) values ('highway_count', (select count(*) from entities where layer between 100 and 199))",
        };
    	AlertDialog dlg = new AlertDialog.Builder(this).create();
    	dlg.setTitle(getString(R.string.app_name));
    	dlg.setMessage(getString(R.string.generatingStats));
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		NativeMapView nativeMap = wotsdis.map();
        for (String sql : sqls) {
        	nativeMap.query(sql, iddb);
        }
    	dlg.dismiss();
	}	
	
	/**
	 * Parses the value's text form, so any non-integer text throws NumberFormatException.
	 */
	public int asInt(Object obj) {
		return Integer.parseInt(obj.toString());
	}
	
	/**
	 * Adds the named param over all loaded databases. For example, counts of 3 and 5 in two
	 * databases give 8. If any database has no such row, the result is 0, not a partial sum.
	 */
	public int getParam(String key) {
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		NativeMapView nativeMap = wotsdis.map();
		int value = 0;
		for (int i=0; i<nativeMap.getNumDbs(); i++) {
			// quotes are doubled so the key stays inside the SQL string literal
			final String sql = "select value from param where name='"+String.valueOf(key).replace("'", "''")+"'";
		    String[][] res = nativeMap.query(sql, i);
		    if (res==null || res.length==0) {
		    	value = 0;
		    	break;
		    }
		    value += asInt(res[0][0]);
		}
		return value;
	}
	
	/**
	 * Builds an HTML page with the current location, GPS health and, when present, content
	 * statistics, then shows it in the reader screen.
	 */
	public void status() {
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
	    StringBuilder html = new StringBuilder();
		html.append("<h1>" + wotsdis.getString(R.string.currentCoords) + "</h1><div>\n");
		html.append(WotsDisTabActivity.describeLocation(wotsdis.location));
		html.append(WotsDisTabActivity.describeGPSHealth(wotsdis.location));

		// Stats are rebuilt in every database before they are read, so the sums below are current.
		for (int i = 0; i < wotsdis.map().getNumDbs(); i++)
			createStats(i);
		int wiki_count = getParam("wiki_count");
		int photos_count = getParam("photos_count");
		int entities_count = getParam("entities_count");
		int cities_count = getParam("cities_count");
		int poi_count = getParam("poi_count");
		int highway_count = getParam("highway_count");

        // The stats section is shown only when at least one wiki row was counted.
        if(wiki_count > 0) {
			html.append("<h1>" + wotsdis.getString(R.string.stats) + "</h1>\n");
	        html.append(String.format(wotsdis.getString(R.string.statsStr), 
	        		wiki_count, photos_count, cities_count, poi_count, highway_count, entities_count));
        }
        html.append("</div>");
		
		Intent i = new Intent(this, ReadTextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "status");
		bundle.putString("html", html.toString());
		i.putExtras(bundle);
		finish();
		startActivity(i);
	}

	
	public void mapTools() {
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		wotsdis.map().longTap(0, 0);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    list = new ToolsMenu(this);
	    Bundle extras = getIntent().getExtras();
	    // The "type" extra must be set; for any other value no builder runs and the adapter stays
	    // unset.
	    if (extras.getString("type").equals("tools")) {
	    	createToolsMenu();
	    } else if (extras.getString("type").equals("map_tools")) {
	    	createMapMenu(extras);
	    } else if (extras.getString("type").equals("routing")) {
	    	createRoutingMenu(extras);
	    }
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            	// finish only schedules the close, so the item's method still runs after it.
            	if (adapter.getItem(i).close)
            		WotsDisTools.this.finish();
            	adapter.getItem(i).invoke();
            }
        });
        setContentView(list);
	}
	
	/**
	 * Turns the bug's lat/lon into map coordinates and returns them, with its name, as the result
	 * of this screen.
	 */
	public void routingToBug() {
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
    	int coords[] = wotsdis.map().latlon2geo(wotsdis.bug.lat, wotsdis.bug.lon);
    	getIntent().putExtra("x", coords[0]);
    	getIntent().putExtra("y", coords[1]);
    	getIntent().putExtra("name", wotsdis.bug.getName());
    	this.setResult(RESULT_OK, getIntent());
		this.finish();
    }	
	
	/**
	 * The search runs for a result; onActivityResult passes the chosen place back to this screen's
	 * caller.
	 */
	public void searchAddress() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("category", "place");
		intent.putExtra("op", "routing_city");
		intent.putExtra("walking", getIntent().getBooleanExtra("walking", false));
		intent.putExtra("title", getString(R.string.searchCity));
        // The walking flag from this screen's intent is passed on to the search.
        startActivityForResult(intent, WotsDisTabActivity.DestRouting);		
	}
	
	/**
	 * obj is the GPSPos bound to the clicked item in createRoutingMenu.
	 */
	public void gotoMark(Object obj) {
		GPSPos pos = (GPSPos)obj;
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		int coord[] = wotsdis.map().latlon2geo(pos.latitude, pos.longitude);
    	Intent intent = getIntent();
        intent.putExtra("x", coord[0]);
        intent.putExtra("y", coord[1]);
        intent.putExtra("name", pos.name);
        this.setResult(RESULT_OK, intent);
        this.finish();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(data != null) {
			int x = data.getIntExtra("x", 0);
			if(x != 0) {
				getIntent().putExtras(data);
				this.setResult(RESULT_OK, getIntent());
				this.finish();
			}
		}
	}
	
	/**
	 * Lists the bug first if there is one, then address search, then each mark in index order,
	 * then history entries from the last index down to the first. Each entry binds gotoMark with
	 * its own position.
	 */
	public void createRoutingMenu(Bundle extras) {
		adapter = new ToolsMenuAdapter(this);
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		// If the tab activity has no instance, the adapter stays empty.
		if(wotsdis!=null) {
			extras.getBoolean("walking");
			if (wotsdis.bug!=null) { 
				adapter.add(new ToolsMenuItem(String.format(this.getString(R.string.gotoBug), wotsdis.bug.getName()), wotsdis.bug.getName()).set(this, "routingToBug"));
			}
			
			adapter.add(new ToolsMenuItem(getString(R.string.irADireccion), getString(R.string.descIrADireccion)).set(this, "searchAddress"));
			
			int i;
			for (i=0; i<wotsdis.map().marks.sizeWpts(); i++) {
				GPSPos m = wotsdis.map().marks.getWpt(i);
				adapter.add(new ToolsMenuItem(String.format(getString(R.string.gotoMark), m.name), getString(R.string.descGotoMark)).set(this, "gotoMark", m));
			}
			for (i=wotsdis.map().history.sizeWpts()-1; i>=0; i--) {
				GPSPos m = wotsdis.map().history.getWpt(i);
				adapter.add(new ToolsMenuItem(m.name, getString(R.string.descGotoMark)).set(this, "gotoMark", m));
			}

		}
	}

	public void createToolsMenu() {
		adapter = new ToolsMenuAdapter(this);
		adapter.add(new ToolsMenuItem(getString(R.string.about), getString(R.string.aboutDesc)).set(this, "about"));
		adapter.add(new ToolsMenuItem(getString(R.string.settings), getString(R.string.settingsDesc)).set(this, "settings"));
		adapter.add(new ToolsMenuItem(getString(R.string.tools), getString(R.string.toolsDesc)).set(this, "mapTools", null, true));
		adapter.add(new ToolsMenuItem(getString(R.string.help), getString(R.string.helpDesc)).set(this, "help"));
		adapter.add(new ToolsMenuItem(getString(R.string.manageRoutes), getString(R.string.manageRoutesDesc)).set(this, "routes"));
		adapter.add(new ToolsMenuItem(getString(R.string.recomend), getString(R.string.recomendDesc)).set(this, "review"));
		adapter.add(new ToolsMenuItem(getString(R.string.contact), getString(R.string.contactDesc)).set(this, "contact"));
		adapter.add(new ToolsMenuItem(getString(R.string.legal), getString(R.string.legalDesc)).set(this, "legal"));
		adapter.add(new ToolsMenuItem(getString(R.string.status), getString(R.string.statusDesc)).set(this, "status"));
	}
	
	/**
	 * x and y come from the extras as floats and pick the mark at that point, if any; only then is
	 * a delete-mark item added.
	 */
	public void createMapMenu(Bundle extras) {
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		float x = extras.getFloat("x");
		float y = extras.getFloat("y");
		GPSPos mark = wotsdis.map().getMarkAt(x, y);
		
		adapter = new ToolsMenuAdapter(this);
		// These items target the map or the tab activity directly, not this screen.
		adapter.add(new ToolsMenuItem(wotsdis, R.string.centerAroundThisPoint, R.string.centerAroundDescription).set(wotsdis.map(), "setCenterPoint", null, true));
		if(wotsdis.centerSearch != null)
			adapter.add(new ToolsMenuItem(wotsdis, R.string.deleteSearchCenter, R.string.deleteSearchCenterDescription).set(wotsdis, "deleteCenterSearch", null, true));
		if(mark!=null) 
			adapter.add(new ToolsMenuItem(String.format(getString(R.string.deleteMark), mark.name), (wotsdis.getString(R.string.deleteMarkDescription))).set(wotsdis.map(), "deleteMark", mark, true));
		adapter.add(new ToolsMenuItem(wotsdis, R.string.markCar, R.string.markCarDescription).set(wotsdis.map(), "setMarkCar", null, true));
		adapter.add(new ToolsMenuItem(wotsdis, R.string.markHome, R.string.markHomeDescription).set(wotsdis.map(), "setMarkHome", null, true));
		adapter.add(new ToolsMenuItem(wotsdis, R.string.markHotel, R.string.markHotelDescription).set(wotsdis.map(), "setMarkHotel", null, true));
		adapter.add(new ToolsMenuItem(wotsdis, R.string.markUser, R.string.markUserDescription).set(wotsdis.map(), "setMarkUser", null, true));
		adapter.add(new ToolsMenuItem(wotsdis, R.string.openRoute, R.string.openGPXRoute).set(wotsdis.map(), "openGPXRoute", null, true));
		// Simulate appears only when a routing path exists, stop only while a simulator is
		// running.
		if (wotsdis.map().routing_path != null)
			adapter.add(new ToolsMenuItem(wotsdis, R.string.simulateRoute, R.string.simulateRouteDescription).set(wotsdis, "simulateRoute", null, true));		
		if(wotsdis.simulator != null)
			adapter.add(new ToolsMenuItem(wotsdis, R.string.stopSimulator, R.string.stopSimulatorDescription).set(wotsdis, "stopSimulator", null, true));		
	}
}
