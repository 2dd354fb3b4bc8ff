/*
 * Renders an interactive map as an Android ViewGroup whose projection, map data and route search
 * live in the native wotsdis library. Java passes in position, zoom, size and display flags, pulls
 * back entity, contour and pixel arrays, and paints them in render(). startup() must run once
 * before drawing, because it opens the databases, loads the bitmaps and creates the buttons and
 * zoom controller. During gestures the last frame is kept as a drawing-cache bitmap and stretched
 * to its reprojected geo corners until redraw() fetches new entities. Routing fills routing_path
 * on a worker thread, and onLocation() follows that path to feed the 3D instruments.
 */
package net.velnerel.wotsdis;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import net.velnerel.wotsdis.florida_en.R;

/**
 * The mapview is the real thing. Almost everything in this class are calls to
 * the main c code
 * 
 */
@SuppressLint("DrawAllocation")
public class NativeMapView extends ViewGroup implements
		ButtonMapDelegate, MainTimerListener 
{
	static {
		// Loaded in the static initializer so the library is in place before any instance calls
		// one of the native methods declared below.
		System.loadLibrary("wotsdis");
	}

	/**
	 * Shared paint and rectangle used while drawing.
	 */
	static Paint p = new Paint();
	static Rect r = new Rect();

	public int deltax;
	public int deltay;

	private String[] files;

	/**
	 * A Path to draw shapes
	 */
	Path path = new Path();

	/**
	 * Entities of the loaded map. Draw them
	 */
	public MapEntity entidades[] = null;
	
	/**
	 * Contour array, includes the heights of each contour and the array of
	 * points that describes it.
	 */
	public MapContour[] contours = null;

	/**
	 * Per-pixel ARGB raster from native pixels(), read row by row with the view width as stride.
	 * render() copies it into a view-sized bitmap, so it must hold at least width*height values.
	 * It is null in 3D mode.
	 */
	public int[] pixels = null;

	/**
	 * Set by init() by casting the constructing Context, so this view can only be created from a
	 * WotsDisTabActivity. Preferences, strings, location, units and bitmaps are all reached
	 * through it.
	 */
	public WotsDisTabActivity wotsdis = null;

	/**
	 * Asset file names under "symbols", filled in startup(). render() matches lowercased icon
	 * names against them, first exactly and then by substring. The list is empty when the asset
	 * listing fails.
	 */
	public String[] symbols = null;

	public Bitmap gpsPointer = null;
	public Bitmap gpsPointer3D = null;
	public Bitmap bugPointer = null;
	public Bitmap gpsHeadingPointer = null;
	public Bitmap lookHeadingPointer = null;
	public Bitmap searchPointer = null;
	public Bitmap wikiImage = null;

	// General pins
	public final int PinRojo = 0;
	public final int PinVerde = 1;
	public final int PinAmarillo = 2;
	public final int PinNaranja = 3;
	public final int PinAzul = 4;
	public final int PinVioleta = 5;
	public final int PinGris = 6;
	/**
	 * Size of pinImage and also the "no pin chosen" value of selectedPin. getBitmapMark only
	 * accepts stored pin indices below it.
	 */
	public final int PinEnd = 7;
	public Bitmap pinImage[] = new Bitmap[PinEnd];

	// Routing images
	public final int RoutingImageLeft = 0;
	public final int RoutingImageRight = 1;
	public final int RoutingImageAhead = 2;
	public final int RoutingImageRoundabout = 3;
	final public int RoutingImageEnd = 4;
	public Bitmap routingBitmap[] = new Bitmap[RoutingImageEnd];
	/**
	 * Indexed by the same RoutingImage constants. onLocation passes this set to getBitmapForLeg to
	 * fill the next-maneuver instrument.
	 */
	public Bitmap routingGuiaBitmap[] = new Bitmap[RoutingImageEnd];
	public Bitmap waypointImage = null;
	public Bitmap rutaFlagIni = null;
	public Bitmap rutaFlagEnd = null;

	public final float ZoomWorld = 0.01f;
	public final float ZoomWorldCities = 0.0005f;
	public final float ZoomWorldCapitals = 0.0001f;

	/**
	 * Zoom below which the height view is hidden.
	 */
	public final float ZoomNoHeight = 0.01f;

	/**
	 * Bitmap to render.
	 */
	public Bitmap cache_bitmap = null;

	/**
	 * Path of the generated thumbnail.
	 */
	public String worldFileName = null;

	/**
	 * Geo coordinates of the view's top-left and bottom-right corners, stored as {x0, y0, x1, y1}
	 * by getBitmap() when cache_bitmap was captured. onDraw() projects them again with conv(), so
	 * the cached frame is stretched to wherever those corners now fall.
	 */
	private int bitmapCoords[] = new int[4];

	/**
	 * View size at capture time. onDraw uses it as the source rectangle of cache_bitmap.
	 */
	private int bitmapW = 0, bitmapH = 0;

	/**
	 * Set only when no loose database was found; it is the folder handed to startDownload.
	 */
	public String obbPath = null;

	private MenuAdapter adapter;
	
	/**
	 * Historic includes the visited addresses and the last visited places
	 */
	public GPXFile marks = null;
	public GPXFile history = null;
	/**
	 * Screen-space tap targets collected while painting. render() replaces the list on every full
	 * render and get() searches it, so taps resolve against the last rendered frame only. The list
	 * is null until the first render.
	 */
	public ArrayList<HotPoint> hotPoints = null;
	/**
	 * Decoded symbol bitmaps by lowercased icon name, filled lazily by render() and kept for the
	 * life of the view.
	 */
	public Hashtable<String, Bitmap> icons = new Hashtable<String, Bitmap>();
	/**
	 * Icon names for which no asset could be decoded. render() checks this set so it does not
	 * rescan the symbol list for them on every frame.
	 */
	public Hashtable<String, Object> noIcons = new Hashtable<String, Object>();

	/**
	 * Array of GPXFile that represents all possible routes in the current map
	 */
	public ArrayList<GPXFile> rutas = new ArrayList<GPXFile>();

	/**
	 * Latitude to which is centered the map.
	 */
	public double lat = 0;

	/**
	 * Longitude to which is centered the map.
	 */
	public double lon = 0;

	/**
	 * Zoom to which is centered the map.
	 */
	public double zoom = 0;

	/**
	 * Paths of the opened map databases.
	 */
	private ArrayList<String> dbs = new ArrayList<String>();

	/**
	 * For each database, whether it uses the old index tables.
	 */
	private ArrayList<Boolean> olddb = new ArrayList<Boolean>();
	
	/**
	 * Transit toggles changed by onClick and pushed to native code by setFlags(). While any of
	 * buses, subway or tram is on, setColors() switches to the "transport" layer file.
	 */
	private boolean buses = false;
	
	private boolean subway = false;
	
	private boolean tram = false;

	/**
	 * The five labels and the maneuver bitmap created in createInstrumentos. onLayout shows all of
	 * them in 3D mode and hides them in 2D mode.
	 */
	private ArrayList<Instrumentacion> instrumentos = new ArrayList<Instrumentacion>();

	/**
	 * Child view that shows the height at the map center. It is visible only in 2D mode, with
	 * heights on and zoom above ZoomNoHeight.
	 */
	private ViewHeight viewHeight;

	/**
	 * Buttons map.
	 */
	public ArrayList<ButtonMap> botonesMap = new ArrayList<ButtonMap>();

	/**
	 * Topography toggle. setFlags() forces it back to false when the map reports no heights, and
	 * enabling transit in onClick clears it.
	 */
	public boolean bHeights = false;
	/**
	 * True from a single-finger down until the up. While it is set and heights are on, drawOverlay
	 * draws a dot at the view center.
	 */
	public boolean bDraging = false;

	/**
	 * Button ids matched in onClick. The negative ids are handled only there. startup() creates
	 * BotonMapTopography only for maps with heights, and keeps the two simulator buttons outside
	 * botonesMap.
	 */
	public final int BotonRutaMetro = -1;
	public final int BotonRutaBuses = -2;
	public final int BotonRutaTram = -3;
	public final int BotonMapTopography = 0;
	public final int BotonMapTransit = 1;
	public final int BotonMapCenterGPS = 2;
	public final int BotonMapTools = 3;
	public final int BotonMapRouting = 4;
	public final int BotonMapRoutingWalk = 5;
	public final int BotonMapView3D = 6;
	public final int BotonMapStopSimulator = 7;
	public final int BotonMapSpeedSimulator = 8;

	/**
	 * Laid out at fixed pixel positions at the bottom left and kept out of botonesMap, so the 3D
	 * hiding and the left/right placement in onLayout do not touch them. showSimulatorControls
	 * ties their visibility to wotsdis.simulator.
	 */
	public ButtonMap stop_simulator = null;
	public ButtonMap speed_simulator = null;
	
	/**
	 * A reference to the Instrumentation label that shows the current way
	 * (road) where the user is.
	 */

	private InstrumentacionLabel currentRoad;
	private InstrumentacionLabel nextRoad;

	private InstrumentacionLabel speed;

	/**
	 * A reference to the Instrumentation label (bottom right) that shows the
	 * distance to the end of the routing.
	 */
	private InstrumentacionLabel distanceEnd;
	/**
	 * A reference to the Instrumentation label that shows the distance to the
	 * next maneuver of the routing.
	 */
	private InstrumentacionLabel distanceManeouver;

	/**
	 * A reference to the instrumentation object that represents the image that
	 * indicates the type of maneuver to perform.
	 */
	private InstrumentacionBmp nextManeouver;

	/**
	 * Offset, in dp before scaling by density, from the bug location to the top-left corner where
	 * drawBug places bugPointer.
	 */
	private final int PointerX = 16, PointerY = 32;
	/**
	 * MainTimer created with 1000 as its interval; it drives onTimerSignal. It is null when
	 * stopped, and only startRefreshGPSPointer and endRefreshGPSPointer write it.
	 */
	private MainTimer timer = null;

	/**
	 * Half-width, in degrees, of the box describeLatLon searches by default. A point at latitude
	 * 40 searches from 39.9998 to 40.0002.
	 */
	private final double DefaultRange = 0.0002;

	/**
	 * Repaints on a tick only when a GPS fix exists, the mode is not driving, and the fix projects
	 * inside the view, bounds included. A fix at screen (-5, 100) is skipped, because the pointer
	 * would not be visible anyway.
	 */
	@Override
	public void onTimerSignal(Object obj) {
		if (wotsdis.location != null
				&& wotsdis.getMode() != MovingMode.ModeDriving) {
			double lat = wotsdis.location.getLatitude();
			double lon = wotsdis.location.getLongitude();
			int c1[] = latlon2geo(lat, lon);
			int s1[] = conv(c1[0], c1[1]);
			if (!(s1[0] < 0 || s1[0] > this.getWidth() || s1[1] < 0 || s1[1] > this
					.getHeight()))
				this.invalidate();
		}
	}

	/**
	 * Does nothing when a timer is already running or the view is in 3D mode, so repeated calls
	 * never stack timers. set3D(false) and the routing handlers call it to resume.
	 */
	public void startRefreshGPSPointer() {
		if (timer == null && !is3D)
			timer = new MainTimer(this, null, 1000);
	}

	/**
	 * Calling it with no timer running does nothing.
	 */
	public void endRefreshGPSPointer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public boolean hasHeights() {
		return getNumHeights() > 0;
	}

	/**
	 * Returns the button with the id specified
	 * 
	 * @param id
	 * @return The button
	 */
	private ButtonMap getButton(int id) {
		// Linear search that returns the first button with the id, or null. onLayout relies on
		// BotonMapView3D being present, and startup() adds it.
		for (int i = 0; i < botonesMap.size(); i++) {
			if (botonesMap.get(i).id == id)
				return botonesMap.get(i);
		}
		return null;
	}

	/**
	 * Sets bAspa on the button with this id. An id with no button, such as Topography on a map
	 * without heights, is ignored.
	 */
	private void setButtonAspa(int id, boolean aspa) {
		ButtonMap but = getButton(id);
		if (but != null)
			but.bAspa = aspa;
	}

	public void onStartSimulator()
	{
		showSimulatorControls();
	}
	
	public void onStopSimulator() {
		showSimulatorControls();
	}

	/**
	 * Syncs button marks with the current flags, pushes the transit and height flags to native
	 * code, then calls setColors(), which may reload the layer file. The redraw comes last so that
	 * fetched entities already reflect the new flags. startup() passes false.
	 */
	public void setFlags(boolean redraw)
	{
		if (hasHeights())
			setButtonAspa(BotonMapTopography, !bHeights);
		else
			bHeights = false;

		setButtonAspa(BotonMapTransit, !subway);

		// tram is passed for both the tram and the funicular parameters. The last argument is true
		// while any transit layer is on.
		setFlags(buses,subway,tram,tram,
				false,
				buses || subway || tram);
		setHeights(bHeights, bHeights, bHeights);
		setColors();
		if (redraw)
			redraw();
	}
	
	
	
	public String describeLatLon(double lat, double lon)
	{
		return describeLatLon(lat, lon, DefaultRange);
	}
	
	/**
	 * Picks a name by priority. First comes the nearest wiki item inside the box lat±range,
	 * lon±range. If there is none, it takes the nearest of up to 1000 find() results in the same
	 * range, measured with the same distance function. Next comes the road name from
	 * getroadname(). The last resort is the formatted coordinates.
	 */
	public String describeLatLon(double lat, double lon, double range) {
		String name = null;
		double mindist = 1e20;
		long find[] = WikiItem.wikiRange(lat - range, lon - range,
				lat + range, lon + range);
		for (long id : find) {
			double wikilat = WikiItem.wikiLat(id);
			double wikilon = WikiItem.wikiLon(id);
			double dist = WikiItem.latlonDistance(lat, lon, wikilat, wikilon);
			if (dist < mindist) {
				mindist = dist;
				name = WikiItem.wikiTitle(id);
			}
		}
		if (name == null) {
			FindItem[] items = find(null, null, lat, lon, range, 1000);
			if (items.length > 0) {
				for (FindItem item : items) {
					double latlon[] = geo2latlon(item.x, item.y);
					double dist = WikiItem.latlonDistance(lat, lon, latlon[0],
							latlon[1]);
					if (dist < mindist) {
						mindist = dist;
						// A result with a category is shown as its name followed by the category
						// in parentheses.
						if (item.category != null)
							name = String.format("%s (%s)", item.name,
									item.category);
						else
							name = item.name;
					}
				}
			}
		}
		if (name == null) {
			name = getroadname(lat, lon);
		}
		if (name == null) {
			name = String.format(wotsdis.getString(R.string.coordsDesc),
					WikiItem.latToString(lat), WikiItem.lonToString(lon));
		}
		return name;
	}
	
	public void setFlags() {
		setFlags(true);
	}
	
	/**
	 * Add a route to the current map.
	 * 
	 * @param ruta
	 *            the route added
	 */
	public void add(GPXFile ruta) {
		// After the route is appended, the activity is asked to reload its nearby data.
		rutas.add(ruta);
		wotsdis.reloadNear();
	}

	/**
	 * Last angle of direction of the compass. It is useful to turn the GPS icon
	 * when the user turns his mobile or tablet
	 */

	public double lastRumbo = -10000;

	/**
	 * Increment used to detect changes from the last drawing
	 */
	final double DeltaRumboRefresh = 15;

	/**
	 * Refresh event. The last registered turn is compared against the last
	 * known turn, if it is bigger than DeltaRumboRefresh, an invalidate() is
	 * raised, indicating the need to repaint
	 */
	public void refreshGpsPointer() {
		// Compares the previous heading with a fresh compass reading and repaints only when they
		// differ by more than 15 degrees, for example 10 then 30. The initial -10000 makes the
		// first call repaint. Wrap-around counts as a large change: 355 then 5 differs by 350. The
		// value stored afterwards is a second reading, taken after the check.
		if (Math.abs(lastRumbo - rumboBrujula()) > DeltaRumboRefresh)
			invalidate();
		lastRumbo = rumboBrujula();
	}

	/**
	 * Repaint the map controls.
	 */
	public void redraw() {
		// Drops the cached frame, fetches entities again from native code, and captures a new
		// cache before invalidating. Use it after the position, zoom, size or flags change.
		// refresh() below skips the entity fetch and suits overlay-only changes such as marks or
		// the bug. Neither method does anything while the map is not visible.
		if (wotsdis.mapVisible()) {
			destroyBitmap();
			getEntidades();
			getBitmap();
			invalidate();
		}
	}

	/**
	 * Refresh the map.
	 */
	public void refresh() {
		if (wotsdis.mapVisible()) {
			destroyBitmap();
			getBitmap();
			invalidate();
		}
	}

	/**
	 * Finds all the subdirectories named filter and adds them to the roots
	 * array
	 * 
	 * @param root
	 * @param filter
	 * @param roots
	 */
	public void enumDirs(File root, String filter, ArrayList<String> roots) {
		// Appends the absolute path of every descendant directory named exactly filter, depth
		// first. Recursion also enters matching directories, so nested matches are found too. A
		// null root or an unreadable directory adds nothing.
		if (root != null) {
			File[] files = root
					.listFiles(new java.io.FilenameFilter() {
						public boolean accept(File dir, String name) {
							return dir.isDirectory();
						}
					});
			if (files != null)
				for (File f : files) {
					if (f != null)
						if (f.isDirectory()) {
							if (f.getName().equals(filter)) {
								if (f.getAbsolutePath() != null)
									roots.add(f.getAbsolutePath());
							}
							enumDirs(f, filter, roots);
						}
				}
		}
	}

	/**
	 * Used to know if a touch point is inside the zoom control area that is
	 * managed by the OS
	 * 
	 * @return An array of four values, left,top, right and bottom of the zoom
	 *         control area.
	 */
	public int[] zoomControllerArea() {
		// Bounds of the zoom buttons' container in its parent's coordinates. zoomController is
		// created only by startup().
		View v = zoomController.getContainer();
		int res[] = { v.getLeft(), v.getTop(), v.getRight(), v.getBottom() };
		return res;
	}

	/**
	 * All three constructors run init(), which requires the Context to be a WotsDisTabActivity.
	 */
	public NativeMapView(Context context) {
		super(context);
		init(context);
	}

	public NativeMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NativeMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Each label is both a child view and an entry of instrumentos, which onLayout uses to show or
	 * hide all instruments together.
	 */
	private InstrumentacionLabel newLabel(Context context) {
		InstrumentacionLabel label = new InstrumentacionLabel(context);
		this.addView(label);
		instrumentos.add(label);
		return label;
	}

	/**
	 * Creates the five labels and the maneuver bitmap shown in 3D mode. Only their alignment is
	 * set here; their positions come from onLayout.
	 */
	private void createInstrumentos(Context context) {
		currentRoad = newLabel(context);
		currentRoad.align = Gravity.CENTER_HORIZONTAL;
		nextRoad = newLabel(context);
		nextRoad.align = Gravity.CENTER_HORIZONTAL;
		speed = newLabel(context);
		distanceEnd = newLabel(context);
		distanceManeouver = newLabel(context);
		distanceManeouver.align = Gravity.CENTER_HORIZONTAL;
		nextManeouver = new InstrumentacionBmp(context);
		this.addView(nextManeouver);
		instrumentos.add(nextManeouver);
	}

	public ZoomButtonsController zoomController;

	public Date lastTouch = null;
	public Callout callout;

	void init(Context context) {
		wotsdis = (WotsDisTabActivity) context;
		createInstrumentos(context);
		viewHeight = new ViewHeight(context);
		this.addView(viewHeight);
		// p is static, so these stroke settings apply to drawing by every instance. Draw steps set
		// the attributes they depend on, because the previous step leaves its own settings on p.
		p.setStrokeJoin(Join.MITER);
		p.setStrokeMiter(1.0f);
		p.setStrokeCap(Cap.BUTT);
	}

	void readHistory() {
		// The file name is appended directly, so wotsdisTrackFolder is expected to end with a path
		// separator. history and marks stay null until startup() reads them, and the write methods
		// need them.
		history = new GPXFile(wotsdis.wotsdisTrackFolder + "history.gpx");
	}

	void readMarks() {
		marks = new GPXFile(wotsdis.wotsdisTrackFolder + "marks.gpx");
	}

	void writeMarks() {
		marks.write();
	}

	void writeHistory() {
		history.write();
	}

	public ArrayList<String> roots = new ArrayList<String>();

	/**
	 * Opens the map databases found on the disks (or the expansion file),
	 * loads the images and creates the map buttons.
	 */
	@SuppressLint("DefaultLocale")
	void startup() {
		// The database list comes from every disk root plus the app folder. A root whose listing
		// fails is skipped.
		roots = WotsDisTabActivity.getDisks();
		String workingRoot = null;
		for (String r : roots) {
			workingRoot = r + "/wotsdis/";
		}
		roots.add(wotsdis.wotsdisFolder);
		int n = 0;
		for (String dir : roots) {
			File[] _dbs = new File(dir)
					.listFiles(new FilenameFilter() {
						public boolean accept(File dir,
								String name) {
							// Locale.US keeps the lowercasing independent of the device language,
							// so a name such as "MAP.DB" matches on any locale.
							return name.toLowerCase(
									Locale.US)
									.endsWith(".db");
						}
					});
			if (_dbs != null) {
				for (File db : _dbs) {
					// Each opened path is saved as preference wotsdis_0, wotsdis_1, and so on, in
					// discovery order.
					addDb(db.getAbsolutePath());
					wotsdis.setPref(
							String.format(
									"wotsdis_%d",
									n++),
							db.getAbsolutePath());
				}
			}
		}
		// An empty entry after the last one marks the end of that list, so entries left by an
		// earlier run with more databases are cut off.
		wotsdis.setPref(String.format("wotsdis_%d", n), "");
		if (n > 0)
			wotsdis.setPref("explored", true);
		// With no loose database, the main expansion file for this version code is used if it
		// exists with the expected size. Otherwise a download starts and startup() returns before
		// the bitmaps, buttons and zoom controller are created.
		if (dbs.size() == 0) {
			obbPath = Environment
					.getExternalStorageDirectory()
					.getPath()
					+ "/Android/obb/"
					+ wotsdis.getPackageName();
			String filename = Helpers.getExpansionAPKFileName(
					wotsdis, true, wotsdis.versionCode());
			boolean bOk = Helpers.doesFileExist(wotsdis,
					filename, wotsdis.mainFileSize(), true);
			if (!bOk) {
				wotsdis.startDownload(obbPath);
				return;
			}
			String zipfile = Helpers.generateSaveFileName(wotsdis,
					filename);
			// The expansion file's path is opened like any other database.
			addDb(zipfile);
		}
		// olddb stays index-aligned with dbs. Entry i is true when database i has a table named
		// rindex, and getNearestCity uses it to choose the city index table.
		for (int i = 0; i < dbs.size(); i++) {
			String res[][] = query(
					"SELECT name FROM sqlite_master WHERE name='rindex'",
					i);
			olddb.add(res.length > 0);
		}

		// Default starting view. move() clamps the zoom and pushes the position and the 3D camera
		// to native code.
		zoom = 2;
		lat = 40;
		lon = -3.0;
		move(lat, lon, zoom);

		readMarks();
		readHistory();

		// Needed by getBitmap(), which takes the cached frame from getDrawingCache().
		setDrawingCacheEnabled(true);

		try {
			symbols = wotsdis.getAssets().list("symbols");
		} catch (IOException e) {
			// An empty list lets render() run without symbol icons.
			symbols = new String[0];
		}

		// The default map base is the world.
		worldFileName = wotsdis.tempdir + "world.thumb";

		if (!new File(worldFileName).exists())
			try {
				InputStream is = wotsdis.getResources()
						.openRawResource(R.raw.world_thumb);
				@SuppressWarnings("resource")
				FileOutputStream os = new FileOutputStream(worldFileName);
				byte[] buffer = new byte[32768];
				for (;;) {
					int leidos = is.read(buffer);
					// read() returns -1 at end of stream, and the <= 0 test ends the copy.
					if (leidos <= 0)
						break;
					os.write(buffer, 0, leidos);
				}
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Called even when the copy above failed.
		setWorld(worldFileName);

		if (dbs.size() == 0) {
			wotsdis.setPref("explored", false);
			wotsdis.errorFatal(wotsdis.getString(R.string.notFound));
		}

		gpsPointer = wotsdis.getBitmap(R.drawable.gps_pointer);
		gpsPointer3D = wotsdis.getBitmap(R.drawable.gps_pointer_3d);		
		gpsHeadingPointer = wotsdis.getBitmap(R.drawable.gps_heading);
		lookHeadingPointer = wotsdis.getBitmap(R.drawable.look_heading);
		searchPointer = wotsdis.getBitmap(R.drawable.search_center);
		bugPointer = wotsdis.getBitmap(R.drawable.chincheta_bug);
		wikiImage = getBitmap("wikipedia.gif");

		pinImage[PinAzul] = wotsdis.getBitmap(R.drawable.pin_azul);
		pinImage[PinAzul] = wotsdis.getBitmap(R.drawable.pin_azul);
		pinImage[PinAmarillo] = wotsdis.getBitmap(R.drawable.pin_amarillo);
		pinImage[PinRojo] = wotsdis.getBitmap(R.drawable.pin_rojo);
		pinImage[PinVerde] = wotsdis.getBitmap(R.drawable.pin_verde);
		pinImage[PinNaranja] = wotsdis.getBitmap(R.drawable.pin_naranja);
		pinImage[PinVioleta] = wotsdis.getBitmap(R.drawable.pin_violeta);
		pinImage[PinGris] = wotsdis.getBitmap(R.drawable.pin_gris);

		routingBitmap[RoutingImageAhead] = wotsdis
				.getBitmap(R.drawable.routing_ahead);
		routingBitmap[RoutingImageLeft] = wotsdis
				.getBitmap(R.drawable.routing_left);
		routingBitmap[RoutingImageRight] = wotsdis
				.getBitmap(R.drawable.routing_right);
		routingBitmap[RoutingImageRoundabout] = wotsdis
				.getBitmap(R.drawable.routing_roundabout);

		routingGuiaBitmap[RoutingImageAhead] = wotsdis
				.getBitmap(R.drawable.guia_ahead);
		routingGuiaBitmap[RoutingImageLeft] = wotsdis
				.getBitmap(R.drawable.guia_left);
		routingGuiaBitmap[RoutingImageRight] = wotsdis
				.getBitmap(R.drawable.guia_right);
		routingGuiaBitmap[RoutingImageRoundabout] = wotsdis
				.getBitmap(R.drawable.guia_roundabout);
		waypointImage = wotsdis.getBitmap(R.drawable.flag);
		rutaFlagIni = wotsdis.getBitmap(R.drawable.flag_green);
		rutaFlagEnd = wotsdis.getBitmap(R.drawable.flag_end);

		stop_simulator = new ButtonMap(this, BotonMapStopSimulator, "stop.png",
				wotsdis);
		stop_simulator.bAspa = false;
		speed_simulator = new ButtonMap(this, BotonMapSpeedSimulator,
				"speed.png", wotsdis);
		speed_simulator.text = "1x";
		speed_simulator.bAspa = false;
		addView(stop_simulator);
		addView(speed_simulator);

		// Hidden until onLocation receives a first fix.
		ButtonMap but = new ButtonMap(this, BotonMapCenterGPS,
				"centergps.png", wotsdis);
		but.bAspa = false;
		but.bLeft = true;
		but.bDisplay = false;
		botonesMap.add(but);

		but = new ButtonMap(this, BotonMapTools, "gear.png", wotsdis);
		but.bAspa = false;
		but.bLeft = true;
		botonesMap.add(but);

		but = new ButtonMap(this, BotonMapRouting, "routing_car.png",
				wotsdis);
		but.bAspa = false;
		but.bLeft = true;
		botonesMap.add(but);

		but = new ButtonMap(this, BotonMapRoutingWalk, "routing_walking.png",
				wotsdis);
		but.bAspa = false;
		but.bLeft = true;
		botonesMap.add(but);
		
		but = new ButtonMap(this, BotonMapView3D, "view3d.png", wotsdis);
		but.bAspa = false;
		botonesMap.add(but);

		// The topography button exists only when the map has heights, which is why setButtonAspa
		// tolerates a missing id.
		if (hasHeights()) {
			but = new ButtonMap(this, BotonMapTopography,
					"topography.png", wotsdis);
			botonesMap.add(but);
		}
		but = new ButtonMap(this, BotonMapTransit, "metro.png", wotsdis);
		botonesMap.add(but);
		
		setColors();

		for (ButtonMap b : botonesMap)
			addView(b);
		// Showing the controller captures the current frame so that button zooms stretch it.
		// Hiding it triggers the full redraw that fetches entities again.
		zoomController = new ZoomButtonsController(this);
		zoomController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					public void onVisibilityChanged(boolean visible) {
						hideCallout();
						if (visible)
							getBitmap();
						else
							redraw();
					}

					public void onZoom(boolean zoom_in) {
						lastTouch = new Date();
						if (is3D)
						{
							// In 3D mode the buttons move the camera height in steps of 50,
							// clamped to 100..1000; 980 plus 50 gives 1000.
							if (zoom_in)
								height3D+=50;
							else
								height3D-=50;
							height3D=Math.min(Math.max(height3D,100),1000);
							redraw();
						}
						else
						{
							// In 2D mode each press doubles or halves the zoom. Only invalidate()
							// runs here, so the cached frame is stretched until the controller
							// hides and redraw() runs.
							if (zoom_in)
								zoom *= 2.0;
							else
								zoom /= 2.0;
							move(lat, lon, zoom);
							invalidate();
						}
					}
				});
		// Pushes flags and colors without redrawing.
		setFlags(false);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

		// These are set on the shared static paint, so they hold for all later drawing.
		p.setAntiAlias(true);
		p.setDither(true);
		p.setFilterBitmap(true);
	}

	public String layersName = null;

	/**
	 * The layer file is "transport" while any transit toggle is on; otherwise it is the mapColors
	 * preference, defaulting to "pastel". It is reloaded only when the name changes, since
	 * setLayersFile copies an asset and makes native code parse it. The heightColors preference
	 * picks one of three built-in palettes by name; any other value, or none, uses the table
	 * below.
	 */
	public void setColors() {
		String _layersName;
		if (buses|| subway || tram)
			_layersName = "transport";
		else
			_layersName = wotsdis.getPref("mapColors");
		if (_layersName == null)
			_layersName = "pastel";
		if (layersName == null || !_layersName.equals(layersName)) {
			layersName = _layersName;
			setLayersFile(layersName);
		}
		String height = wotsdis.getPref("heightColors");
		if (height == null)
			height = "";

		if (height.equals("bw"))
			this.initColorsBW();
		else if (height.equals("high"))
			this.initColorsHigh();
		else if (height.equals("low"))
			this.initColorsLow();
		else {
			// Table handed unchanged to native initColors(); the Java side does not interpret it.
			int regular[] = { 0, 0xDDFDC8, 89, 0xDDFDC8, 100, 0x9107, 469,
					0x9107, 500, 0xD9DE58, 1399, 0xD9DE58, 1500, 0xD38939, 2399,
					0xD38939, 2500, 0xFBEFE7, 3000, 0xffffff, 0x008000,
					0xffffff, 0, 0 };
			this.initColors(regular);
		}
		// Called after every color change made here.
		setOffsetSombra(200);
	}

	/**
	 * 3D camera heading in radians. setCenter(Location) updates it from the GPS bearing.
	 */
	private float angle = 0.0f;

	/**
	 * 3D camera height, also used by move() as the distance of the camera behind the center.
	 * Gestures and zoom buttons keep it within 100..1000.
	 */
	public float height3D = 200.0f;

	/**
	 * Adjusts the current map to the specified center coordinates and a given
	 * zoom.
	 * 
	 * @param _lat
	 *            Latitude
	 * @param _lon
	 *            Longitude
	 * @param _zoom
	 *            Zoom
	 */

	public void move(double _lat, double _lon, double _zoom) {
		// Stores the new center and clamps the zoom to 0.0001..5, so 8 becomes 5. It then pushes
		// both the 2D position and the 3D camera to native code on every call, even in 2D mode.
		lat = _lat;
		lon = _lon;
		zoom = _zoom;

		zoom = Math.min(Math.max(zoom, 0.0001), 5.0f);
		setPos(lat, lon, zoom);
		int pos[] = latlon2geo(lat, lon);
		float distancia = height3D;
		// The camera sits height3D geo units behind the center along the heading. At angle 0 and
		// height 200 it is at (x, y - 200); at angle π/2 it is at (x - 200, y).
		int x = (int) (pos[0] - distancia * Math.sin(angle));
		int y = (int) (pos[1] - distancia * Math.cos(angle));
		set3D(x, y, angle, height3D);
	}

	/**
	 * Keeps the current zoom and fetches entities again.
	 */
	public void setCenter(double _lat, double _lon) {
		move(_lat, _lon, zoom);
		redraw();
	}

	/**
	 * Center the current map to the specified location.
	 * 
	 * @param location
	 *            The new center position (in GPS coords)
	 * 
	 */
	 public void setCenter(Location location) {
	 if (wotsdis.hasBearing())
		 angle = wotsdis.getBearing()*(float)Math.PI/180.0f;
	 move(location.getLatitude(), location.getLongitude(), zoom);
	 redraw();
	 }

	/**
	 * Allows to search a route destination.
	 * 
	 * @param walking
	 *            True if is an a walking route.
	 */
	public void searchAddress(boolean walking )
	{
		// The extras describe the search for SearchActivity. Its result returns to the activity
		// under request code DestRouting.
		Intent intent = new Intent(wotsdis, SearchActivity.class);
		intent.putExtra("category", "place");
		intent.putExtra("op", "routing_city");
		intent.putExtra("walking", walking);
		intent.putExtra("title", wotsdis.getString(R.string.searchCity));

		wotsdis.startActivityForResult(intent, WotsDisTabActivity.DestRouting);
	}

	/**
	 * Computes a routing to the position of the bug.
	 * 
	 * @param walking
	 *            If true computes a walking route.
	 * @return Computed. True if was succesful
	 */

	public boolean routing(boolean walking) {
		boolean res = false;
		// Without a bug position, only a toast is shown and false is returned.
		if (wotsdis.bug==null)
			Toast.makeText(wotsdis,R.string.noStartOrEnd,Toast.LENGTH_SHORT).show();
		else
			res=routing(walking,wotsdis.bug.lat,wotsdis.bug.lon);
		return res;
	}

	/**
	 * Computes a routing to the point lat, lon.
	 * 
	 * @param walking
	 *            True if is walking route.
	 * @param lat
	 *            Latitude of the end point.
	 * @param lon
	 *            Longitude of the end point.
	 * @return True if the route computation was started, false otherwise.
	 */
	public boolean routing(boolean walking, double lat, double lon)
	{
		// Converts the destination to geo units and delegates to the integer overload.
		int cmap[] = latlon2geo(lat, lon);
		return routing(walking,cmap[0],cmap[1]);
	}

	public boolean addHistory(String name, double lat, double lon) {
		// Scans for an entry within Epsilon of the point in both coordinates. The first such entry
		// is removed, so the point moves to the end with its new name. Otherwise, once history
		// holds more than MaxNumHistory entries, the oldest scanned entry is removed. With 20
		// entries nothing is removed and the add makes 21; after that each add removes one, so the
		// list stays at 21. The file is rewritten on every call, and the returned flag is false in
		// every path.
		boolean bOut = false;
		int idxRemove = -1;
		Time minTime = new Time();
		minTime.setToNow();
		for (int i = 0; i < history.sizeWpts(); i++) {
			GPSPos pos = history.getWpt(i);
			if (Math.abs(pos.latitude - lat) < Epsilon
					&& Math.abs(pos.longitude - lon) < Epsilon) {
				idxRemove = i;
				break;
			}
			if (history.sizeWpts() > MaxNumHistory
					&& Time.compare(pos.time, minTime) < 0) {
				minTime = pos.time;
				idxRemove = i;
			}
		}
		if (idxRemove >= 0)
			history.wpts.remove(idxRemove);
		history.wpts.add(new GPSPos(name, lat, lon));
		history.write();
		return bOut;
	}

	/**
	 * Starts a route search to geo point (x, y). The start is the search center if one is set,
	 * otherwise the GPS fix; with neither, it toasts and returns false. The destination is added
	 * to history first. It returns true once the worker thread has started, not when a route has
	 * been found. The result arrives in routing_path, and the handler below redraws.
	 */
	public boolean routing(boolean walking,int x,int y) {
		wotsdis.tempCenterSearch=null;
		final int cmap[] = { x, y };
		final String title = wotsdis.getString(R.string.titleRouting);
		final String text = wotsdis.getString(R.string.calculandoRouting);
			double centerLat=0;
			double centerLon=0;
			if (wotsdis.centerSearch!=null)
			{
				centerLat=wotsdis.centerSearch.lat;
				centerLon=wotsdis.centerSearch.lon;
			}
			else
			{
				if (wotsdis.location==null)
				{
					Toast.makeText(wotsdis, R.string.noStartOrEnd, Toast.LENGTH_SHORT).show();
					return false;
				}
				centerLat = wotsdis.location.getLatitude();
				centerLon = wotsdis.location.getLongitude();
			}
			final int omap[] = latlon2geo(centerLat, centerLon);
			final double destLatLon[] = geo2latlon(x, y);
			addHistory(describeLatLon(destLatLon[0], destLatLon[1]),
					destLatLon[0], destLatLon[1]);
		
		// Cleared before the search, so drawing code and onLocation see no route while the search
		// runs.
		routing_path = null;
		final ProgressDialog dlg = new ProgressDialog(wotsdis);
		dlg.setIndeterminate(false);
		dlg.setMax(100);
		dlg.setTitle(title);
		dlg.setMessage(text);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling only sets canceled. The worker checks it between routingStep() calls.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				canceled = true;
			}
		});
		dlg.show();
		// Created on the calling thread, which must be the UI thread, so the worker's empty
		// message runs this redraw, dismissal and toast there.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				wotsdis.map().redraw();
				dlg.dismiss();
				startRefreshGPSPointer();
				if (routingMessage != null)
					Toast.makeText(wotsdis,routingMessage,Toast.LENGTH_SHORT).show();
			}
		};
		// The GPS refresh timer is paused during the search; the handler restarts it.
		endRefreshGPSPointer();
		// Start the lengthy operation in a background thread
		new Thread() {
			@Override
			public void run() {
				routingMessage = null;
				canceled=false;
				// 0 lets the search run, and 1 and 2 become the noStart and noEnd messages. Any
				// other value leaves routingMessage null, so no toast appears.
				switch (routingStart(walking, omap[0], omap[1], cmap[0], cmap[1])) {
							case 0:
								int iter=0;
								int currProgress = 0;
								// iter grows by 2 per step, so the dialog updates every 50 steps.
								// Progress is 100 minus 100 times routingProgress() and never goes
								// backwards: 0.3 gives 70, and a later 0.4, which would give 60,
								// leaves it at 70.
								while (routingStep()&&!canceled) {
									iter+=2;
									if ((iter % 100) == 0) {
										int prog = 100-(int) (100 * routingProgress());
										currProgress = Math.max(prog,
												currProgress);
										dlg.setProgress(currProgress);
									}
								}
								if (canceled)
									routingMessage = "Cancelled by user";
								else
								{
									// A path without points counts as none. total_distance is in
									// geo units; onLocation converts it with
									// factorConversionMercator. routingClose() runs only on
									// success. When routingPath() itself returns null, no message
									// is set.
									routing_path = routingPath();
									if (routing_path != null) {
										if (routing_path.points == null)
											routing_path = null;
										if (routing_path != null) {
											routing_path.total_distance = LineTools
													.abs(routing_path.points);
											routingClose();
										}
										if (routing_path==null)
											routingMessage=wotsdis.getString(R.string.noConnected);
									}
								}
								break;
							case 1:
								routingMessage=wotsdis.getString(R.string.noStart);
								break;
							case 2:
								routingMessage=wotsdis.getString(R.string.noEnd);
								break;
						}
				// Sent on every outcome so the dialog always closes.
				handler.sendEmptyMessage(0);
			}
		}.start();
		return true;
	}

	/**
	 * Returns null for an index outside dbs.
	 */
	public String getDBPath(int idx) {
		if ((idx < 0) || (idx >= dbs.size()))
			return null;
		return dbs.get(idx);
	}

	public String getParam(String name, int iddb) 
	{
		// Doubling single quotes keeps the name a single SQL string literal; a null name becomes
		// the text null. A value is returned only when exactly one row matches.
		String safeName = name == null ? null : name.replace("'", "''");
		String sql = "select value from param where name='" + safeName + "'";
		String res[][] = query(sql, iddb);
		if (res.length==1)
			return res[0][0];
		return null;
	}
	
	
	/**
	 * Gets the default center for the current map.
	 * 
	 * @return Map center
	 */

	public Position defaultCenter() {
		// Only database 0 is consulted. The centerPlaceX and centerPlaceY parameters are in geo
		// units. Without them, the first entity on layer 500, 501 or 502, in that order, gives the
		// center, and null is returned when none exists. A non-numeric parameter makes parseInt
		// throw.
		int iddb=0;
		String centerPlaceX= getParam("centerPlaceX",iddb);
		if (centerPlaceX==null)
		{
			for (int layer = 500; layer < 503; layer++) {
				String query[][] = query(String.format(
						"select id from entities where layer = %d limit 1",
						layer), iddb);
				if (query.length > 0) {
					FindItem item = getItem(Integer.parseInt(query[0][0]),iddb);
					double coords[] = geo2latlon(item.x, item.y);
					return new Position(coords[0], coords[1]);
				}
			}
			return null;
		}
		int x=Integer.parseInt(getParam("centerPlaceX",iddb));
		int y=Integer.parseInt(getParam("centerPlaceY",iddb));
		double coords[] = geo2latlon(x,y);
		return new Position(coords[0],coords[1]);
	}

	/**
	 * Gets the locale of the current map.
	 * 
	 * @return The locale of the map (i.e "es", "en")
	 */

	public String getLocale(int idx) {
		// Falls back to a two-letter tag before the last extension of the database file name.
		// "/maps/city.es.db" gives "es". "/maps/city.db" strips to "/maps/city", which has no
		// further dot, and gives null.
		String str = getParam("locale",idx);
		if (str==null)
		{
			String path=getDBPath(idx);
			int n = path.lastIndexOf('.');
			if (n>=0)
			{
				path = path.substring(0, n);
				int idx1 = path.lastIndexOf('.');
				String locale = path.substring(idx1 + 1);
				if (locale.length()==2)
					str=locale;
			}
		}
		return str;
	}

	/**
	 * Speeds above this turn the speed label red. It is compared with the value from getSpeed() as
	 * is.
	 */
	private static final float MaxSpeed = 120.0f;

	/**
	 * Half-width, in degrees, of the box around the map center in which wiki icons are looked up
	 * for 3D mode.
	 */
	private static final float DrawWikis3DRange = 0.005f;

	private boolean addDb(String _db) {
		// Duplicate paths are rejected before native open(). A path's position in dbs is the index
		// used by getDBPath, getLocale and olddb.
		for (int i = 0; i < dbs.size(); i++) {
			if (dbs.get(i).equals(_db)) {
				return false;
			}
		}
		dbs.add(_db);
		open(_db);
		return true;
	}

	/**
	 * The Java side keeps no projection of its own. latlon2geo, geo2latlon, conv and inv convert
	 * between degrees, integer geo units and screen pixels. Their results follow the position,
	 * zoom, size and camera last set through setPos, setCenter, setSize and set3D.
	 */
	private native boolean open(String filename);

	private native void readLayers(String filename);

	private native int center_x();

	private native int center_y();

	private native void setPos(double lat, double lon, double zoom);

	public native void set3D(int x, int y, double rumbo, double altura);

	/**
	 * Converts geo units to screen pixels {x, y}; inv() does the reverse.
	 */
	private native int[] conv(int x, int y);

	/**
	 * Returns null for points that cannot be shown in 3D. Index 2 is a size factor that
	 * drawWikis3D uses to scale icons.
	 */
	private native float[] conv3D(int x, int y);

	private native int[] inv(int x, int y);

	private native void setSize(int w, int h);

	private native void setCenter(int x, int y);

	private native MapContour[] contours();

	private native MapEntity[] entities();

	private native MapEntity[] entities3D();

	private native int[] clipSurface3D(int[] points);

	/**
	 * Returns a screen polygon as x, y pairs for the line drawn with the given width, or null. The
	 * drawing code fills the polygon.
	 */
	private native int[] clipLine3D(int[] points, int dst,boolean bProjecPoint);

	private native int[] pixels();

	public native MapEntity[] entity(int iddb, int entid);

	public native int getHeightAtPixel();

	public native Category[] categories();
	
	public native FindItem[] find(String query, String category, double lat,
			double lon, double range, int maxresults);

	
	/**
	 * Returns screen x, screen y and a scale. drawImage3D draws nothing when the scale is not
	 * positive.
	 */
	public native double[] getCoordsAndSize(int x, int y);

	public native int getNumHeights();
	

	public native int getNumDbs();

	public native String[][] query(String query,int iddb);

	public native double[] geo2latlon(int px_x, int px_y);

	public native int[] latlon2geo(double lat, double lon);

	public native void setHeights(boolean height, boolean colorheight,
			boolean contourLines);

	public native String getname(int entid,int iddb);

	public native void setOffsetSombra(int offset);

	private native RoutingPath routingPath();

	private native RoutingPath getPath();
	
	public native boolean setWorld(String filename);
	
	private native String about();

	public native void setFlags(boolean bus, boolean metro, boolean tram, boolean funicular,
			boolean bionly , boolean useHeights);

	public native void setZoomContours(double z0, double z1, double factor);
	
	/**
	 * The parameters named lat and lon receive integer geo coordinates from latlon2geo, not
	 * degrees. routing() interprets the result code.
	 */
	private native int routingStart(boolean pedestrian, int lat, int lon,
			int latDest, int lonDest);

	/**
	 * A fraction that routing() turns into dialog progress as 100 minus 100 times its value.
	 */
	private native double routingProgress();

	/**
	 * Returns true while more search steps remain.
	 */
	private native boolean routingStep();

	public native void routingClose();

	public native void setPixelHeight(int x, int y);

	
	/**
	 * 
	 * @param points
	 * @param xx
	 * @param yy
	 * @param distance
	 *            distance in pixels between the road and the point (xx,yy)
	 * @return
	 */
	public native double inrange(int[] points, int xx, int yy, double distance);

	public native FindItem getItem(int entid,int iddb);
	
	public native void initColors(int colors[]);
	
	public native void initColorsHigh();
	
	public native void initColorsLow();
	
	public native void initColorsBW();
	
	public native FindItem[] findPlaces(String value, int iddb);	
	public native FindItem[] search(String category, String name, int iddb);	
	public native MapEntity[] getentities(int iddb, String index, String name, int x1,int y1,int x2,int y2);	
	public native boolean routingRecomputeStart(int x,int y);
	public native boolean routingRecomputeStep();
	
	
	/**
	 * Returns null when the asset cannot be opened.
	 */
	public Bitmap getBitmap(String name) {
		Bitmap bitmap = null;
		try {
			InputStream is;
			AssetManager assets = wotsdis.getAssets();
			is = assets.open(name);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public String layersFile = null;

	/**
	 * The asset "<filename>.map" is copied to tempdir/layers.map because readLayers() takes a file
	 * path. readLayers runs even after a failed copy.
	 */
	void setLayersFile(String filename) {
		try {
			AssetManager assets = wotsdis.getAssets();
			InputStream is = assets.open(filename + ".map");
			layersFile = wotsdis.tempdir + "layers.map";
			FileOutputStream writer = new FileOutputStream(layersFile);
			byte[] buffer = new byte[2048];
			int leidos;
			for (;;) {
				leidos = is.read(buffer);
				if (leidos <= 0)
					break;
				writer.write(buffer, 0, leidos);
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.readLayers(layersFile);
	}

	/**
	 * Swaps the red and blue channels of a map color and makes it opaque.
	 */
	private int getColor(int c) {
		// Swaps red and blue and forces full alpha: 0x112233 becomes 0xFF332211.
		int r = (0xff0000 & c) >> 16;
		int g = (0xff00 & c) >> 8;
		int b = c & 0xff;
		return 0xff000000 | r | g << 8 | b << 16;
	}

	/**
	 * Swaps the red and blue channels of a map color and applies the given
	 * alpha.
	 */
	private int getColorAlpha(int c, int alpha) {
		// Same swap, with the given alpha in the top byte: 0x112233 with 0x80 becomes 0x80332211.
		int r = (0xff0000 & c) >> 16;
		int g = (0xff00 & c) >> 8;
		int b = c & 0xff;
		return alpha << 24 | r | g << 8 | b << 16;
	}

	/**
	 * Swaps the red and blue channels of a map color, scales each channel by
	 * factor and makes it opaque.
	 */
	private int getColor(int c, float factor) {
		// Each channel is scaled before the swap: 0x204080 with 0.5 gives 0xFF402010. Channels are
		// not masked, so factor must keep every channel at or below 255.
		int r = (int) (((0xff0000 & c) >> 16) * factor);
		int g = (int) (((0xff00 & c) >> 8) * factor);
		int b = (int) ((c & 0xff) * factor);
		return 0xff000000 | r | g << 8 | b << 16;
	}

	/**
	 * null while no route exists or while a search runs. The worker threads of routing() and
	 * recomputeRoute() write it.
	 */
	public RoutingPath routing_path = null;

	/**
	 * Set by worker threads and shown as a toast by their UI-thread handlers when not null.
	 */
	private String routingMessage = null;

	private boolean canceled = false;

	/**
	 * Hit and miss counters for the cats cache in render().
	 */
	public static int hits = 0;
	public static int fails = 0;

	
	public final int MaxNumHistory = 20;
	/**
	 * In degrees. Two history points closer than this in both latitude and longitude count as the
	 * same place.
	 */
	public final double Epsilon = 1e-05;

	/**
	 * True only while getBitmap() captures the drawing cache, so onDraw() leaves the overlay out
	 * of the captured frame.
	 */
	public boolean gettingCache = false;

	public void getBitmap() {
		// Captures only when no frame is cached, so a whole gesture stretches the frame taken at
		// its start. The geo coordinates of the two view corners are stored with it for onDraw().
		if (cache_bitmap == null) {
			gettingCache = true;
			cache_bitmap = this.getDrawingCache();
			gettingCache = false;
			int origen[] = inv(0, 0);
			bitmapCoords[0] = origen[0];
			bitmapCoords[1] = origen[1];
			int corner[] = inv(this.getWidth(), this.getHeight());
			bitmapCoords[2] = corner[0];
			bitmapCoords[3] = corner[1];
			bitmapW = this.getWidth();
			bitmapH = this.getHeight();
		}
	}

	private void destroyBitmap() {
		// Also clears the view's drawing cache, so the next getBitmap() takes a new one.
		this.destroyDrawingCache();
		cache_bitmap = null;
	}

	public float downX = 0, downY = 0;
	public long startMS = 0;
	public float startDragX = 0.0f;
	public float startDragY = 0.0f;
	/**
	 * bfirsttwo stays true until the first multi-pointer event of a gesture records the pinch
	 * baseline. btwofingers then stays true until the final up, so a finger left down after a
	 * pinch neither drags nor taps.
	 */
	private boolean bfirsttwo = true;
	private boolean btwofingers = false;
	private double pinchdist = 0.0;
	private double pinchzoom = 1.0;
	private double pinchheight=1.0;

	// Tolerance, in dp, to tell a tap from a drag.
	final float Parkinson = 10.0f;
	
	/**
	 * Every event stamps lastTouch and hides the callout and the height label. The method returns
	 * true so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		lastTouch = new Date();
		hideCallout();
		hideViewHeight();
		if (event.getPointerCount() > 1) {
			endLongPress();
			if (bfirsttwo) {
				double dx = event.getX(1) - event.getX(0);
				double dy = event.getY(1) - event.getY(0);
				// Baseline for the pinch: the finger distance, zoom and 3D height, plus a captured
				// frame to stretch.
				pinchdist = Math.sqrt(dx * dx + dy * dy);
				pinchzoom = zoom;
				pinchheight=height3D;
				getBitmap();
			} else {
				double dx = event.getX(1) - event.getX(0);
				double dy = event.getY(1) - event.getY(0);
				double d = Math.sqrt(dx * dx + dy * dy);
				if (is3D)
				{
					// In 3D mode the camera height scales with the finger distance, clamped to
					// 100..1000, and each event runs a full redraw.
					height3D=(int)(pinchheight*d/pinchdist);
					height3D=Math.min(Math.max(height3D,100),1000);
					redraw();
				}
				else
				{
					// Zoom scales with the finger distance: fingers that start 200 px apart at
					// zoom 0.5 and are now 300 px apart give 0.75. move() clamps the result, and
					// only the cached frame is stretched until the fingers lift.
					zoom = pinchzoom * d / pinchdist;
					move(lat, lon, zoom);
					invalidate();
				}
			}
			bfirsttwo = false;
			btwofingers = true;
			bDraging = false;
		} else {
			if (!btwofingers) {
				// Tap tolerance in pixels: 10 dp at density 2 is 20 px.
				final float parkinson = Parkinson * wotsdis.density;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					startDragX = x;
					downX = x;
					startDragY = y;
					downY = y;
					// The frame is captured at touch-down so moves only shift the cached image. A
					// long press fires one second later unless it is cancelled.
					getBitmap();
					startLongPress();
					startMS = System.currentTimeMillis();
					bDraging = true;
					break;

				case MotionEvent.ACTION_UP:
					this.endLongPress();
					// The touch stayed within tolerance. In the bottom tenth of the view (y above
					// 720 in an 800 px view) it shows the zoom buttons. Elsewhere it counts as a
					// tap only if released within TimeTap ms. A touch that moved further ends with
					// a full redraw.
					if (Math.abs(x - downX) < parkinson
							&& Math.abs(y - downY) < parkinson) {
						if (y > this.getHeight() * 0.9)
							zoomController.setVisible(true);
						else {
							if (System.currentTimeMillis() - startMS < TimeTap)
								tap(x, y);
						}
					} else
						redraw();
					showViewHeight();
					bDraging = false;
					break;

				case MotionEvent.ACTION_MOVE:
					// Tolerance is measured from the down point, so once it is exceeded every
					// later move shifts the map. In 2D mode the native center moves by the geo
					// difference between the previous and current finger positions. lat and lon
					// are read back so later move() calls keep the dragged position. Dragging does
					// nothing in 3D mode.
					if (Math.abs(x - downX) >= parkinson
							|| Math.abs(y - downY) >= parkinson) {
						endLongPress();
						hideCallout();
						if (!is3D) {
							int nuevo[] = inv((int) x, (int) y);
							int last[] = inv((int) startDragX,
									(int) startDragY);
							int centerx = center_x() - nuevo[0] + last[0];
							int centery = center_y() - nuevo[1] + last[1];
							setCenter(centerx, centery);
							double coords[] = geo2latlon(center_x(),
									center_y());
							lat = coords[0];
							lon = coords[1];
							// startDrag is advanced so that each move applies only its own
							// increment.
							startDragX = x;
							startDragY = y;
							invalidate();
						}
					}
					break;
				}
				bfirsttwo = true;
			} else {
				// After a pinch, events are ignored until the last finger lifts; then the pinch
				// state resets and the map is fully redrawn.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					btwofingers = false;
					bfirsttwo = true;
					bDraging = false;
					redraw();
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Created lazily by the first startLongPress(); endLongPress() assumes it exists.
	 */
	private Handler longPressHandler = null;

	/**
	 * In milliseconds. A release later than this after touch-down is not a tap.
	 */
	final int TimeTap = 500;

	private void endLongPress() {
		longPressHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Schedules the long press action, launched one second after the touch
	 * started unless it is cancelled.
	 */
	private void startLongPress() {
		// Any pending long press is cancelled before the new one is scheduled. The callback reads
		// startDragX and startDragY when it fires, one second later.
		if (longPressHandler != null)
			endLongPress();
		else
			longPressHandler = new Handler();
		longPressHandler.postDelayed(new Runnable() {
			public void run() {
				longTap(startDragX, startDragY);
			}
		}, 1000);
	}

	/**
	 * Uses the last touch point as the new search center, which routing() takes as its start.
	 */
	public void setCenterPoint() {
		int center[] = inv((int) startDragX, (int) startDragY);
		double latlon[] = geo2latlon(center[0], center[1]);
		wotsdis.centerSearch = new Position(latlon[0], latlon[1]);
		redraw();
	}

	public void removeMark(String name) {
		// After a removal, i-- re-checks the index the next mark shifted into, so every mark with
		// the name is removed.
		for (int i = 0; i < marks.sizeWpts(); i++) {
			GPSPos m = marks.getWpt(i);
			if (m.name.equals(name))
				marks.removeWpt(i--);
		}
	}

	public void removeMark(GPSPos mark) {
		// Matches by identity, not by contents.
		for (int i = 0; i < marks.sizeWpts(); i++) {
			GPSPos m = marks.getWpt(i);
			if (m == mark)
				marks.removeWpt(i--);
		}
	}

	public GPSPos setMark(String name, double lat, double lon, boolean deleteOld, int idpin) {
		if (deleteOld)
			removeMark(name);
		GPSPos mark = new GPSPos(name, lat, lon);
		// The pin is stored in the mark's description as the prefix plus its index, for example
		// "#pinStyle:3", and getBitmapMark reads it back. A negative idpin stores nothing. The
		// marks file is rewritten and the frame is rendered again without fetching entities.
		if (idpin>=0)
			mark.descripcion = pinStylePrefix.concat(Integer.toString(idpin));
		marks.addWpt(mark);
		writeMarks();
		refresh();
		return mark;
	}
	
	public void deleteMark(Object mark) {
		removeMark((GPSPos) mark);
		writeMarks();
		refresh();
	}

	public void setMarkCar() {
		// The car, hotel and home marks are placed at the last touch point and replace any earlier
		// mark with the same name.
		setMark(wotsdis.getString(R.string.car), true);
	}

	public void setMarkHotel() {
		setMark(wotsdis.getString(R.string.hotel), true);
	}

	public void setMarkHome() {
		setMark(wotsdis.getString(R.string.home), true);
	}

	public final String pinStylePrefix="#pinStyle:";
	
	public GPSPos setMark(String name,boolean deleteOld)
	{
		return setMark(name,deleteOld,-1);
	}
	
	public GPSPos setMark(String name,boolean deleteOld, int idpin) {
		// The position comes from the last touch point, converted through the current projection.
		int center[] = inv((int) startDragX, (int) startDragY);
		double latlon[] = geo2latlon(center[0], center[1]);
		return setMark(name, latlon[0], latlon[1], deleteOld, idpin);
	}
	
	/**
	 * The string "dismissPopup" passed to setRightAction in the popups below matches this public
	 * method's name.
	 */
	public void dismissPopup() {
		if (popupWindow != null)
			popupWindow.dismiss();
		popupWindow = null;
		refresh();
	}

	/**
	 * Rows of {radio button id, drawable id, pin index} for the pin choices in the mark popup.
	 */
	private final int idPins[][] = { { R.id.pinAmarillo, R.drawable.pin_amarillo,
			PinAmarillo }, { R.id.pinAzul, R.drawable.pin_azul, PinAzul },
			{ R.id.pinRojo, R.drawable.pin_rojo, PinRojo },
			{ R.id.pinVerde, R.drawable.pin_verde, PinVerde },
			{ R.id.pinNaranja, R.drawable.pin_naranja, PinNaranja },
			{ R.id.pinVioleta, R.drawable.pin_violeta, PinVioleta },
			{ R.id.pinGris, R.drawable.pin_gris, PinGris } };

	/**
	 * Starts at PinEnd and is not reset between popups. Saving with PinEnd stores "#pinStyle:7",
	 * which getBitmapMark rejects, so the mark falls back to its name-based image.
	 */
	public int selectedPin = PinEnd;
	private RadioButton selectedPinButton = null;

	/**
	 * Shows a popup for naming a new mark at the last touch point, prefilled with the
	 * describeLatLon() text. The OK button, or an IME go, search or done action, saves it with the
	 * selected pin.
	 */
	void getString() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.edit_mark, this,
				false);
		WotsDisNavigator navigator = (WotsDisNavigator) view
				.findViewById(R.id.wotsdis_navigator);
		if (navigator != null) {
			navigator.buttonLeft = null;
			navigator.setRightAction(this, "dismissPopup");
		}
		final Button createNew = (Button) view.findViewById(R.id.buttonOk);

		final PopupWindow popup = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		createNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView edit = (TextView) popup.getContentView().findViewById(
						R.id.markName);
				setMark(edit.getText().toString(), false, selectedPin);
				popup.dismiss();
				invalidate();
			}
		});
		TextView text = (TextView) view.findViewById(R.id.markName);
		int center[] = inv((int) startDragX, (int) startDragY);
		double latlon[] = geo2latlon(center[0], center[1]);
		text.setText(describeLatLon(latlon[0], latlon[1]));
		text.setSelectAllOnFocus(true);
		// Each listener captures its own pin index through the final local, so a click selects the
		// matching pin.
		for (int i = 0; i < idPins.length; i++) {
			RadioButton but = (RadioButton) view.findViewById(idPins[i][0]);
			if (but != null) {
				final int pin = idPins[i][2];
				but.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						selectedPin = pin;
						selectedPinButton = (RadioButton) view;
						selectedPinButton.setChecked(true);
					}
				});
			}
		}

		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView text, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_DONE:
					setMark(text.getText().toString(), false, selectedPin);
					popup.dismiss();
					invalidate();
					break;
				}
				// Returning false leaves the editor's default handling in place.
				return false;
			}
		});
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable(wotsdis.getResources()));
		popup.showAtLocation(this, Gravity.CENTER, 10, 10);
	}

	public void setMarkUser() {
		getString();
	}

	/**
	 * Zoom used when centering on a route or on a set of points.
	 */
	public final float DefaultZoomRoute = 0.20f;

	// Max distance screen in pixels to detect a find.
	final float DistanceFind = 120.0f;

	/**
	 * Opens the tools screen for the pressed point; the coordinates are passed in view pixels.
	 */
	void longTap(float x, float y) {
		Intent intent = new Intent(wotsdis, WotsDisTools.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "map_tools");
		bundle.putFloat("x", x);
		bundle.putFloat("y", y);
		intent.putExtras(bundle);
		wotsdis.startActivity(intent);
	}

	PopupWindow popupWindow;
	/**
	 * Kept as a field so the list's click listener can map a position back to a file name.
	 */
	private String str_archivos[];

	public void openGPXRoute() {
		// Leaves 3D mode before a file is chosen.
		set3D(false);
		selectFileFromFolder(wotsdis.wotsdisRouteFolder,wotsdis.getString(R.string.captionOpenGPXRoute));
	}

	 private void selectFileFromFolder(String folder,String title) {
	 LayoutInflater layoutInflater = (LayoutInflater) getContext()
	 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 final View view = layoutInflater.inflate(R.layout.popup_menu_layout, this,
	 false);
	 ListView listView = (ListView) view.findViewById(R.id.indexList);
	 TextView captionView = (TextView) view.findViewById(R.id.caption);
	 captionView.setText(title);
	 WotsDisNavigator navigator = (WotsDisNavigator) view
	 .findViewById(R.id.wotsdis_navigator);
	 if (navigator != null) {
	 navigator.buttonLeft = null;
	 navigator.setRightAction(this, "dismissPopup");
	 }
	 File f = new File(folder);
	 // Only names ending in lowercase ".gpx" are listed, so "track.GPX" is not.
	 File[] archivos = f.listFiles(new FilenameFilter() {
	 public boolean accept(File dir, String filename) {
	 return filename.endsWith(".gpx");
	 }
	
	 });
	 if (archivos != null && archivos.length > 0) {
	 str_archivos = new String[archivos.length];
	 for (int i = 0; i < archivos.length; i++)
	 str_archivos[i] = archivos[i].getName();
	 // Stored in popupWindow so dismissPopup() can close it.
	 final PopupWindow popup = this.popupWindow = new PopupWindow(view,
	 ViewGroup.LayoutParams.WRAP_CONTENT,
	 ViewGroup.LayoutParams.WRAP_CONTENT);
	 ListMenuAdapter adapter = new ListMenuAdapter(wotsdis,
	 str_archivos);
	 listView.setAdapter(adapter);
	 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 public void onItemClick(AdapterView<?> adapter,
	 View view, int pos, long i) {
		// The route folder path and the chosen file name are joined directly. After loading, the
		// map centers on the first route in rutas.
		wotsdis.setRoute(wotsdis.wotsdisRouteFolder + str_archivos[pos]);
	 if (rutas.size()>0)
		 centerRoute(rutas.get(0));
	routeInfo(null,rutas.get(0));
	 popup.dismiss();
	 }
	 });
	 popup.setFocusable(true);
	 popup.setBackgroundDrawable(new BitmapDrawable(wotsdis
	 .getResources()));
	 popup.showAtLocation(this, Gravity.CENTER, 10, 10);
	 } else {
	 wotsdis.msgbox(wotsdis.getString(R.string.noGpxFileFound));
	 }
	 }

	void tap(float x, float y) {
		// A tap closes an open callout; otherwise the nearest hot point within DistanceFind
		// handles it. In both cases the bug moves to the tapped spot, named by describeLatLon(),
		// and the frame is rendered again.
		if (callout != null)
			hideCallout();
		else {
			HotPoint p = get((int) x, (int) y);
			if (p != null) {
				p.tapped(this, x, y);
			}
		}
		int coord[] = inv((int) x, (int) y);
		double latlon[] = geo2latlon(coord[0], coord[1]);
		String desc = describeLatLon(latlon[0], latlon[1]);
		wotsdis.bug = new Bug(desc, latlon[0], latlon[1]);
		refresh();
	}

	public Item getItem(HotPoint p) {
		Item item = null;
		// Wiki ids carry the database index in the upper 32 bits: iddb 1 and entid 5 give
		// 4294967301. Other points with a negative iddb become route items.
		if (p.wikiEntity)
			item = ItemWiki.get(((long) p.iddb << 32) + p.entid);
		else {
			if (p.iddb >= 0) {
				FindItem fi = getItem(p.entid,p.iddb);
				item = new ItemMap(wotsdis, fi);
			} else
				item = new ItemRoute(p.ruta, p.pos);
		}
		return item;
	}

	/**
	 * Moves the callout to the object to what is pointing.
	 */
	private void moveCallout() {
		// Places the callout's pointer at the item's current screen position.
		int coords[] = latlon2geo(callout.item.lat, callout.item.lon);
		int screen[] = conv(coords[0], coords[1]);
		callout.movePointer(screen[0], screen[1], this.getWidth(),
				this.getHeight());
	}

	public void hideCallout() {
		if (callout != null) {
			this.removeView(callout);
			callout = null;
		}
	}

	public void centerPoints(ArrayList<GPSPos> pos)
	{
		//Sum of points
		double suma_lat=0.0;
		double suma_lon=0.0;
		double delta_lat=0.0;
		double delta_lon=0.0;
		int i;
		for (i=0;i<pos.size();i++) 
		{
			suma_lat+=pos.get(i).latitude;
			suma_lon+=pos.get(i).longitude;
		}
		// The center is the plain average of the coordinates, so an empty list divides by zero and
		// gives NaN. The zoom field is set to DefaultZoomRoute before the final redraw.
		double center_lat=suma_lat/pos.size();
		double center_lon=suma_lon/pos.size();
		setCenter(center_lat,center_lon);
		for (i=0;i<pos.size();i++) 
		{
			delta_lat=Math.max(delta_lat,Math.abs(pos.get(i).latitude-center_lat));
			delta_lon=Math.min(delta_lon,Math.abs(pos.get(i).longitude-center_lon));
		}
		double delta = Math.max(delta_lat,delta_lon);
		zoom=DefaultZoomRoute;
		redraw();
	}
	
	/**
	 * Center the map at the beginning of the route specified as parameter
	 * @param file Route
	 */
	public void centerRoute(GPXFile file)
	{
		// Centers on the route's first point at DefaultZoomRoute.
		GPSPos f=file.first();
		move(f.latitude,f.longitude,DefaultZoomRoute);
		redraw();
	}

	public void showCallout(HotPoint p) {
		showCallout(getItem(p));
	}
	
	public void showCallout(Item item) {
		// Acts as a toggle. With a callout open, the call only closes it, even when given a
		// different item.
		if (callout != null)
			hideCallout();
		else if (item != null) {
			callout = new Callout(wotsdis, this, item);
			this.addView(callout);
			moveCallout();
		}
	}

	final float ZoomDrawWikis = 0.2f;

	HotPoint get(int x, int y) {
		HotPoint hs = null;
		// Finds the nearest point by squared screen distance, held in a long so large offsets do
		// not overflow an int. Nothing beyond DistanceFind counts. A point 60 px across and 80 px
		// down is 100 px away and is returned. An empty list leaves mindis at Long.MAX_VALUE and
		// returns null.
		long mindis = Long.MAX_VALUE;
		for (HotPoint p : hotPoints) {
			long dx = (p.x - x);
			long dy = (p.y - y);
			long dd = dx * dx + dy * dy;
			if (dd < mindis) {
				mindis = dd;
				hs = p;
			}
		}
		if (!(Math.sqrt(mindis) < DistanceFind)) {
			hs = null;
		}
		return hs;
	}

	private void drawWikis(Canvas c) {
		// Runs only above zoom 0.2. The bottom-right corner gives the southern latitude and
		// eastern longitude of the search box, and the top-left corner gives the northern and
		// western edges.
		if (zoom > ZoomDrawWikis) {
			int origin[] = inv(0, 0);
			double originLatLon[] = geo2latlon(origin[0], origin[1]);
			int corner[] = inv(this.getWidth(), this.getHeight());
			double cornerLatLon[] = geo2latlon(corner[0], corner[1]);
			long ids[] = WikiItem.wikiRange(cornerLatLon[0], originLatLon[1], originLatLon[0], cornerLatLon[1]);
			p.setAlpha(192);
			for (long id : ids) {
				double lat = WikiItem.wikiLat(id);
				double lon = WikiItem.wikiLon(id);
				int wc[] = latlon2geo(lat, lon);
				int scoords[] = conv(wc[0], wc[1]);
				if (!(scoords[0] < 0 || scoords[0] > this.getWidth()
						|| scoords[1] < 0 || scoords[1] > this.getHeight())) {
					c.drawBitmap(
							wikiImage,
							scoords[0] - wikiImage.getWidth() / 2,
							scoords[1] - wikiImage.getHeight() / 2, p);
					// Each visible icon becomes a tap target.
					hotPoints.add(new HotPoint(id, scoords[0], scoords[1]));
				}
			}
		}
	}

	private void drawWikis3D(Canvas c) {
		// In 3D mode the lookup is a fixed box around the map center rather than the screen
		// bounds.
		long ids[] = WikiItem.wikiRange(lat - DrawWikis3DRange, lon
				- DrawWikis3DRange, lat + DrawWikis3DRange, lon
				+ DrawWikis3DRange);
		for (long id : ids) {
			double lat = WikiItem.wikiLat(id);
			double lon = WikiItem.wikiLon(id);
			int wc[] = latlon2geo(lat, lon);
			float scoords[] = conv3D(wc[0], wc[1]);
			if (scoords != null) {
				if (!(scoords[0] < 0 || scoords[0] > this.getWidth()
						|| scoords[1] < 0 || scoords[1] > this.getHeight())) {
					// Icon size follows the depth factor: 3 times scoords[2] pixels.
					int s = (int) (3 * scoords[2]);
					c.drawBitmap(wikiImage, new Rect(0, 0, wikiImage.getWidth(),
							wikiImage.getHeight()), new Rect((int)(scoords[0]-s/2),(int)(scoords[1]-s/2),
							(int)(scoords[0]+s), (int)(scoords[1]+s)), p);
				}
			}
		}
	}

	/**
	 * Render a string of text on canvas, filled and with a translucent white
	 * outline.
	 * 
	 * @param c
	 *            Canvas to draw
	 * @param name
	 *            The string of text
	 * @param x
	 *            X point where the beggining of the text
	 * @param y
	 *            Y point where the beggining of the text
	 */
	private void drawText(Canvas c, String name, float x, float y) {
		// The text is drawn in the paint's current color, then outlined in white at half alpha. p
		// is left in stroke style with a white color.
		p.setStyle(Paint.Style.FILL);
		p.setAlpha(255);
		c.drawText(name, x, y, p);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.0f);
		p.setAlpha(128);
		c.drawText(name, x, y, p);
		p.setAlpha(255);
	}

	/**
	 * Default icon size in pixels.
	 */
	final int SizeIcon = 16;

	/**
	 * Draw marks.
	 * 
	 * @param c
	 *            Map marks.
	 */

	private void drawMarks(Canvas c) {
		// Each pin is anchored bottom-center on its point, and its name is centered 22 dp below
		// the point.
		if (marks != null) {
			for (int i = 0; i < marks.sizeWpts(); i++) {
				GPSPos mark = marks.getWpt(i);
				int map[] = latlon2geo(mark.latitude, mark.longitude);
				int screen[] = conv(map[0], map[1]);
				p.setAlpha(255);
				Bitmap markImage = getBitmapMark(mark);
				c.drawBitmap(markImage, screen[0] - markImage.getWidth() / 2,
						screen[1] - markImage.getHeight(), p);
				if (mark.name != null) {
					float w = p.measureText(mark.name);
					p.setTextSize(20f*wotsdis.density);
					p.setTypeface(Typeface.DEFAULT_BOLD);
					p.setColor(Color.BLACK);
					drawText(
							c,
							mark.name,
							screen[0] - w / 2,
							screen[1] + 22 * wotsdis.density);
				}
			}
		}
	}

	public Bitmap getBitmapMark(GPSPos pos) {
		// A valid "#pinStyle:n" in the description wins. Next, the car name gets red and the home
		// or hotel name gets green. Anything else, including a null mark or name, gets gray.
		// "#pinStyle:4" gives pinImage[4]; non-digits after the prefix make parseInt throw.
		if (pos != null)
			if (pos.name != null) {
				if (pos.descripcion!=null)
					if (pos.descripcion.indexOf(pinStylePrefix)>=0)
					{
						int n=Integer.parseInt(pos.descripcion.substring(pos.descripcion.indexOf(pinStylePrefix)+pinStylePrefix.length()));
						if (n>=0 && n<PinEnd)
							return pinImage[n];
					}
				if (pos.name.equals(wotsdis.getString(R.string.car)))
					return pinImage[PinRojo];
				if (pos.name.equals(wotsdis.getString(R.string.home)))
					return pinImage[PinVerde];
				if (pos.name.equals(wotsdis.getString(R.string.hotel)))
					return pinImage[PinVerde];
			}
		return pinImage[PinGris];
	}

	public GPSPos getMarkAt(float x, float y) {
		// Hit box: the pin's width, from its top down to 20 dp below the point, where the name
		// label sits. The first mark in file order wins.
		for (int i = 0; i < marks.sizeWpts(); i++) {
			GPSPos wpt = marks.getWpt(i);
			Bitmap markImage = getBitmapMark(wpt);
			int map[] = latlon2geo(wpt.latitude, wpt.longitude);
			int screen[] = conv(map[0], map[1]);
			if (x >= screen[0] - markImage.getWidth() / 2
					&& x <= screen[0] + markImage.getWidth() / 2
					&& y >= screen[1] - markImage.getHeight()
					&& y <= screen[1] + 20 * wotsdis.density)
				return wpt;
		}
		return null;
	}

	public long getNearestCity(int iddb, int minx, int miny, int maxx, int maxy) {
		// Among city boxes that overlap the given box, picks the one whose center is nearest the
		// box center by squared distance. For the box (0,0)-(100,100), a city at (60,50) with
		// distance 100 beats one at (50,80) with distance 900. Returns 0 when nothing overlaps.
		float distance = 1E30f;
		int idcity = 0;
		int x = (minx + maxx) / 2;
		int y = (miny + maxy) / 2;
		String table = olddb.get(iddb) ? "rcityindex" : "rindex_city";
		String sql = String
				.format(Locale.US,
						"select id,(minx+maxx)/2,(miny+maxy)/2 from %s where maxx >= %d and minx <= %d and maxy >= %d and miny <= %d",
						table, minx, maxx, miny, maxy);
		String cities[][] = query(sql,iddb);
		for (String city[] : cities) {
			int id = Integer.parseInt(city[0]);
			int _x = Integer.parseInt(city[1]);
			int _y = Integer.parseInt(city[2]);
			float dx = x - _x;
			float dy = y - _y;
			float d = dx * dx + dy * dy;
			if (d < distance) {
				idcity = id;
				distance = d;
			}
		}
		return idcity;
	}

	private final int SizeTextCopyright = 13;

	private void drawCopyright(Canvas c) {
		String copyright = wotsdis.getString(R.string.copyrightOSM);
		p.setTypeface(Typeface.SANS_SERIF);
		p.setTextSize(SizeTextCopyright * wotsdis.density);
		p.setColor(Color.BLUE);
		p.setStyle(Style.FILL);
		Rect bounds = new Rect();
		// The measured text bounds right-align the text against the bottom-right corner.
		p.getTextBounds(copyright, 0, copyright.length(), bounds);
		c.drawText(copyright, this.getWidth() - bounds.right, this.getHeight()
				- bounds.bottom, p);
	}

	private final double FactorAccuracy = 1.0;

	private final Matrix matrix = new Matrix();

	/**
	 * Returns the compass heading of the device.
	 * 
	 * @return Heading in degrees, between 0 and 360.
	 * */
	public float rumboBrujula() {
		float R[] = new float[9];
		float north[] = { 0.0f, 0.0f, -1.0f };
		PointTools.computeRotationMatrix(R);
		float rumbo[] = PointTools.orientation(north, R);
		// Converts the azimuth from radians to degrees in 0..360: -90 becomes 270.
		float a = (float) Math.toDegrees(rumbo[0]);
		if (a < 0)
			a += 360.0f;
		return a;
	}

	/**
	 * Tolerance passed to inrange() and findrange(). A fix further than this from the route counts
	 * as off route.
	 */
	private final double RangeInRoute = 100.0;

	public double distanceRoute = -1.0;
	public int numOutOfRoute = 0;
	/**
	 * Point index and distance from the last match, passed back to findrange() as a starting hint
	 * for the next fix.
	 */
	private int findrange_idxpt = 0;
	private int findrange_distance = 0;

	public void onLocation(Location loc) {
		// The center-on-GPS button appears once a fix arrives.
		if (loc != null)
		{
			for (ButtonMap but: botonesMap)
			{
				if (but.id==BotonMapCenterGPS)
					but.bDisplay=true;
			}
		}
		// While a route exists, each fix updates the speed, road names, distances and maneuver
		// icon when the fix is within range. Otherwise it counts the fix as off route.
		if (routing_path != null) {
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			int c1[] = latlon2geo(lat, lon);
			// Recompute the physical length of the conversion units.
			double coords[] = geo2latlon(c1[0] + 1000, c1[1]);
			double factorConversionMercatorHorizontal = WikiItem
					.latlonDistance(lat, lon, coords[0], coords[1]) / 1000;
			coords = geo2latlon(c1[0], c1[1] + 1000);
			double factorConversionMercatorVertical = WikiItem
					.latlonDistance(lat, lon, coords[0], coords[1]) / 1000;
			// Meters per geo unit near the fix, averaged over both axes. If 1000 units east span
			// 150 m and 1000 units north span 170 m, the factor is 0.16.
			factorConversionMercator = (factorConversionMercatorHorizontal+factorConversionMercatorVertical)/2.0;
			distanceRoute = inrange(routing_path.points, c1[0], c1[1],
					RangeInRoute);
			float currentSpeed = wotsdis.getSpeed();
			speed.texto = wotsdis.speedStr(currentSpeed);
			speed.color = (currentSpeed > MaxSpeed) ? Color.RED
					: 0x80808080;
			if (distanceRoute < RangeInRoute) {
				numOutOfRoute = 0;
				float result[] = LineTools.findrange(routing_path.points, c1[0],
						c1[1], (int) RangeInRoute, findrange_idxpt, findrange_distance);
				if (result != null) {
					// In the result, index 5 is the matched point index, index 4 the distance hint
					// and index 2 the distance travelled along the route.
					findrange_idxpt = (int) result[5];
					findrange_distance = (int) result[4];
					distance_in_route = result[2];
					next_maneouver = null;
					for (int i = 0; i < routing_path.legs.length; i++) {
						// The first leg whose distance exceeds the travelled distance is taken as
						// current. Unless it is the last leg, the name of the following leg goes
						// to nextRoad.
						if (distance_in_route < routing_path.legs[i].distance) {
							if (i < routing_path.legs.length - 1)
								nextRoad.texto = routing_path.legs[i + 1].name;
							currentRoad.texto = routing_path.legs[i].name;
							next_maneouver = routing_path.legs[i];
							break;
						}
					}
					distanceEnd.texto = wotsdis
							.distStr((routing_path.total_distance - distance_in_route)
									* factorConversionMercator);
					if (next_maneouver != null) {
						double deltadist = next_maneouver.distance
								- distance_in_route;
						distanceManeouver.texto = wotsdis
								.distStr(deltadist * factorConversionMercator);
						nextManeouver.bmp = getBitmapForLeg(routingGuiaBitmap,
								next_maneouver);
						final int lowAlpha = 20;
						final int maxAlpha = 255;
						final double maxRange = 1000;
						// The maneuver icon fades in as the maneuver gets closer: 1000 or more
						// units away gives alpha 20, 500 gives 137, and 0 gives 255.
						int alpha = (int) (lowAlpha + (maxAlpha - lowAlpha)
								* (maxRange - deltadist) / maxRange);
						alpha = Math.min(Math.max(alpha, lowAlpha), maxAlpha);
						nextManeouver.alpha = alpha;
					} else
						nextManeouver.alpha = 0;
				}
			} else {
				// With RecomputeOutOfRoute at 0, the first off-route fix already starts a
				// recompute.
				numOutOfRoute++;
				if (numOutOfRoute > RecomputeOutOfRoute) {
					recomputeRoute(c1[0], c1[1]);
				}
			}
		}
	}

	/**
	 * Returns the first loaded route, or null when none is loaded.
	 */
	public GPXFile getRuta() {
		return rutas.size() > 0 ? rutas.get(0) : null;
	}

	/**
	 * Meters per geo unit, as last computed in onLocation.
	 */
	public double factorConversionMercator;
	private final int RecomputeOutOfRoute = 0;
	public RoutingLeg next_maneouver = null;
	public float distance_in_route = 0;

	/**
	 * Starts the recompute of the current route to be shown in the current map.
	 * 
	 * @param x
	 *            Position to center the recompute of the route X
	 * @param y
	 *            Position to center the recompute of the route Y
	 */

	public void recomputeRoute(int x, int y) {
		// The old path is kept so it can be restored if the recompute fails. routing_path stays
		// null in the meantime, so drawing and onLocation ignore the route until the worker
		// finishes.
		final RoutingPath oldPath = routing_path;
		routing_path = null;
		endRefreshGPSPointer();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				wotsdis.map().redraw();
				startRefreshGPSPointer();
				if (routingMessage != null)
					Toast.makeText(wotsdis,routingMessage,Toast.LENGTH_SHORT).show();
			}
		};
		// Start the lengthy operation in a background thread
		new Thread() {
			@Override
			public void run() {
				// Runs all recompute steps without progress or cancellation, then takes the native
				// path and measures it.
				if (routingRecomputeStart(x, y)) {
					int iter = 0;
					while (routingRecomputeStep())
						iter++;
					routing_path = getPath();
					routing_path.total_distance = LineTools
							.abs(routing_path.points);
					routingClose();
				} else
					routingMessage = wotsdis.getString(R.string.noConnected);
				if (routing_path == null) {
					routing_path = oldPath;
					routingMessage = wotsdis.getString(R.string.noConnected);
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	private void drawGPSPointer3D(Canvas c)
	{
		// Draws the 3D pointer centered on the projected fix at alpha 200.
		p.setAlpha(200);
		double lat = wotsdis.location.getLatitude();
		double lon = wotsdis.location.getLongitude();
		int c1[] = latlon2geo(lat, lon);
		float conv[] = conv3D(c1[0], c1[1]);
		int w = this.gpsPointer3D.getWidth();
		int h = this.gpsPointer3D.getHeight();
		int x = (int) conv[0];
		int y = (int) conv[1];
		c.drawBitmap(gpsPointer3D, x - w / 2, y - h / 2, p);
	}
	
	private void drawGPSPointer(Canvas c) {
		// Draws nothing without a fix or a pointer bitmap.
		if (wotsdis.location != null)
			if (gpsPointer != null) {
				double lat = wotsdis.location.getLatitude();
				double lon = wotsdis.location.getLongitude();
				double d = wotsdis.location.getAccuracy() * FactorAccuracy;
				// Converts the accuracy radius from meters to degrees using the 6378.137 km
				// equatorial Earth radius. 100 m is about 0.0009 degrees of latitude, and because
				// of the cosine it is twice that in longitude at latitude 60.
				double delta_lat = d / 6378.137 / 1000 * 180 / Math.PI;
				double delta_lon = d / 6378.137 / 1000 / Math.cos(Math.PI * lat
						/ 180)
						* 180 / Math.PI;
				int c1[] = latlon2geo(lat - delta_lat, lon - delta_lon);
				int c2[] = latlon2geo(lat + delta_lat, lon + delta_lon);
				int s1[] = conv(c1[0], c1[1]);
				int s2[] = conv(c2[0], c2[1]);

				p.setStyle(Paint.Style.FILL);
				p.setColor(0xFF);
				p.setAlpha(0x18);
				// s1 is the south-west corner and s2 the north-east corner, so s2[1] is the top
				// edge. A faint blue fill at alpha 0x18 is drawn first, then an opaque outline.
				c.drawOval(new RectF(s1[0], s2[1], s2[0], s1[1]), p);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1.0f);
				p.setAlpha(255);
				c.drawOval(new RectF(s1[0], s2[1], s2[0], s1[1]), p);

				int coords[] = latlon2geo(lat, lon);
				int screen[] = conv(coords[0], coords[1]);
				p.setAlpha(255);
				int x = screen[0];
				int y = screen[1];
				if (lookHeadingPointer != null && wotsdis.getMode()!=MovingMode.ModeDriving) {
					// The compass heading image is drawn at alpha 64, except in driving mode.
					matrix.reset();
					p.setAlpha(64);
					// Rotation is about the bitmap center: the center is translated to the origin,
					// rotated in degrees, then moved to the point.
					matrix.setTranslate(-lookHeadingPointer.getWidth() / 2,
							-lookHeadingPointer.getHeight() / 2);
					matrix.postRotate(rumboBrujula());
					matrix.postTranslate(x, y);
					c.drawBitmap(lookHeadingPointer, matrix, p);
					p.setAlpha(255);
				}
				// With a GPS bearing, the heading pointer turns to it; otherwise the plain pointer
				// is drawn.
				if (wotsdis.hasBearing() && gpsHeadingPointer != null) {
					matrix.reset();
					matrix.setTranslate(-gpsHeadingPointer.getWidth() / 2,
							-gpsHeadingPointer.getHeight() / 2);
					matrix.postRotate(wotsdis.getBearing());
					matrix.postTranslate(x, y);
					c.drawBitmap(gpsHeadingPointer, matrix, p);
				} else
					c.drawBitmap(gpsPointer, x - gpsPointer.getWidth() / 2, y
							- gpsPointer.getHeight() / 2, p);
			}
	}

	private void drawCenterSearch(Canvas c) {
		if (wotsdis.centerSearch != null) {
			int cmap[] = latlon2geo(wotsdis.centerSearch.lat,
					wotsdis.centerSearch.lon);
			int coords[] = conv(cmap[0], cmap[1]);
			if (searchPointer != null)
				c.drawBitmap(searchPointer, coords[0] - searchPointer.getWidth()
						/ 2, coords[1] - searchPointer.getHeight() / 2, p);
		}
	}

	private void drawBug(Canvas c) {
		if (wotsdis.bug!=null)
		{
			int cmap[] = latlon2geo(wotsdis.bug.lat,wotsdis.bug.lon);
			int coords[] = conv(cmap[0], cmap[1]);
			// The bug bitmap is offset by PointerX and PointerY dp, and a red dot of 2 dp radius
			// at alpha 90 marks the exact point.
			c.drawBitmap(bugPointer,coords[0]-PointerX*wotsdis.density,
					coords[1]-PointerY*wotsdis.density,p);
			p.setStyle(Style.FILL);
			p.setColor(0xff0000);
			p.setAlpha(90);
			float sizeBug=2*wotsdis.density;
			c.drawOval(new RectF(coords[0]-sizeBug,coords[1]-sizeBug,
					coords[0]+sizeBug,coords[1]+sizeBug), p);
		}
	}
	
	/**
	 * Time over which the track fades out.
	 */
	private final long TimeRastro = 24 * 3600 * 1000;

	/**
	 * Alpha of the newest track points.
	 */
	private final int MaxAlpha = 0xff;

	/**
	 * Alpha of the track points TimeRastro old.
	 */
	private final int MinAlpha = 0x20;

	/**
	 * Draw rastro. Draws the user track, fading out the oldest points.
	 * 
	 * @param c
	 *            rastro.
	 */
	
	private final float GrosorRastro = 4.0f;
	private final int ColorRastro = 0xB4FF;

	private void drawRastro(Canvas c) {
		// Walks the log from newest to oldest, and each segment uses the alpha of its older end.
		// Alpha falls linearly from 255 now to 32 at 24 hours; a point 12 hours old gets 255 - 111
		// = 144. Points without a time are skipped, and the line joins across them.
		if (wotsdis.log != null) {
			Time ahora = new Time();
			ahora.setToNow();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(GrosorRastro);
			p.setColor(ColorRastro);
			long currMS = ahora.toMillis(true);
			int lastx = 0, lasty = 0;
			boolean first = true;
			for (int i = wotsdis.log.size() - 1; i >= 0; i--) {
				GPSPos pos = wotsdis.log.get(i);
				if (pos != null)
					if (pos.time != null) {
						long ms = pos.time.toMillis(true);
						long offset = (currMS - ms);
						int difference = MinAlpha - MaxAlpha;
						int alpha = (int) (MaxAlpha + difference * offset
								/ TimeRastro);
						p.setAlpha(alpha);
						int wc[] = latlon2geo(pos.latitude, pos.longitude);
						int scoords[] = conv(wc[0], wc[1]);
						int x = scoords[0];
						int y = scoords[1];
						if (!first)
							c.drawLine(lastx, lasty, x, y, p);
						lastx = x;
						lasty = y;
						first = false;
					}
			}
		}
	}
	
	private void drawImage3D(Canvas c, int x, int y,Bitmap flag) {
		// Draws the flag bottom-centered at a quarter of its size times the scale, and only while
		// that height stays under 40 px. A 64 px flag at scale 2 becomes 32 px and is drawn; at
		// scale 3 it becomes 48 px and is skipped.
		double coords[] = getCoordsAndSize(x, y);
		if (coords[2] > 0) {
			float w = flag.getWidth();
			float h = flag.getHeight();
			float rh = (float) (coords[2] * h / 4);
			float rw = (float) (coords[2] * w / 4);
			if (rh<40)
				c.drawBitmap(flag, new Rect(0, 0,
						flag.getWidth(), flag.getHeight()),
						new RectF((float) coords[0] - rw / 2,
								(float) coords[1] - rh, (float) (coords[0] + rw
										/ 2), (float) coords[1]), p);
		}
	}

	/*
	 * Bottom margin of the scale.
	 */
	private final int MargenScaleBottom = 20;
	/*
	 * Right margin of the scale.
	 */
	private final int MargenScaleRight = 20;
	/*
	 * Scale size height.
	 */
	private final int SizeAltoScale = 12;

	/**
	 * Widths handed to clipLine3D for the route and for its maneuver legs.
	 */
	private final int GrosorRouting3D = 20;
	private final int GrosorRoutingLeg3D = 12;
	
	/**
	 * Draws the routing on the map view in a 3D view.
	 * @param c
	 * 	Canvas used.
	 */
	private void drawRouting3D(Canvas c) {
		if (routing_path != null) {
			// The route band is filled at alpha 128, then each leg is filled with the projection
			// flag set. The start and end flags come from the first and last point pairs.
			int poly[]=clipLine3D(routing_path.points,GrosorRouting3D,false);
			if (poly!=null)
			{
				p.setColor(ColorRouting);
				p.setStyle(Style.FILL);
				p.setAlpha(128);
				path.reset();
				for (int i = 0; i < poly.length; i+=2) {
					if (i == 0)
						path.moveTo(poly[i],poly[i+1]);
					else
						path.lineTo(poly[i],poly[i+1]);
				}
				c.drawPath(path, p);
			}
			for (int i = 0; i < routing_path.legs.length; i++) {
				RoutingLeg l = routing_path.legs[i];
				poly=clipLine3D(l.axi,GrosorRoutingLeg3D,true);
				if (poly!=null)
				{
					p.setColor(ColorRoutingLeg);
					p.setStyle(Style.FILL);
					p.setAlpha(128);
					path.reset();
					for (int j = 0; j < poly.length; j+=2) {
						if (j == 0)
							path.moveTo(poly[j],poly[j+1]);
						else
							path.lineTo(poly[j],poly[j+1]);
					}
					c.drawPath(path, p);
				}					
			}
			
			drawImage3D(c, routing_path.points[0], routing_path.points[1],rutaFlagIni);
			int s = routing_path.points.length;
			drawImage3D(c, routing_path.points[s - 2], routing_path.points[s - 1],rutaFlagEnd);
		}
	}

	/**
	 * A cross of 0.5 picks left, -0.5 picks right and 0.1 picks ahead. Roundabout legs ignore
	 * cross.
	 */
	public Bitmap getBitmapForLeg(Bitmap bitmaps[], RoutingLeg l) {
		Bitmap bmp = null;
		if (l.roundabout) {
			bmp = bitmaps[RoutingImageRoundabout];
		} else {
			// A positive cross value turns left and a negative one turns right. Within
			// ±DiscriminanteGiro, the maneuver counts as straight ahead.
			if (l.cross > DiscriminanteGiro)
				bmp = bitmaps[RoutingImageLeft];
			else if (l.cross < -DiscriminanteGiro)
				bmp = bitmaps[RoutingImageRight];
			else
				bmp = bitmaps[RoutingImageAhead];
		}
		return bmp;
	}

	
	
	private final float GrosorRouting = 6.0f;
	private final int ColorRouting = 0x893BFF;
	private final int ColorRoutingLeg = 0xFF3B89;
	private final float DiscriminanteGiro = 0.2f;

	final float ZoomDrawMarcasRutas = 0.2f;
	final float ZoomDrawRutas = 0.002f;

	/**
	 * Draws the current routing with a flag at each end and, when zoomed in
	 * enough, its maneuvers.
	 * 
	 * @param c
	 *            where the routing is shown.
	 */

	private void drawRouting(Canvas c) {
		// The route is stroked at alpha 170 with a flag at each end, anchored bottom-center. Above
		// zoom 0.10 the maneuver legs are added in their own color.
		if (routing_path != null) {
			int lastPoint[] = null, firstPoint[] = null;
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(GrosorRouting);
			p.setColor(ColorRouting);
			p.setAlpha(170);
			path.reset();
			for (int i = 0; i < routing_path.points.length; i += 2) {
				int trans[] = conv(routing_path.points[i],
						routing_path.points[i + 1]);
				if (firstPoint == null)
					firstPoint = trans;
				lastPoint = trans;
				if (i == 0)
					path.moveTo(trans[0], trans[1]);
				else
					path.lineTo(trans[0], trans[1]);
			}
			c.drawPath(path, p);
			if (firstPoint != null)
				c.drawBitmap(rutaFlagIni,
						firstPoint[0] - rutaFlagIni.getWidth() / 2, firstPoint[1]
								- rutaFlagIni.getHeight(), p);
			if (lastPoint != null)
				c.drawBitmap(rutaFlagEnd,
						lastPoint[0] - rutaFlagEnd.getWidth() / 2, lastPoint[1]
								- rutaFlagEnd.getHeight(), p);
			if (zoom > ZoomDrawRoutingManiobras)
				if (routing_path.legs != null) {
					p.setStyle(Paint.Style.FILL);
					p.setAlpha(128);
					for (int i = 0; i < routing_path.legs.length; i++) {
						RoutingLeg l = routing_path.legs[i];
						p.setColor(ColorRoutingLeg);
						p.setStrokeWidth(GrosorRouting);
						p.setAlpha(170);
						p.setStyle(Paint.Style.STROKE);
						path.reset();
						for (int j = 0; j < l.axi.length; j += 2) {
							int trans[] = conv(l.axi[j], l.axi[j + 1]);
							if (j == 0)
								path.moveTo(trans[0], trans[1]);
							else
								path.lineTo(trans[0], trans[1]);
						}
						c.drawPath(path, p);
					}
				}
		}
	}

	private void drawScale(Canvas c) {

		// Measures the ground distance across the view 20 px above the bottom and takes 70% of it.
		// Nothing is drawn when that is under 150 m.
		double latlon1[] = screenToLatLon(0, getHeight() - MargenScaleBottom);
		double latlon2[] = screenToLatLon(getWidth(), getHeight()
				- MargenScaleBottom);
		double separacion = WikiItem.latlonDistance(latlon1[0], latlon1[1],
				latlon2[0], latlon2[1]);
		separacion *= 0.7;
		if (separacion < 150)
			return;
		double rango = 0.0;
		String srango = "";
		String stext = "0";
		switch (wotsdis.units) {
		case MetricUnits:
			// The bar takes the next lower round length: 3500 m picks 1 km and 45000 m picks 10
			// km. Distances of 10000 km or more leave rango at 0, and no bar is drawn.
			if (separacion < 1000) {
				rango = 100.0;
				srango = "100m";
			} else if (separacion < 10000) {
				rango = 1000.0;
				srango = "1km";
			} else if (separacion < 100000) {
				rango = 10000;
				srango = "10km";
			} else if (separacion < 1000000) {
				rango = 100000.0;
				srango = "100km";
			} else if (separacion < 10000000) {
				rango = 1000000.0;
				srango = "1000km";
			}
			break;
		case ImperialUnits:
			if (separacion < 1000) {
				// The imperial lengths are in meters; 1609 is one mile.
				rango = 109.36;
				srango = "100yd";
			} else if (separacion < 16090) {
				rango = 1609;
				srango = "1mi";
			} else if (separacion < 160900) {
				rango = 16090;
				srango = "10mi";
			} else if (separacion < 1609000) {
				rango = 160900;
				srango = "100mi";
			} else if (separacion < 16090000) {
				rango = 1609000;
				srango = "1000mi";
			}
			break;
		}
		if (rango > 0) {
			float d = wotsdis.density;
			double ll[] = screenToLatLon(
					(int) (getWidth() - MargenScaleRight * d),
					(int) (getHeight() - MargenScaleBottom * d));
			// The bar's left end is rango meters west of its right end, expressed as a longitude
			// offset. 1000 m at latitude 0 is about 0.009 degrees, and the cosine makes it wider
			// further from the equator.
			double deltaLon = rango / 6378.137 / 1000
					/ Math.cos(latlon1[0] * (Math.PI / 180));
			double olon = (ll[1] * (Math.PI / 180) - deltaLon) / (Math.PI / 180);
			int screen[] = latLonToScreen(ll[0], olon);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1.0f);
			p.setColor(Color.BLACK);
			path.reset();
			path.moveTo(screen[0], screen[1] - SizeAltoScale * d);
			path.lineTo(screen[0], screen[1]);
			path.lineTo(getWidth() - MargenScaleRight * d, screen[1]);
			path.lineTo(getWidth() - MargenScaleRight * d, screen[1]
					- SizeAltoScale * d);
			c.drawPath(path, p);
			p.setTextSize(10f*wotsdis.density);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			float w = p.measureText(stext);
			float text_y = screen[1] - 14 * d;
			// "0" is centered on the right end and the length label on the left end, both 14 dp
			// above the bar.
			c.drawText(stext, getWidth() - MargenScaleRight * d - w / 2,
					text_y, p);
			w = p.measureText(srango);
			c.drawText(srango, screen[0] - w / 2, text_y, p);
		}
	}

	private final float GrosorRuta = 4.0f;
	private final int ColorRuta = 0xFFB400;
	private void drawRuta(Canvas c, GPXFile ruta) {
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(GrosorRuta);
		p.setColor(ColorRuta);
		p.setAlpha(255);
		
		int firstPoint[] = null;
		int lastPoint[] = null;
		
		// Tracks are drawn segment by segment. Geo coordinates are computed once per segment and
		// kept in segmento.coords, so later frames only run conv(). The first point of the first
		// segment and the last point of the last segment get flags and route-info hot points.
		for (int i = 0; i < ruta.tracks.size(); i++) {
			GPSTrack track = ruta.tracks.get(i);
			for (int j = 0; j < track.segmentos.size(); j++) {
				GPSArray segmento = track.segmentos.get(j);
				if (segmento.coords == null) {
					segmento.coords = new int[segmento.size() * 2];
					for (int k = 0; k < segmento.size(); k++) {
						GPSPos pos = segmento.get(k);
						int pt[] = latlon2geo(pos.latitude, pos.longitude);
						segmento.coords[k * 2] = pt[0];
						segmento.coords[k * 2 + 1] = pt[1];
					}
				}
				path.reset();
				for (int t = 0; t < segmento.coords.length; t += 2) {
					int trans[] = conv(segmento.coords[t],
							segmento.coords[t + 1]);
					if (t == 0)
						path.moveTo(trans[0], trans[1]);
					else
						path.lineTo(trans[0], trans[1]);
					if (i == 0 && j == 0 && t == 0)
						firstPoint = trans;
					if (i == ruta.tracks.size()-1 && j==track.segmentos.size()-1&&t == segmento.coords.length-2)
						lastPoint = trans;          
				}
				c.drawPath(path, p);
			}
		}
		if (lastPoint != null)
		{
			drawFlag(c, lastPoint, rutaFlagEnd);
			// The string names the public routeInfo(HotPoint, Object) method below, and ruta is
			// the object that method receives.
			hotPoints.add(new HotPoint(NativeMapView.this, "routeInfo", lastPoint[0], lastPoint[1], ruta));			
		}
		if (firstPoint != null)
		{
			drawFlag(c, firstPoint, rutaFlagIni);
			hotPoints.add(new HotPoint(NativeMapView.this, "routeInfo", firstPoint[0], firstPoint[1], ruta));
		}
			
		// Route points and waypoints are flagged and made tappable only above zoom 0.2.
		if (zoom > ZoomDrawMarcasRutas) {
			for (int i = 0; i < ruta.routes.size(); i++) {
				GPSRoute route = ruta.routes.get(i);
				if (route.coords == null) {
					route.coords = new int[route.size() * 2];
					for (int k = 0; k < route.size(); k++) {
						GPSPos pos = route.get(k);
						int pt[] = latlon2geo(pos.latitude, pos.longitude);
						route.coords[k * 2] = pt[0];
						route.coords[k * 2 + 1] = pt[1];
					}
				}
				for (int t = 0; t < route.size(); t++) {
					int trans[] = conv(route.coords[t * 2],
							route.coords[t * 2 + 1]);
					drawFlag(c, trans, waypointImage);
					hotPoints.add(new HotPoint(ruta, route.get(t),
							trans[0], trans[1]));
				}
			}
			for (int i = 0; i < ruta.wpts.size(); i++) {
				GPSPos pos = ruta.wpts.get(i);
				if (pos.coords == null)
					pos.coords = latlon2geo(pos.latitude, pos.longitude);
				int trans[] = conv(pos.coords[0], pos.coords[1]);
				drawFlag(c, trans, waypointImage);
				hotPoints.add(new HotPoint(ruta, pos, trans[0], trans[1]));
			}
		}		
	}

	final float ZoomDrawRoutingManiobras = 0.10f;

	/**
	 * Reused by drawFlag so no rectangles are allocated for each flag.
	 */
	private final Rect dest = new Rect();
	private final Rect source = new Rect();

	/**
	 * Anchors the flag bottom-center on the point: a 32×48 flag at (100, 200) is drawn at (84,
	 * 152)–(116, 200).
	 */
	private void drawFlag(Canvas c, int trans[], Bitmap flag) {
		source.top = 0;
		source.left = 0;
		source.right = flag.getWidth();
		source.bottom = flag.getHeight();
		dest.left = trans[0] - source.right / 2;
		dest.right = dest.left + source.right;
		dest.top = trans[1] - source.bottom;
		dest.bottom = trans[1];
		c.drawBitmap(flag, source, dest, p);
	}

	public void routeInfo(HotPoint point, Object param)
	{
		// Builds an HTML page for ReadTextActivity's "html" extra. It starts with a summary line
		// from file.info() (distance and two altitudes), followed by a list of every named route
		// point and waypoint with its comment.
		GPXFile file=(GPXFile)param;
		final WotsDisTabActivity wotsdis=WotsDisTabActivity.singleton;
		final Intent intent = new Intent(wotsdis, ReadTextActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("type","status");
		StringBuilder builder=new StringBuilder();
		double info[]=file.info();
		builder.append(String.format(wotsdis.getString(R.string.gpxFullDescription),file.filename,wotsdis.distStr(info[0]),
				wotsdis.altitudeStr(info[1]),wotsdis.altitudeStr(info[2])));
		builder.append(wotsdis.getString(R.string.pointsOfInterest));
		builder.append("<ul>");
		for (int i=0;i<file.routes.size();i++)
		{
			GPSRoute route=file.routes.get(i);
			for (int k=0;k<route.size();k++)
			{
				GPSPos pos = route.get(k);
				if (pos.isNamed())
				{
					builder.append("<li>"+pos.name);
					if (pos.isCommented())
						builder.append("<p>"+pos.comentario()+"</p>");
					builder.append("</li>");
				}
			}
		}
		for (int i=0;i<file.wpts.size();i++)
		{
			GPSPos pos=file.wpts.get(i);
			if (pos.isNamed())
			{
				builder.append("<li>"+pos.name);
				if (pos.isCommented())
					builder.append("<p>"+pos.comentario()+"</p>");
				builder.append("</li>");
			}
		}
		builder.append("</ul>");
		bundle.putString("html", builder.toString());
		intent.putExtras(bundle);
		wotsdis.startActivity(intent);
	}
	
	private void drawRutas(Canvas c) {
		// Loaded routes are drawn only above zoom 0.002.
		if (zoom > ZoomDrawRutas)
			for (int i = 0; i < rutas.size(); i++)
				drawRuta(c, rutas.get(i));
	}

	/**
	 * Converts screen pixels to degrees through geo units; latLonToScreen does the reverse.
	 */
	public double[] screenToLatLon(int x, int y) {
		int coords[] = inv(x, y);
		return geo2latlon(coords[0], coords[1]);
	}

	public int[] latLonToScreen(double lat, double lon) {
		int coords[] = latlon2geo(lat, lon);
		return conv(coords[0], coords[1]);
	}

	private final int ColorTierra = 0xFFF4F3F0;

	/**
	 * Bounds are inclusive, and offset selects the x of an x, y pair.
	 */
	private boolean inside(int point[], int offset) {
		return (!(point[offset] < client.left || point[offset] > client.right || point[offset + 1] < client.top || point[offset + 1] > client.bottom));
	}

	/**
	 * The map texts size grows depending of the zoom.
	 */
	
	final float MinSizeFontRotulo = 9.0f;
	/**
	 * render() interpolates the label size from 9 at zoom 0.2 to 12 at zoom 0.8 without clamping:
	 * zoom 0.5 gives 10.5, and zoom 5 gives 33.
	 */
	final float MaxSizeFontRotulo = 12.0f;
	
	final float ZoomFontMaxSize = 0.8f;
	final float ZoomFontMinSize = 0.2f;

	
	/**
	 * Color of the sea level contour line.
	 */
	
	private final int ColorCurvaMar = 0x202222FF;
	
	/**
	 * Color of the lines every 50m.
	 */
	
	private final int ColorCurva50m = 0x80000000;

	/**
	 * Used for contours whose height is a multiple of 10 but not of 50.
	 */
	private final int ColorCurva10m = 0x80444444;
	
		
	/**
	 * Color of the other contour lines.
	 */
	
	private final int ColorCurvaNormal = 0x804444FF;
	
	/**
	 * Cache of icon names by entity id, emptied when it grows over
	 * MaximoNumeroCats.
	 */

	final int MaximoNumeroCats = 4000;
	/**
	 * Icon name by entity id. Before each add it is cleared if it holds more than MaximoNumeroCats
	 * entries.
	 */
	Hashtable<Integer, String> cats = new Hashtable<Integer, String>();
	
	
	/**
	 * Set to the full view on each onDraw() and used by inside() to cull points.
	 */
	Rect client = new Rect();

	Rect rectAux = new Rect();

	/**
	 * Set the size for the new view.
	 */
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Native code gets the new size before the redraw, so projections use it.
		this.setSize(w, h);
		redraw();
	}

	private void hideViewHeight() {
		viewHeight.setVisibility(View.INVISIBLE);
		viewHeight.setAnimation(null);
	}

	private void showViewHeight() {
		// Shown only with heights on and zoom above 0.01; otherwise the label is hidden.
		if (bHeights && zoom>ZoomNoHeight) {			
			viewHeight.setVisibility(View.VISIBLE);
			viewHeight.createAnimation();						
		}
		else 
			hideViewHeight();
	}

	/**
	 * Real drawing of the map components. Entities, gps points and other
	 * components that are drawing on the canvas c are represented on the
	 * desired zone
	 */
	
	private int lecturaIconos = 0;

	@SuppressLint("DefaultLocale")
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		// The native size is set on every draw. Then the cached frame's geo corners are projected
		// again, so a frame captured before a zoom or drag is drawn scaled and shifted to match
		// the current projection.
		client.left = 0;
		client.top = 0;
		client.right = this.getWidth();
		client.bottom = this.getHeight();
		setSize(client.right, client.bottom);

		int origin[] = conv(bitmapCoords[0], bitmapCoords[1]);
		rectAux.left = origin[0];
		rectAux.top = origin[1];
		int corner[] = conv(bitmapCoords[2], bitmapCoords[3]);
		rectAux.right = corner[0];
		rectAux.bottom = corner[1];

		if (zoom < ZoomNoHeight)
			hideViewHeight();

		if (cache_bitmap != null) {
			// The source rectangle is the view size at capture time.
			client.right = bitmapW;
			client.bottom = bitmapH;
			c.drawBitmap(cache_bitmap, client, rectAux, null);
		} else {
			// With no cached frame a full render runs; this is also what happens while getBitmap()
			// captures.
			render(c);
			if (bHeights)
				viewHeight.setText(wotsdis.altitudeStr(getHeightAtPixel()));
		}
		// The overlay is drawn on top in both cases, except into the captured frame.
		if (!gettingCache)
			drawOverlay(c);
	}

	private void getEntidades() {
		// In 3D mode only 3D entities are fetched, and the contours and raster are dropped.
		if (is3D)
		{
			entidades= entities3D();
			contours = null;
			pixels=null;
		}
		else
		{
			entidades= entities();
			contours = contours();
			pixels = pixels();
		}
	}


	public boolean get3D()
	{
		return is3D;
	}
	
	public void toggle3D()
	{
		set3D(!is3D);
	}
		
	public void set3D(boolean bActive)
	{
		final WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		// Entering 3D mode closes the callout, stops the GPS timer and locks the activity; leaving
		// restarts the timer. requestLayout() lets onLayout swap buttons and instruments, and the
		// caller redraws.
		this.is3D=bActive;
		if (is3D)
		{
			this.hideCallout();
			endRefreshGPSPointer();
			wotsdis.full_lock(true);
		}
		else
		{
			startRefreshGPSPointer();
			wotsdis.full_lock(false);
		}
		this.requestLayout();
	}
	
	private boolean is3D = false;
	
	/**
	 * Sky color and the top row of its gradient, taken during render() from a type 13 entity whose
	 * first point has y 0. Both values persist across frames.
	 */
	private int colorCielo,bottomCielo;
	
	private void render(Canvas c) {
		float sizeFont = (float) (MinSizeFontRotulo
				+ (MaxSizeFontRotulo - MinSizeFontRotulo)
				* (zoom - ZoomFontMinSize)
				/ (ZoomFontMaxSize - ZoomFontMinSize));

		int idx;
		if (entidades==null)
			getEntidades();
		p.setColor(ColorTierra);
		p.setStyle(Style.FILL);
		c.drawRect(client, p);
		// A new list is created for each render, so tap targets reflect this frame only.
		hotPoints = new ArrayList<HotPoint>();

		if (pixels!=null)
		{
			// The raster is copied into a new view-sized bitmap on each render.
			Bitmap ima = Bitmap.createBitmap(this.getWidth(),
					this.getHeight(), Bitmap.Config.ARGB_8888);
			ima.setPixels(pixels, 0, this.getWidth(), 0, 0,
					this.getWidth(), this.getHeight());
			p.setAlpha(255);
			c.drawBitmap(ima, 0, 0, p);
			p.setAlpha(255);
		}

		p.setStyle(Style.STROKE);
		// Once a contour at a multiple of 10 but not 50 has been drawn, later multiples of 50 get
		// width 2, so the result depends on the order native code returns. For heights [50, 60,
		// 100], 50 gets width 1 and 100 gets width 2. Height 0 uses the sea color.
		boolean bten=false;
		if (contours!=null)
		{
			for (int i = 0; i < contours.length; i++) {
				MapContour contour = contours[i];
				p.setStrokeWidth(1.0f);
				if ((contour.height % 50) == 0) {
					p.setColor(contour.height == 0 ? ColorCurvaMar : ColorCurva50m);
					if (bten)
						p.setStrokeWidth(2.0f);
				}
				else
				{
					if (contour.height % 10 == 0) {
						p.setColor(ColorCurva10m);
						bten=true;
					}
					else
						p.setColor(ColorCurvaNormal);
				}
				path.reset();
				// Java evaluates arguments left to right, so each call takes points[j] and
				// points[j+1] and advances j by 2.
				for (int j = 0; j < contour.points.length - 1;) {
					if (j == 0)
						path.moveTo(contour.points[j++], contour.points[j++]);
					else
						path.lineTo(contour.points[j++], contour.points[j++]);
				}
				c.drawPath(path, p);
			}
		}

		for (idx = 0; idx < entidades.length; idx++) {
			MapEntity e = entidades[idx];
			switch (e.type) {
			// Point entities. Layer 1005 uses a fixed icon name. Otherwise the name comes from
			// cats or, on a miss, from a query against the entity's own database.
			case 14:
			case 1:
				if (this.inside(e.points, 0)) {
					boolean ok = false;
					String iconName = null;
					if (e.layer == 1005) {
						iconName = "bus_stop.p.12";
					} else {
						if (cats.containsKey(e.entid)) {
							iconName = cats.get(e.entid);
							hits++;
						} else {
							// The first name of category 1 attached to the entity, lowercased,
							// becomes its icon name.
							String sql = String
									.format(Locale.US,
											"select n.name from data d inner join names n on n.id = d.nameid where d.cat = 1 and d.entid = %d",
											e.entid);
							String resultado[][] = this.query(sql,e.iddb);
							fails++;
							if (resultado.length > 0) {
								iconName = resultado[0][0].toLowerCase();
								if (cats.size() > MaximoNumeroCats)
									cats.clear();
								cats.put(e.entid, iconName);
							}
						}
					}
					if (iconName != null) {
						if (!icons.containsKey(iconName)
								&& !noIcons.containsKey(iconName)) {
							// Pass 0 looks for an asset named exactly like the icon, and pass 1
							// for one whose name contains it. Each pass stops at its first
							// matching asset, and a decoded bitmap is cached. A name with no
							// decoded bitmap after both passes goes into noIcons.
							for (int fase = 0; fase < 2; fase++) {
								for (String symbol : symbols) {
									symbol = symbol.toLowerCase(Locale.US);
									if ((fase == 0 && symbol.equals(iconName))
											|| (fase == 1 && symbol
													.indexOf(iconName) >= 0))
										try {
											InputStream is = wotsdis
													.getAssets().open(
															"symbols/" + symbol);
											lecturaIconos++;
											Bitmap bmp = BitmapFactory
													.decodeStream(is);
											is.close();
											if (bmp != null) {
												icons.put(iconName, bmp);
												ok = true;
											}
											break;
										} catch (Exception e1) {

										}
								}
								if (ok)
									break;
							}
							if (!ok)
								noIcons.put(iconName, new Object());
						}
						if (icons.containsKey(iconName)) {
							try {
								Bitmap bmp = icons.get(iconName);
								p.setAlpha(128);
								int size = SizeIcon;
								// Type 14 sizes the icon from grosor (8 gives 24 px); type 1 uses
								// 16 px.
								if (e.type == 14)
									size = (int) (e.grosor * 3);
								c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(),
										bmp.getHeight()), new Rect(
										e.points[0] - size / 2, e.points[1]
												- size / 2, e.points[0] + size
												/ 2, e.points[1] + size / 2), p);
								p.setAlpha(255);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else if (e.type != 14) {
							p.setAlpha(64);
							p.setStyle(Paint.Style.STROKE);
							p.setStrokeWidth(1.0f);
							p.setColor(Color.BLACK);
							c.drawCircle(e.points[0], e.points[1], 5, p);
							p.setStyle(Paint.Style.FILL);
							c.drawCircle(e.points[0], e.points[1], 3, p);
							p.setAlpha(255);
						}
						hotPoints.add(new HotPoint(e));
					}
				}
				break;
			// Named points with at least one coordinate pair get a ring, a dot, a 15 px label and
			// a tap target.
			case 2:
				if (this.inside(e.points, 0) && e != null && e.name != null
						&& e.points.length > 1) {
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1.0f);
					p.setColor(Color.BLACK);
					c.drawCircle(e.points[0], e.points[1], 6, p);
					p.setStyle(Paint.Style.FILL);
					c.drawCircle(e.points[0], e.points[1], 3, p);
					p.setTextSize(15.0f);
					p.setColor(Color.BLACK);
					c.drawText(e.name, e.points[0], e.points[1], p);
					hotPoints.add(new HotPoint(e));
				}
				break;
			// Lines need at least two points. Surfaces fill at alpha 128 while heights are shown
			// and 255 otherwise; lines use 0.4 times grosor as their width.
			case 3:
				if (e.points.length >= 4) {
					p.setColor(this.getColor(e.color));
					if (e.surface) {
						if (bHeights)
							p.setAlpha(128);
						else
							p.setAlpha(255);
						p.setStyle(Paint.Style.FILL);
					} else {
						p.setStyle(Paint.Style.STROKE);
						p.setStrokeWidth(e.grosor * 0.4f);
					}
					path.reset();
					for (int i = 0; i < e.points.length - 1;) {
						if (i == 0)
							path.moveTo(e.points[i++], e.points[i++]);
						else
							path.lineTo(e.points[i++], e.points[i++]);
					}
					c.drawPath(path, p);
					p.setAlpha(255);
				}
				break;
			// Filled even-odd, so inner rings cut holes, and color 0 means the land color.
			// Path.reset() keeps the fill type, so shapes built on path afterwards also fill
			// even-odd.
			case 6:
				if (e.points.length > 3) {
					if (e.color != 0)
						p.setColor(this.getColor(e.color));
					else
						p.setColor(ColorTierra);
					p.setStyle(Paint.Style.FILL);
					path.reset();
					path.moveTo(e.points[0], e.points[1]);
					for (int k = 2; k < e.points.length; k += 2)
						path.lineTo(e.points[k], e.points[k + 1]);
					path.setFillType(Path.FillType.EVEN_ODD);
					c.drawPath(path, p);
				}
				break;
			// Stroked with grosor as the width, in the entity color swapped through getColor().
			case 7:
			case 9:
				if (e.points.length > 3) {
					p.setColor(this.getColor(e.color));
					path.reset();
					for (int i = 0; i < e.points.length - 1;) {
						if (i == 0)
							path.moveTo(e.points[i++], e.points[i++]);
						else
							path.lineTo(e.points[i++], e.points[i++]);
					}
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(e.grosor);
					c.drawPath(path, p);
				}
				break;
			// Draws the single character name[iparam], rotated by grosor radians about its point
			// (0.5 rad is about 28.6 degrees). It is filled first, then outlined in
			// half-transparent white.
			case 8:
				if (this.inside(e.points, 0) && e.iparam < e.name.length()) {
					c.save();
					c.rotate(e.grosor * 180 / (float) Math.PI, e.points[0],
							e.points[1]);
					p.setTextSize((int) sizeFont);
					p.setTypeface(Typeface.MONOSPACE);
					p.setColor(Color.BLACK);
					p.setStyle(Paint.Style.FILL);
					p.setAlpha(255);
					c.drawText(e.name, e.iparam, e.iparam + 1, e.points[0],
							e.points[1], p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1.0f);
					p.setAlpha(128);
					c.drawText(e.name, e.iparam, e.iparam + 1, e.points[0],
							e.points[1], p);
					p.setAlpha(255);
					c.restore();
				}
				break;
			// Horizontal label at the entity point, in the same fill-and-outline style.
			case 10:
				c.save();
				if (e.points.length > 1) {
					p.setTextSize(sizeFont);
					p.setTypeface(Typeface.SANS_SERIF);
					p.setColor(Color.BLACK);
					p.setStyle(Paint.Style.FILL);
					p.setAlpha(255);
					c.drawText(e.name, e.points[0], e.points[1], p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1.0f);
					p.setAlpha(128);
					c.drawText(e.name, e.points[0], e.points[1], p);
					p.setAlpha(255);
				}
				c.restore();
				break;
			// A white disc of radius grosor with a 2 px ring in the entity color.
			case 11:
				if (e.points.length > 1) {
					p.setStyle(Paint.Style.FILL);
					p.setColor(Color.WHITE);
					c.drawCircle(e.points[0], e.points[1], e.grosor, p);
					p.setStyle(Paint.Style.STROKE);
					p.setColor(this.getColor(e.color));
					p.setStrokeWidth(2.0f);
					c.drawCircle(e.points[0], e.points[1], e.grosor, p);
				}
				break;
			// Rotated label at 1.8 times the label size, in the entity color.
			case 12:
				if (this.inside(e.points, 0)) {
					c.save();
					c.rotate(e.grosor * 180 / (float) Math.PI, e.points[0],
							e.points[1]);
					p.setTextSize((int) (sizeFont * 1.8));
					p.setTypeface(Typeface.MONOSPACE);
					p.setColor(this.getColor(e.color));
					p.setStyle(Paint.Style.FILL);
					p.setAlpha(255);
					c.drawText(e.name, e.points[0], e.points[1], p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1.0f);
					p.setAlpha(128);
					c.drawText(e.name, e.points[0], e.points[1], p);
					p.setAlpha(255);
					c.restore();
				}
				break;
			// Records the sky values, then falls through into case 4, so the entity is also filled
			// as a polygon. points[5] is the y of its third point.
			case 13:
				if (e.points[1]==0)
				{
					colorCielo=e.color;
					bottomCielo=e.points[5];
				}			
			// In 3D mode with heights on, type 4 areas fill at half alpha.
			case 4:
				if (e.points.length > 3) {
					if (is3D && bHeights && e.type==4)
						p.setAlpha(128);
					else
						p.setAlpha(255);
					p.setColor(this.getColor(e.color));
					p.setStyle(Paint.Style.FILL);
					path.reset();
					for (int i = 0; i < e.points.length - 1;) {
						if (i == 0)
							path.moveTo(e.points[i++], e.points[i++]);
						else
							path.lineTo(e.points[i++], e.points[i++]);
					}
					c.drawPath(path, p);
					p.setAlpha(255);
				}
				break;
			}
		}
		// In 2D mode the track, routes, routing, wikis, marks, search center and bug are drawn
		// inside render(), so they become part of the cached frame and stretch with it. In 3D mode
		// the sky gradient goes last, over the rows below bottomCielo.
		if (!is3D)
		{
			drawRastro(c);
			drawRutas(c);
			drawRouting(c);
			drawWikis(c);
			drawMarks(c);
			drawCenterSearch(c);
			drawBug(c);
		}
		else
		{
			this.drawRouting3D(c);
			this.drawWikis3D(c);
			
			drawGPSPointer3D(c);
			drawDegradadoCielo(c,colorCielo,bottomCielo);
		}
		
	}

	/**
	 * Fades the sky color downward over a band one sixth of the view high, starting at
	 * bottomCielo. With a 100-row band, row 0 has alpha 255, row 50 has 127 and row 99 has 2.
	 * Anti-aliasing is off for these 1 px rows and is restored afterwards.
	 */
	private void drawDegradadoCielo(Canvas c, int colorCielo,int bottomCielo) {
		p.setStyle(Paint.Style.FILL);
		p.setColor(getColor(colorCielo));
		p.setAntiAlias(false);
		p.setStrokeWidth(1.0f);
		final int h=getHeight()/6;
		for (int i=0;i<h;i++)
		{
			p.setAlpha(0xff-((i<<8)/h));
			c.drawRect(0,bottomCielo+i,getWidth(),bottomCielo+i+1,p);	
		}
		p.setAntiAlias(true);
	}
	
	public void drawOverlay(Canvas c) {
		if (!is3D)
		{
			drawGPSPointer(c);
			if (!wotsdis.bHideScale)
				drawScale(c);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.BLACK);		
			if (bHeights && bDraging)
				c.drawCircle(this.getWidth() / 2, this.getHeight() / 2, 2, p);
		}
		drawCopyright(c);
	}

	/**
	 * Sizes derive from the shorter side: in a 480×800 view a button is 48 px, the maneuver image
	 * 144 px and the margin 19 px. In 3D mode the instruments show and only the 3D button remains,
	 * at the top right. In 2D mode left buttons run from the left every 57 px, and right buttons
	 * are packed against the right edge.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final float w = Math.min(this.getWidth(), this.getHeight());
		final int size = (int) (w * 0.1);
		final int sizeBitmap = (int) (w * 0.3);
		final int margin = (int) (size * 0.4);
		int y = margin;
		if (is3D)
		{
			nextManeouver.layout(l+margin,t,l + margin + sizeBitmap, t + sizeBitmap);
			distanceManeouver.layout(l + margin, t+sizeBitmap,l+margin+sizeBitmap,
					t + sizeBitmap+size);
			currentRoad.layout(l + margin, b - margin - size * 2, r - margin,
					b - margin - size);
			nextRoad.layout(l + margin, t, r - margin, t + size);
			int _y=b-margin*2-size*3;
			speed.layout(r - margin - size*3,_y, r-margin, _y+size);
			_y+=size;
			distanceEnd.layout(r - margin-size*3, _y, r-margin, _y+size);
			for (Instrumentacion instrumento:instrumentos)
				instrumento.setVisibility(View.VISIBLE);
			for (ButtonMap boton:botonesMap)
				boton.setVisibility(View.INVISIBLE);
			ButtonMap boton3D=getButton(BotonMapView3D);
			boton3D.setVisibility(View.VISIBLE);
			int right=r-margin;
			boton3D.layout(right-size,y,right,y+size);
			hideViewHeight();
		}
		else
		{
			for (Instrumentacion instrumento:instrumentos)
				instrumento.setVisibility(View.INVISIBLE);
			showViewHeight();
			int viewHeight_x = this.getWidth() / 2 - 2;
			int viewHeight_y = this.getHeight() / 2 - (40) + 2;
			viewHeight.layout(viewHeight_x, viewHeight_y, viewHeight_x + 70, viewHeight_y + 40);
			if (botonesMap != null) {
				ArrayList<ButtonMap> left = new ArrayList<ButtonMap>();
				ArrayList<ButtonMap> right = new ArrayList<ButtonMap>();
				for (ButtonMap boton : botonesMap) {
					boton.setVisibility(View.VISIBLE);
					if (boton.bLeft)
						left.add(boton);
					else
						right.add(boton);
				}
				int x = (int) (size * 0.4);
				for (ButtonMap boton : left) {
					boton.layout(x, y, x + size, y + size);
					x += (int) (size * 1.2);
				}
				// Right buttons start at width − 1.2·size·count − 0.4·size, so three 48 px buttons
				// in a 480 px view start at x 288.
				x = (int) (this.getWidth() - size * 1.2 * right.size() - size
						* 0.4);
				for (ButtonMap boton : right) {
					boton.layout(x, y, x + size, y + size);
					x += (int) (size * 1.2);
				}
			}
		}
		// The simulator buttons are fixed 30 px squares near the bottom left, outside both
		// layouts.
		stop_simulator.layout(10, getHeight()-40,40, getHeight()-10);
		speed_simulator.layout(60, getHeight()-40,90, getHeight()-10);
		showSimulatorControls();
	}

	public void showSimulatorControls()
	{
		// The stop and speed buttons show only while a simulator exists.
		stop_simulator.setVisibility
				((wotsdis.simulator==null)?View.INVISIBLE:View.VISIBLE);
		speed_simulator.setVisibility
				((wotsdis.simulator!=null)?View.VISIBLE:View.INVISIBLE);		
	}
	
	public void topography(boolean enabled) {
		// Sets all three native height options together without touching bHeights or redrawing.
		setHeights(enabled, enabled, enabled);
	}

	@Override
	public void onClick(ButtonMap button) {
		// Toggles or acts according to the button id; afterwards setFlags() pushes all flags to
		// native code and redraws.
		switch (button.id) {
		case BotonRutaTram:
			tram = !tram;
			break;
		case BotonRutaBuses:
			buses = !buses;
			break;
		case BotonRutaMetro:
			this.subway = !subway;
			break;
		case BotonMapTopography:
			bHeights = !bHeights;
			break;
		case BotonMapTransit:
			// The transit button sets all three transit layers to the new subway value and turns
			// heights off when enabling them.
			this.subway = !this.subway;
			this.tram = this.subway;
			this.buses = this.subway;
			if (this.buses)
				bHeights = false;
			break;
		case BotonMapCenterGPS:
			if (wotsdis.location != null)
				wotsdis.map().setCenter(wotsdis.location.getLatitude(),
						wotsdis.location.getLongitude());
			break;
		case BotonMapTools:
			wotsdis.tools();
			break;
		case BotonMapRouting:
			wotsdis.routing(false);
			break;
		case BotonMapRoutingWalk:
			wotsdis.routing(true);
			break;
		case BotonMapView3D:
			// The 3D toggle needs a GPS fix, and it centers on that fix before switching.
			if (wotsdis.location != null) {
				wotsdis.map().setCenter(wotsdis.location.getLatitude(),
						wotsdis.location.getLongitude());
				wotsdis.map().toggle3D();
				wotsdis.map().redraw();
			}
			break;
		case BotonMapStopSimulator:
			wotsdis.stopSimulator();
			showSimulatorControls();
			break;
		case BotonMapSpeedSimulator:
			speed_simulator.text = wotsdis.simulator.toggleSpeed();
			break;
		}
		setFlags();
	}

	public String getroadname(double lat, double lon) {
		// For each database, looks up entities of the primary and secondary road indexes at the
		// point and keeps the one that findrange() reports nearest within 200 units (result[3]).
		// Returns null when no database has one.
		float mindist = 1e30f;
		int minid = 0, miniddb = -1;
		int coords[] = latlon2geo(lat, lon);
		for (int i = 0; i < getNumDbs(); i++) {
			String indices[] = { "rindex_primary", "rindex_secondary" };
			for (int j = 0; j < indices.length; j++) {
				MapEntity ents[] = getentities(i, indices[j], "", coords[0],
						coords[1], coords[0], coords[1]);
				for (int k = 0; k < ents.length; k++) {
					float result[] = LineTools.findrange(ents[k].points,
							coords[0], coords[1], 200, 0, 0.0f);
					if (result != null)
						if (result[3] < mindist) {
							mindist = result[3];
							minid = ents[k].entid;
							miniddb = ents[k].iddb;
						}
				}
			}
		}
		return (miniddb >= 0 ? getname(minid, miniddb) : null);
	}
}
