/*
 * Main tabbed screen of a location-aware guide. It gathers fixes from the GPS, network and passive
 * providers, keeps the better ones, saves the last position in preferences and reloads the nearby
 * item list when the device has moved far enough. Picking an item renders it as HTML in a WebView
 * and queues its text for speech; in automatic mode, the end of each speech opens the next
 * unspoken item nearby. Tab buttons swap the visible view among near list, article, map, camera
 * and search, and timer callbacks drive camera callouts, route simulation and moving-mode checks.
 * The static helpers all go through the singleton field, so onCreate must run before any of them
 * is called.
 */
package net.velnerel.wotsdis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisTabActivity extends Activity implements     
								SensorEventListener, 
								LocationListener, GpsStatus.Listener,
								MainTimerListener, TextToSpeech.OnInitListener, Animation.AnimationListener,
								IDownloaderClient {

	/**
	 * Only the starting value of bAutoDrive; onCreate replaces it with the "autoDrive" preference.
	 */
	public static final boolean DefaultAutoDrive = false;
	
	/**
	 * Returned unchanged by getRange.
	 */
	public static final double DefaultSearchRange = 0.03;
	/**
	 * Request code passed to startActivityForResult by routing and matched in onActivityResult.
	 */
	public static int DestRouting = 100;
	private AudioManager audioManager;
	
	public WotsDisNavigator navigator;
	
	/**
	 * Marker created in setDetailItem from the chosen item's title and coordinates, and saved and
	 * rebuilt across activity recreation.
	 */
	public Bug bug;
	
    /**
     * The accepted fix before location, set in onLocationChanged and on each simulator tick; used
     * to derive bearing and speed when the current fix lacks them, and to decide whether the map
     * recenters.
     */
    public Location prevLocation = null;
    /**
     * Id of the article last opened through setDetailItem, 0 when none; after recreation a nonzero
     * id reloads that article.
     */
    public long currentIdwiki = 0;
	
	public boolean bGps = false;
	public boolean bAutomaticMode = true;
	public boolean bAutoDrive = DefaultAutoDrive;
	public WotsDisSimulator simulator = null;
	/**
	 * Ids of items already queued for speech; checkAutomaticMode skips them, so automatic mode
	 * speaks each item at most once, and the set survives recreation as a long array.
	 */
	public HashSet<Long> speaked = new HashSet<Long>();

	
	/**
	 * Current visible view and highlighted tab button, both updated only by setSelectedView and
	 * saved as "Tab" and "Button".
	 */
	public int idSelectedTab= R.id.wotsDisNearList;
	public int idSelectedButton= R.id.buttonNear;

	public Units units;
	
	public boolean bHideScale = false;
	
	public Location location;
	
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private List <Sensor> listaSensores;
    
    /**
     * Each timer reports back to onTimerSignal with its own param: beatTimer passes this (runs
     * getMode), camTimer passes null (moves camera callouts), simulatorTimer passes the simulator
     * (feeds a synthetic fix).
     */
    public MainTimer beatTimer = null;;
    public MainTimer camTimer = null;;
    public MainTimer simulatorTimer = null;;
    
    private Sensor gsens;
    private Sensor magsens;
    
    public String wotsdisFolder;
    public String wotsdisRouteFolder;
    public String wotsdisTrackFolder;
    
    public String[] disks;
    
    public String locationProvider;
    
    public WikiAdapter nearItems;

    /**
     * Latest magnetometer and accelerometer vectors, replaced by copies inside onSensorChanged and
     * copied out by getSensValues.
     */
    public float sensnorth[] = new float[3];
    public float sensdown[] = new float[3];
    public int downAccuracy = 0;
    public int northAccuracy= 0;

	public WebView webView;
	public String css;

	public String tempdir;
	
	public DisplayMetrics metrics = new DisplayMetrics();
	public float density = 1;

	/**
	 * Sentinel returned by getBearing and getSpeed when neither the fix nor the previous fix gives
	 * a value.
	 */
	public final float InvalidResult = -10000;
	
	public boolean muted = false;

	public GPSLog log;
	/**
	 * Paths of photo files written into the cache directory by setItemText.
	 */
	private ArrayList<String> tempFiles = new ArrayList<String>();
	
	public WotsDisCamView cam() {
		return (WotsDisCamView) findViewById(R.id.wotsDisCam);
	}

	
	/**
	 * Confirmed movement mode; onLocation sets it only after the same speed class is seen on three
	 * fixes in a row, and getMode resets it when the fix is stale.
	 */
	private MovingMode movingMode = MovingMode.ModeUndefined;
	
	private MovingMode instantMovingMode = MovingMode.ModeUndefined;
	private int numMovingMode = 0;
	private final int NumMovingModes = 2;
	
	private final int TimeModeUndefined = 4000;  // in miliseconds
	
	private final int TimeBetweenPos = 10000;
	
	private final int DistanceAdvise = 15;

	/**
	 * Metres the device must move from the last refresh point before onLocationChanged reloads the
	 * near list; MinimoTiempoRefrescoCercanas must also have passed.
	 */
	private final float DistanciaRefreshCercanas = 50;
	/**
	 * Radius in metres within which automatic mode opens an unspoken item.
	 */
	private final double DistanciaAutoTalk = 70;
	
	/**
	 * Prefers the bearing carried by the fix; otherwise Location.distanceBetween puts the initial
	 * bearing from prevLocation to location in results[1].
	 */
	public float getBearing() {
		if (location != null && location.hasBearing()) {
			return location.getBearing();
		} else	if (prevLocation != null) {
			float results[] = new float[3];
			Location.distanceBetween(prevLocation.getLatitude(),prevLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
	    	return results[1];
		} else return InvalidResult;
	}
	
	/**
	 * With both fixes present this returns true, as the results array always has three entries.
	 */
	public boolean hasBearing() {
		if (location != null && location.hasBearing()) {
			return true;
		} else	if (prevLocation != null && location  != null) {
			float results[] = new float[3];
			Location.distanceBetween(prevLocation.getLatitude(),prevLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			return results.length > 1;
		} else return false;
	}


	/**
	 * Fallback speed is distance over elapsed time: results[0] is metres and dtime milliseconds,
	 * so 50 m over 10000 ms gives 1000 * 50 / 10000 = 5 m/s.
	 */
	public float getSpeed() {
		if (location != null && location.hasSpeed()) {
			return location.getSpeed();
		} else	
		if (prevLocation != null) {
			float results[] = new float[3];
			Location.distanceBetween(prevLocation.getLatitude(),prevLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			long dtime = (location.getTime() - prevLocation.getTime());
			float v = 1000.0f * results[0] / dtime;
			return v;
		} else return InvalidResult;
	}
	
	/**
	 * Run on each beatTimer tick. A fix older than TimeModeUndefined, e.g. 5000 ms when the limit
	 * is 4000, makes the mode undefined, and with auto-drive on the map also leaves 3D view.
	 */
	public MovingMode getMode() {
		if (location == null) return MovingMode.ModeUndefined;
		long dtime = (new Date().getTime() - location.getTime());
		if (dtime > TimeModeUndefined) {
			movingMode = MovingMode.ModeUndefined; 
			if (bAutoDrive && map().get3D()) {
				map().set3D(false);
				map().redraw();
			}
		}
		return movingMode;			
	}


	
	/**
	 * Scales by densityDpi / 160, so 10 dp on a 320 dpi screen becomes 20 px; convertPixelsToDp
	 * below divides by the same factor.
	 */
	public float convertDpToPixel(float dp) {
	    Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public float convertPixelsToDp(float px) {
	    Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Assigned first thing in onCreate; describeLocation, describeGPSHealth, dips, tracksFolder,
	 * getSensValues, getSalt and getPublicKey all read through it.
	 */
	public static WotsDisTabActivity singleton;
	
	/**
	 * Every preference lives in the private file "wotsdis"; each setter commits at once.
	 */
	public SharedPreferences getPrefs() {
		return getSharedPreferences("wotsdis",MODE_PRIVATE);
	}
	
	public void setPref(String name,String value){
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putString(name, value);
		ed.commit();
	}
	
	public static String describeLocation(Location loc) {
		return String.format(singleton.getString(R.string.describePos,
				WikiItem.latToString(loc.getLatitude())
				,
				WikiItem.lonToString(loc.getLongitude())));
	}
	
	/**
	 * Appends one localized fragment for each field the fix carries, formatted in the chosen
	 * units; the time and, when known, the provider follow.
	 */
	public static String describeGPSHealth(Location loc) {
		StringBuilder str=new StringBuilder();
		WotsDisTabActivity wotsdis=WotsDisTabActivity.singleton;
		if (loc.hasAccuracy()) {
			str.append(String.format(wotsdis.getString(R.string.accuracyStr),
					wotsdis.distStr(loc.getAccuracy())));
		}
		if (loc.hasBearing()) {
			str.append(String.format(wotsdis.getString(R.string.bearingStr),
					loc.getBearing()));
		}
		if (loc.hasAltitude()) {
			str.append(String.format(wotsdis.getString(R.string.altitudeStr),
					wotsdis.altitudeStr(loc.getAltitude())));
		}
		if (loc.hasSpeed()) {
			str.append(String.format(wotsdis.getString(R.string.speedStr),
					wotsdis.speedStr(loc.getSpeed())));
		}
		Date date=new Date(loc.getTime());
		DateFormat df=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		str.append(String.format(wotsdis.getString(R.string.dateStr),
				df.format(date)));
		if (loc.getProvider()!=null) {
			str.append(String.format(wotsdis.getString(R.string.providerStr),
					loc.getProvider()));
		}
		return str.toString();
	}
	

	
	public void setPref(String name,boolean value){
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putBoolean(name, value);
		ed.commit();
	}

	public void setPrefInt(String name,int value){
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putInt(name, value);
		ed.commit();
	}

	public void setPrefFloat(String name,float value){
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putFloat(name, value);
		ed.commit();
	}
	
	public static double defaultLatitude() {
		return 40.4438; // Madrid;
	}
	
	public static double defaultLongitude() {
		return -3.6978; // Madrid;
	}
	
	/**
	 * Stored as text formatted with Locale.US so the decimal point is '.', which
	 * Double.parseDouble in getPrefDouble expects; %f keeps six decimals, so 40.4438 is stored as
	 * "40.443800".
	 */
	public void setPrefDouble(String name,double value){
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putString(name, String.format(Locale.US,"%f",value));
		ed.commit();
	}
	
	public void errorFatal(String texto) {
		AlertDialog dlg=new  AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.errorFatal));
		dlg.setMessage(texto);
		dlg.show();
	}
	
	/**
	 * The asset base URL makes relative references in the fragment resolve to the app's assets;
	 * css comes from readCss.
	 */
	public void setHtmlView(WebView web,String texto) {
		web.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><html>\n<head>\n<style>" + css + "</style>\n</head><body>"+texto+"</body></html>","text/html","utf-8",null);
	}	

	public void setHelpView(WebView web) {
		try {
			InputStream is = getResources().openRawResource(R.raw.manual);
			  String manual=convertStreamToString(is);
			  is.close();
			setHtmlView(web,manual);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and closes it in finally even if reading
	 * fails; a null stream yields "".
	 */
	public String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
	}


	public void setHelp() {
		WebView web = (WebView)findViewById(R.id.articleTextView);
		setHelpView(web);
	}

	/**
	 * Missing keys give null here, false, -1, 0 and 0 in the typed getters below; checkShowReview
	 * relies on -1 failing its "greater than" tests.
	 */
	public String getPref(String name) {
		return getPrefs().getString(name, null);
	}

	public boolean getPrefBool(String name) {
		return getPrefs().getBoolean(name, false);
	}

	public int getPrefInt(String name) {
		return getPrefs().getInt(name, -1);
	}

	public float getPrefFloat(String name) {
		return getPrefs().getFloat(name, 0);
	}
	
	/**
	 * Absent key gives 0; text that is not a number throws NumberFormatException to the caller.
	 */
	public double getPrefDouble(String name) {
		String val = getPref(name);
		return val != null ? Double.parseDouble(val) : 0;
	}
	
	/**
	 * Saves the path (null allowed) as "Route" and makes it the map's only route; if the GPX file
	 * fails to load the route list stays empty.
	 */
	public void setRoute(String route) {
		setPref("Route",route);
		map().rutas.clear();
		if (route != null) {
			try {
				map().rutas.add(new GPXFile(route));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs speech to exist, so onCreate calls it right after building the TextToSpeech.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void setSpeechListener() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// API 15 and later use UtteranceProgressListener, older versions the completed
			// listener. Both run when an item's last sentence has been read: they release the
			// speech wake lock and re-run automatic mode.
			speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				
				@Override
				public void onStart(String utteranceId) {
				}
				@Override
				public void onError(String utteranceId) {
				}
				@Override
				public void onDone(String utteranceId) {
					if (speech_wake_lock.isHeld()) speech_wake_lock.release();
					checkAutomaticMode();
				}
			});
			
		}
		else {
			speech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

				@Override
				public void onUtteranceCompleted(String utteranceId) {		
					if (speech_wake_lock.isHeld()) speech_wake_lock.release();
					checkAutomaticMode();
				}
			});

		}

	}
	
	/**
	 * Both delegate to protected hooks that return null in this class; subclasses can override
	 * _getSalt and _getPublicKey.
	 */
	public static byte[] getSalt() {
		return singleton._getSalt();
	}
	
	public static String getPublicKey() {
		return singleton._getPublicKey();
	}
	
	protected byte[] _getSalt() {
		return null;
		
	}
	
	protected String _getPublicKey() {
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume state before the key acts: raising from zero restarts speech of the current
		// article, and lowering to zero stops speech.
		boolean muted = isMuted();
		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        		doExit();
	        		return false;
	        case KeyEvent.KEYCODE_MENU:
	        		about();
	        		return true;
	        case KeyEvent.KEYCODE_SEARCH:
	            	searchClick(null);
	            	return true;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	                    	AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	        		if (muted && currentWiki != null) {
	        			startSpeech(currentWiki);
	        		}
	    			updateMuteInNavigator();
	        		return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	                    	AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	        		if (isMuted()) {
	        			stopSpeech();
	        		}
	    			updateMuteInNavigator();
	    			return true;
	            default:
	        		return false;
		}
	}
	
	public boolean onSearchRequested() {
		searchClick(null);
		return false;
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Set before anything else so code reached from here through static helpers finds the
		// instance.
		singleton=this;
		
		try {
			AppRater.app_launched(this);
		} catch (Exception e) {
		      Log.v("Error AppRater: %s", e.getMessage());
		      e.printStackTrace();
			
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        listaSensores = sensorManager.getSensorList(Sensor.TYPE_ALL); 
        gsens = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magsens = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        locationManager.addGpsStatusListener(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both wake locks are only created here; full_lock and the speech code acquire and release
        // them.
        full_wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"DoNjfdhotDimScreen");
        speech_wake_lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Speech");
        
        ArrayList<String> paths = getDisks();
        disks = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
        	disks[i] = paths.get(i);
        }
        
        // Uses the primary storage's wotsdis folder if it exists, else the first disk that already
        // has one, else the primary path again; the folder and its routes and tracks subfolders
        // are created when missing.
        wotsdisFolder = Environment.getExternalStorageDirectory().getPath()+"/wotsdis/";
        File dir = new File(wotsdisFolder);
        if (!dir.exists()) {
        	boolean ok = false;
            for (String path: disks) {
            	wotsdisFolder = path+"/wotsdis/";
                dir = new File(wotsdisFolder);
            	if (dir.exists()) {
            		ok = true; 
            		break;
            	}
            }
            if (!ok) wotsdisFolder = Environment.getExternalStorageDirectory().getPath()+"/wotsdis/";
            dir = new File(wotsdisFolder);
        }
        readPrefs();
        if (!dir.exists()) dir.mkdirs();
        
        wotsdisRouteFolder = wotsdisFolder+"routes/";
        wotsdisTrackFolder = wotsdisFolder+"tracks/";
        File routeDir= new File(wotsdisRouteFolder);
        if (!routeDir.exists()) routeDir.mkdirs();
        File trackDir= new File(wotsdisTrackFolder);
        if (!trackDir.exists()) trackDir.mkdirs();
        
        setContentView(R.layout.activity_wots_dis_tab);
   		connectBestProvider();

    	// The camera tab needs camera, compass and accelerometer; without all three its button is
    	// removed from the tab bar.
    	if (!(checkCameraHardware() && checkCompassHardware() && checkGravityHardware())) {
    		Button cambut = (Button) findViewById(R.id.buttonCam);
    		cambut.setVisibility(View.INVISIBLE);
    		ViewGroup tabs = (ViewGroup)findViewById(R.id.tabBar);
    		tabs.removeView(cambut);
    	}        
    	bAutomaticMode = getPrefBool("automatic");
   		bAutoDrive = getPrefBool("autoDrive");
    	
    	// The newer of the last known GPS and network fixes becomes the start position; either one
    	// alone is used as is.
    	Location locgps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	Location locnet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    	Location startlocation=null;
    	if (locgps!=null && locnet!=null) {
    		if (locgps.getTime() > locnet.getTime()) {
    			startlocation=locgps;
    		}
    		else {
    			startlocation=locnet;
    		}
    	} else if (locgps!=null) {
    		startlocation=locgps;
    	} else if (locnet!=null) {
    		startlocation=locnet;
    	}
    		
    	// Update from last know time/position
    	if (startlocation != null) {
    		// A stored "last_time" later than the start fix replaces its coordinates and time with
    		// the saved last position, so a more recent position recorded by this app wins.
    		try {
        		Time tlast = new Time();
        		tlast.set(startlocation.getTime());
        		String slastt = getPref("last_time");
    			if (slastt != null) {
    				Time t1 = GPXFile.parseTime(slastt);
    				if (Time.compare(t1, tlast) > 0) {
						startlocation.setLatitude(getPrefDouble("last_lat"));
						startlocation.setLongitude(getPrefDouble("last_lon"));
						startlocation.setTime(t1.toMillis(true));
    				}
    			}
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}

        
    	tempdir = getCacheDir().getPath() + "/";
    	readCss();

        navigator = (WotsDisNavigator)findViewById(R.id.wotsdis_navigator);
        navigator.bShowGPSIndicator=true;
		webView = (WebView)findViewById(R.id.articleTextView);
		WebSettings settings = webView.getSettings();
        ImageButton button = (ImageButton)findViewById(R.id.buttonFilterSearch);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		searchFilter();				
        	}
        	});

	      webView.setWebViewClient(new WotsDisWebViewClient());
	      settings.setJavaScriptEnabled(true);
	      speech = new TextToSpeech(this, this);
	      setSpeechListener();
	      
	      // Each key press pushes the current text into the search list; an IME go, search or done
	      // action hides the keyboard and fills the full results.
	      final TextView text = (TextView)findViewById(R.id.editText);
	      text.setOnKeyListener(new View.OnKeyListener() {
	    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	    	WotsDisSearchList list = (WotsDisSearchList)findViewById(R.id.resultList);
	    	    	list.searchText = text.getText().toString();
	    	    	list.onTextChanged(list.searchText);
	    	    	return false;
	    	    }
	    	});
	      text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	    @Override
	    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	        switch(actionId) {
	    	        case EditorInfo.IME_ACTION_GO:
	    	        case EditorInfo.IME_ACTION_SEARCH:
	    	        case EditorInfo.IME_ACTION_DONE:
	    	        	WotsDisSearchList list = (WotsDisSearchList)findViewById(R.id.resultList);
	    	        	list.searchText = v.getText().toString();
	    	            showKeyboard(false);
    	            	list.fillResults();
	    	            break;
	    	        default:
	    	        	return false;
	    	        }
	    	        return false;
	    	    }
	    	});

	      setSelectedButton(R.id.buttonNear);
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	density = metrics.density;
	    	// Only on first creation: the splash waits 2000 ms, then fades out while scaling to 3x
	    	// over 1000 ms, and onAnimationEnd hides it and opens the near tab. On recreation it
	    	// is hidden at once.
	    	if (savedInstanceState == null) {
	    		Animation fadeOut = new AlphaAnimation(1, 0); 

	    		fadeOut.setInterpolator(new AccelerateInterpolator());
	    		fadeOut.setStartOffset(2000);
	    		fadeOut.setDuration(1000);
	    		Animation scale = new ScaleAnimation(1f, 3f, 1f, 3f, Animation.RELATIVE_TO_SELF, .5f,  Animation.RELATIVE_TO_SELF, .5f); 
	    		scale.setInterpolator(new AccelerateInterpolator());
	    		scale.setStartOffset(2000);
	    		scale.setDuration(1000);
	    		AnimationSet animation = new AnimationSet(true);
	    		animation.addAnimation(fadeOut);
	    		animation.addAnimation(scale);
	    		animation.setAnimationListener(this);
	    		splash().setAnimation(animation);
	    		splash().setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		splash().setVisibility(View.INVISIBLE);
	    	}
	        setHelp();
	        // 5000 ms interval with this as param, so onTimerSignal runs getMode every five
	        // seconds.
	        beatTimer = new MainTimer(this,this,5000);
	        incCounter("start");
	        if (map() != null) {
	        	map().startup();
	        	// The start fix goes through onLocationChanged like a live fix; without one the
	        	// map is centered on its default and the near list is filled around that center.
	        	if (startlocation != null) {
	        		onLocationChanged(startlocation);
	        	} else {
	        		centerNoPosition();
	        		if (centerSearch != null) {
	        			Location loc = new Location("foo");
	        			loc.setLatitude(centerSearch.lat);
	        			loc.setLongitude(centerSearch.lon);
	        			setFocus(loc);
	        		}
	        	}
	        	if (map() != null) {
	        		startRequestLocation();


	        		// Load GPX files by Intent
	    	    	Intent intent = getIntent();
	        		// A VIEW intent with a file URI is treated as a GPX file: it is copied into
	        		// the routes folder, loaded from the copy, centered and shown on the map tab.
	        		if (intent != null && intent.getAction() != null &&
	        		    intent.getAction().equals(Intent.ACTION_VIEW)) {
	        		    if (intent.getScheme() != null && intent.getScheme().equals("file")) {
	        		        Log.v("wotsdis", "GPX downloaded: " + intent.getData().getPath());

	        		        String filename = intent.getData().getPath();
	        		        File f = new File(filename);
	        		        File out = new File(wotsdisRouteFolder+f.getName());
	        		        try {
								copy(f,out);
								GPXFile route = new GPXFile(out.getCanonicalPath());
								map().add(route);
								map().centerRoute(route);
								mapClick(null);
							} catch (IOException e) {
								e.printStackTrace();
							}
	        		    } else {
	        		        Log.w("wotsdis", "Received a VIEW intent with unsupported scheme " + intent.getScheme());
	        		    }
	        		}
	        	}
	        }
	}


	/**
	 * Overwrites dst with the bytes of src, read in 1024-byte blocks.
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Fourteen-digit timestamps for the usage counters and the review check.
	 */
	private final DateFormat  dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
	
	/**
	 * Increments "counter_<name>", stamps "counter_last" and sets "counter_first_run" only once;
	 * an "article" count may show the review prompt. Returns the new count.
	 */
	private int incCounter(String name) {
		SharedPreferences.Editor ed = getPrefs().edit();
		int n = getPrefs().getInt("counter_" + name,0);
		ed.putInt("counter_"+name, n  + 1);
		Date ahora = new Date();
		ed.putString("counter_last", dateFormat.format(ahora));
		if (getPref("counter_first_run")==null) {
			ed.putString("counter_first_run", dateFormat.format(ahora));
		}
		ed.commit();
		if (name.equals("article")) showReview();
		return n + 1;
		
	}
	
	private final double NumeroDiasAntesReview    = 5;
	private final int NumeroArranquesAntesReview = 5;
	private final int NumeroArticulosAntesReview = 15;
	
	/**
	 * All three must hold: more than 5 days since the first run, more than 15 articles and more
	 * than 5 starts; 6 days, 16 articles and 6 starts give true, while 16 articles after 4 days
	 * give false. A parse failure gives false.
	 */
	private boolean checkShowReview() {
		try {
			Date first = dateFormat.parse(getPref("counter_first_run"));
			long now = (new Date()).getTime();
			long firstTime = first.getTime();
			long seconds = (now - firstTime) / 1000;
			if (seconds / 24. /60. /60.  > NumeroDiasAntesReview && 
				getPrefInt("counter_article") > NumeroArticulosAntesReview &&
				getPrefInt("counter_start") > NumeroArranquesAntesReview) return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The return value is always false; the prompt is shown only while "reviewed" is unset.
	 */
	private boolean showReview() {
		if (!getPrefBool("reviewed") && checkShowReview()) {
			alertShowReview();
		}
		return false;
	}
	
	/**
	 * Makes the map's default center the search center and moves there at the current zoom.
	 */
	public void centerNoPosition() {
    	if (map() != null ) {
    		centerSearch = map().defaultCenter();
    		if (centerSearch != null) {
    			map().move(centerSearch.lat, centerSearch.lon, map().zoom);
    		}
		} else {
			Log.v("wotsdis","No hay mapa");
		}
	}
	
	public static String tracksFolder() {
		return singleton.wotsdisTrackFolder;
	}
	
	/**
	 * Picks the best enabled provider for fine accuracy, then starts location requests (a no-op
	 * when they already run fully) and redraws the navigator indicators.
	 */
	public void connectBestProvider() {

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationProvider = locationManager.getBestProvider(criteria, true);		
		startRequestLocation();
		indicatorsUpdate();
	}
	

	/**
	 * Reads the whole raw stylesheet in one call sized by available() and decodes it with the
	 * default charset.
	 */
	public void readCss() {
		
	      InputStream is = getResources().openRawResource(R.raw.wiki_white);
	      try {
			byte[] b = new byte[is.available()];
			is.read(b);
			css=new String(b);
			is.close();				
	      }
	      catch(IOException e) {
	    	  e.printStackTrace();
	      }
	}


	/**
	 * Collects mount points from vold.fstab: a line "dev_mount label /mnt/x ..." yields "/mnt/x".
	 * If the file cannot be opened, only the primary external storage path is returned.
	 */
	public static ArrayList<String> getDisks() {
		ArrayList<String> paths = new ArrayList<String>();
			File file = new File("/system/etc/vold.fstab");
			FileReader fr = null;
			try {
				fr=new FileReader(file);
			} catch (Exception e) {
				Log.e("wotsdis","Error opening vold.fstab");
				paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				return paths;
			}
			BufferedReader br = null;
			if( fr != null ) {
				try {
					br=new BufferedReader(fr);
					String s=br.readLine();
					while (s != null) {
						if (s.startsWith("dev_mount")) {
							String path = s.split("\\s")[2];
							paths.add(path);
							// Stop at the first mount point other than the primary external storage
							if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
								break;
							}
						}
						s=br.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if( fr != null ) {
							fr.close();
						}
						if( br != null ) {
							br.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		return paths;
	}

	/**
	 * The requestMode guard skips re-registering when full updates already run. Otherwise it
	 * clears all updates, passive included, then asks GPS for every 10 s or 15 m and network for
	 * every 10 s or 75 m, for whichever providers exist.
	 */
	private void startRequestLocation() {
		if (requestMode < RequestModeFull ) {
			locationManager. removeUpdates(this);
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) !=null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10*1000, 15, this);
			}
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) !=null) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000, 75, this);
			}
			requestMode=RequestModeFull;
		}
	}
	
	/**
	 * Acts only from full mode: onPause removes the updates but leaves requestMode at full, so
	 * this registers passive updates every 100 s or 150 m.
	 */
	private void startRequestPassive() {
		if (requestMode == RequestModeFull) {
			if (locationManager.getProvider(LocationManager.PASSIVE_PROVIDER) !=null) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 100*1000, 150, this);
			}
			requestMode=RequestModePassive;
		}

	}
	
	/**
	 * Resetting to none lets the next startRequestLocation register full updates again.
	 */
	private void stopRequestLocation() {
		locationManager.removeUpdates(this);
		requestMode = RequestModeNone;
	}
	
	public boolean checkCameraHardware() {
	    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}

	public boolean checkCompassHardware(){
	    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)){
	        // this device has a compass
	        return true;
	    } else {
	        // no compass on this device
	        return false;
	    }
	}

	public boolean checkGravityHardware(){
	    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)){
	        // this device has a gravity sensor
	        return true;
	    } else {
	        // no gravity sensor on this device
	        return false;
	    }
	}
	
	public GPXFile getRuta() {
		return map().getRuta();
	}
	
	/**
	 * A fresh GPS log each time the activity starts; stopApp writes it out.
	 */
	public void onStart() {
	    super.onStart();
	    log = new GPSLog();
	    
	    readPrefs();
	}
	
	/**
	 * Metric unless the "units" preference is "imperial"; called from onCreate and onStart, so
	 * changes made in the settings screen apply on return.
	 */
	public void readPrefs() {
		
	    units = Units.MetricUnits;
	    if ("imperial".equals(getPref("units"))) {
	    	units = Units.ImperialUnits;
	    }
	    
	    bHideScale = getPrefBool("hide_scale");
		readCss();
	}
	
	
    public ImageView splash() {
		return (ImageView)findViewById(R.id.splash);
	}


	/**
	 * Shows the filter view when the list is not filtering, otherwise the results for the typed
	 * text.
	 */
	private void searchFilter() {
        TextView text = (TextView)findViewById(R.id.editText);
        WotsDisSearchList list = (WotsDisSearchList)findViewById(R.id.resultList);
		list.searchText = text.getText().toString();
		showKeyboard(false);
    	if (!list.getBFilter()) {
    		list.fillFilter();
    	} else {
    		list.fillResults();
    	}

	}
	


	@Override
	protected void onDestroy() {
		// stopApp stops speech and writes the log before the TTS engine is shut down.
		stopApp();
		speech.shutdown();
		locationManager.removeGpsStatusListener(this);
		super.onDestroy();
	}

	private void stopApp() {

		if (speech != null) stopSpeech();
		
		if (log != null) {
			log.write();
		}

	}
	
	public PowerManager.WakeLock full_wake_lock;
	private PowerManager.WakeLock speech_wake_lock;
	
	/**
	 * Whether the screen lock should be held; onPause releases and onResume reacquires while this
	 * stays true, so the lock follows the activity's visibility.
	 */
	public boolean full_wake_lock_acquired = false;
	
	/**
	 * Acts only when the requested state differs from the recorded one, so repeated calls never
	 * acquire or release twice.
	 */
	public void full_lock(boolean acquire) {
		if (acquire != full_wake_lock_acquired) {
			full_wake_lock_acquired=acquire;
			if (acquire) {
				full_wake_lock.acquire();
			} else {
				full_wake_lock.release();
			}
		}
	}
	
	/**
	 * Registered in onResume and unregistered in onPause and onStop; the readings land in
	 * onSensorChanged.
	 */
	public void startSensors() {
        sensorManager.registerListener(this, gsens, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magsens, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void stopSensors() {
		sensorManager.unregisterListener(this,gsens);
		sensorManager.unregisterListener(this,magsens);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopSensors();
		locationManager.removeUpdates(this);
		// Drops to passive updates while in the background; onResume moves back to full updates
		// because passive mode is below full.
		startRequestPassive();
		if(full_wake_lock_acquired) full_wake_lock.release();
	}

	@Override 
	protected void onResume() {
		// The downloader stub exists only after startDownload found a download was needed.
		if (downloaderClientStub != null) {
			downloaderClientStub.connect(this);
		}
		super.onResume();
		startSensors();
		startRequestLocation();
		if(full_wake_lock_acquired) full_wake_lock.acquire();
	}

	@Override
    protected void onStop() {
		if (downloaderClientStub != null) {
			downloaderClientStub.disconnect(this);
		}
		super.onStop();
		stopApp();
		stopSensors();
		// Sets requestMode to none, so onResume registers full updates again.
		stopRequestLocation();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the settings screen.
		showSettings();
		return super.onOptionsItemSelected(item);
	}

	public void showSettings() {
		Intent intent = new Intent(this,WotsDisSettings.class);
		startActivity(intent);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_wots_dis_tab, menu);
		return true;
	}
	
	/**
	 * Priority is the temporary search center, then the search center, then the current fix; with
	 * none of them the result is 0. The longitude getter follows the same order.
	 */
	public double getSearchCenterLatitude() {
		return tempCenterSearch != null ?
				tempCenterSearch.lat :
					(centerSearch != null ?
							centerSearch.lat :
						getLatitude());
	}
	
	public double getSearchCenterLongitude() {
		return tempCenterSearch != null ?
				tempCenterSearch.lon :
					(centerSearch != null ?
							centerSearch.lon :
						getLongitude()); 
	}

	public void deleteCenterSearch() {
		centerSearch = null;
		map().redraw();
	}
	
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}
	
	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}
	
	public double getRange() {
		return DefaultSearchRange;
	}
	
    public Position tempCenterSearch;
    public Position centerSearch;
    
		/**
		 * The tools screen answers through onActivityResult, which starts map routing with the
		 * returned walking flag and x, y.
		 */
		public void routing(boolean walking) {
			Intent intent = new Intent(this, WotsDisTools.class);
			intent.putExtra("type", "routing");
			intent.putExtra("walking", walking);
			startActivityForResult(intent, DestRouting);
			
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The destination menu and the address search answer with the place in x, y.
			if (requestCode == DestRouting && resultCode == RESULT_OK)
				map().routing(data.getBooleanExtra("walking", false), data.getIntExtra("x", 0), data.getIntExtra("y", 0));
		}

		/**
		 * Saved only when the map view exists. The spoken ids become a long array and routes are
		 * kept as their file names, so onRestoreInstanceState can reload them.
		 */
		public void onSaveInstanceState(Bundle out) {
			super.onSaveInstanceState(out);
			if (map() != null){
				out.putInt("Tab", idSelectedTab);
				out.putInt("Button", idSelectedButton);
				out.putDouble("lat", map().lat);
				out.putDouble("lon", map().lon);
				out.putDouble("zoom", map().zoom);
				out.putBoolean("isBug", bug != null);
				out.putBoolean("is3D",map().get3D());
				out.putString("Route", getPref("Route"));
				if (bug != null) {
					out.putDouble("bugLat", bug.lat);
					out.putDouble("bugLon", bug.lon);
					out.putString("bugName", bug.name != null ? bug.name : "");
				}
				out.putLong("idwiki", currentIdwiki);
				long [] copySpeaked = new long[speaked.size()];
				int i = 0;
				for (Long k: speaked) {
					copySpeaked[i++] = k;
				}
				out.putLongArray("speaked", copySpeaked);
				out.putBoolean("isCenterSearch", centerSearch != null);
				if (centerSearch != null) {
					out.putDouble("searchCenterLat", centerSearch.lat);
					out.putDouble("searchCenterLon", centerSearch.lon);
				}
				out.putBoolean("bHeights", map().bHeights);
				if (map().routing_path != null) {
					out.putParcelable("routing_path", map().routing_path);
				}
				String [] rutas = new String[map().rutas.size()];
				for (int j=0; j < map().rutas.size(); j++) {
					rutas[j]=map().rutas.get(j).filename;
				}
				out.putStringArray("rutas",rutas);
			}
		}
		
		/**
		 * One try block covers the whole restore, so a failure at any step skips the rest.
		 * Reloading an article here pushes it on the history and may start its speech.
		 */
		public void onRestoreInstanceState(Bundle state) {
			super.onRestoreInstanceState(state);
			try {
				setSelectedView(state.getInt("Tab"),state.getInt("Button"));
				map().move(state.getDouble("lat"),state.getDouble("lon"),state.getDouble("zoom"));
				long id=state.getLong("idwiki");
				map().set3D(state.getBoolean("is3D"));
				if (id != 0) {
					WebView web = (WebView)findViewById(R.id.articleTextView);
					setItemText(web, ItemWiki.get(id));
				}
				
				if (state.getBoolean("isBug")) {
					this.bug = new Bug(state.getString("bugName"),
						state.getDouble("bugLat"),state.getDouble("bugLon"));
				} else {
					this.bug = null;

				}
				this.currentIdwiki = id;
				long [] copySpeaked = state.getLongArray("speaked");
				this.speaked = new HashSet<Long>();
				for (long k : copySpeaked) {
					this.speaked.add(k);
				}
				if (state.getBoolean("isCenterSearch")) {
					centerSearch = new Position(state.getDouble("searchCenterLat"),state.getDouble("searchCenterLon"));
				}
				else {
					centerSearch = null;
				}
				map().bHeights = state.getBoolean("bHeights");
				if (state.containsKey("Route")) {
					setRoute(state.getString("Route"));
				}
				if (state.containsKey("routing_path")) {
					map().routing_path = (RoutingPath) state.getParcelable("routing_path");
				}
				String[] rutas = state.getStringArray("rutas");
				for (String ruta: rutas) {
					map().add(new GPXFile(ruta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		// Exit unless a repeated back (previous back clicked in the last 2 seconds)
		private void doExit() {
			// The flag is cleared by a handler 2000 ms after the first press, so only a second
			// press within that window exits.
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
			} 
			else {
				doubleBackToExitPressedOnce=true;
				Toast.makeText(this, getString(R.string.doubleBack), Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						doubleBackToExitPressedOnce=false;
					}
				}, 2000);
			}

		}
		
		/**
		 * Feet are metres times 3.28084: 100 m shows as "328 ft".
		 */
		public String altitudeStr(double h) {
			switch(units) {
			case MetricUnits:
				return String.format(Locale.US,"%.0f m",h);
			case ImperialUnits:
				return String.format(Locale.US,"%.0f ft",h * 3.2808389663696F);
			};
			return "";
		}
		
		@SuppressLint("DefaultLocale")
		public String distStr(double distance) {
			switch(units) {
			case MetricUnits:
				if (distance < 1000)
					return String.format(Locale.US,"%.0f m",distance);
				else
					return String.format(Locale.US,"%.1f km",distance/1000);
			case ImperialUnits:
				if (distance < 1609)
					return String.format(Locale.US,"%.0f yd",distance/0.9144D);
				else
					return String.format(Locale.US,"%.1f mi",distance/1609D);
			};
			return "";
		}


		/**
		 * Input is m/s: 10 m/s shows as "36 km/h" or "22 mph".
		 */
		public String speedStr(double speed) {
			switch(units) {
			case MetricUnits:
				return String.format(Locale.US,"%.0f km/h",speed * 3.6f);
			case ImperialUnits:
				return String.format(Locale.US,"%.0f mph",speed * 2.23690f);
			};
			return "";
		}
		
		private boolean doubleBackToExitPressedOnce = false;

		/**
		 * Empty, so default back handling never closes the activity; doExit calls
		 * super.onBackPressed directly.
		 */
		public void onBackPressed() {
		}


	/**
	 * Index into getCompoundDrawables, whose order is left, top, right, bottom, so 1 is the icon
	 * above the button text.
	 */
	private final int idxDrawableImageButton = 1;
	
	private final int ColorTabBotonSel = 0xFF2A6CBE;
	
	/**
	 * Only when the map view is in the layout; the download progress layout has none of these
	 * views.
	 */
	private void hideViews() {
		if (findViewById(R.id.nativeMapView) !=null) {
			findViewById(R.id.nativeMapView).setVisibility(View.INVISIBLE);
			findViewById(R.id.wotsDisNearList).setVisibility(View.INVISIBLE);
			findViewById(R.id.articleTextView).setVisibility(View.INVISIBLE);
			findViewById(R.id.wotsDisCamFrame).setVisibility(View.INVISIBLE);
			findViewById(R.id.wotsDisSearch).setVisibility(View.INVISIBLE);
			clearButtons();
		}
	}
	
	private void clearButtons() {
		for (int id: new int[] {R.id.buttonNear,R.id.buttonText,R.id.buttonMap,R.id.buttonCam, R.id.buttonSearch}) {
			Button view = (Button)findViewById(id);
			if (view != null) {
				view.setBackgroundResource(R.drawable.fondo_little_gris);
				view.setSelected(false);
				view.setTextColor(Color.BLACK);
				view.setTypeface(null,Typeface.NORMAL);
				view.getCompoundDrawables()[idxDrawableImageButton].clearColorFilter();
				view.invalidate();
			}
		}
	}
	
	
	private void setSelectedButton(int id)
	{
		clearButtons();
		Button but = (Button)findViewById(id);
		but.setSelected(true);
		but.setTextColor(ColorTabBotonSel);
		but.setTypeface(null,Typeface.BOLD);
		Drawable[] drawables = but.getCompoundDrawables();
		// Multiplying by black zeroes the icon's colour channels and the added colour then paints
		// it in the selected tab colour.
		drawables[idxDrawableImageButton].setColorFilter(  new LightingColorFilter(0XFF000000, ColorTabBotonSel));
	}
	
	
	private float _dips(float s) {
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,s,getResources().getDisplayMetrics());
	}

	public static float dips(float s) {
		return singleton._dips(s);
	}
	
	public boolean mapVisible() {
		return (idSelectedButton == R.id.buttonMap);
	}
	
	/**
	 * On the article tab with history the right button becomes "back"; otherwise it shows the
	 * logo.
	 */
	public void checkRightButton() {
		if (navigator != null) {
			navigator.setRightLogo();
			if (idSelectedTab == R.id.articleTextView && canGoBack()) {
				navigator.setButtonRight(getBitmap(R.drawable.back));
			}
			else {
				
				navigator.setButtonRight(getBitmap(R.drawable.logo));
			}
		}
		
	}

	public void setSelectedView(int idview, int idbutton)
	{
		// Captured before idSelectedTab changes so leaving the map or camera can be detected and
		// their refresh or preview stopped.
		int lastidview = idSelectedTab;
    	hideViews();
    	View view = findViewById(idview);
    	view.setVisibility(View.VISIBLE);
    	setSelectedButton(idbutton);
		updateMuteInNavigator();
    	idSelectedTab = idview;
    	idSelectedButton = idbutton;
    	showKeyboard(idview == R.id.wotsDisSearch); 
    	switch(idview) {
    	case R.id.nativeMapView :
    		map().redraw();
    		break;
    	case R.id.articleTextView:
    		checkRightButton();
    		break;
    	case R.id.wotsDisSearch:
    		onSelectedSearchTab();
    		break;
    	};
    	if (idview == R.id.nativeMapView) { 
    		map().startRefreshGPSPointer();
    	} else if (lastidview == R.id.nativeMapView) {
    		map().endRefreshGPSPointer();
    	}
    	if (idview == R.id.wotsDisCamFrame) {
    		cam().startPreview();
            // No interval and a null param, so each tick moves the camera callouts.
            camTimer = new MainTimer(this, null);
    	} else if (lastidview == R.id.wotsDisCamFrame) {
    		cam().endPreview();
    		if (camTimer != null) {
    			camTimer.cancel();
    			camTimer = null;
    		}
    	}
		checkRightButton();
	}
	
	/**
	 * Last keyboard request: -1 unknown, 0 hidden, 1 shown; a repeat of the same request returns
	 * early.
	 */
	private int nShowKeyboard = -1;
	
	public void showKeyboard(boolean show) {
		if ( (nShowKeyboard == 1 && show ) || (nShowKeyboard == 0 && !show) ) {
			return;
		}
		InputMethodManager keyboard = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
			View edit = findViewById(R.id.editText);
			if (show) {
				keyboard.showSoftInput(edit,0);
			} else {
				keyboard.hideSoftInputFromWindow(edit.getWindowToken(),0);
			}
			nShowKeyboard = show ? 1 : 0;
	}
	
	/**
	 * An empty search box still fills the result list when the tab opens.
	 */
	public void onSelectedSearchTab() {
		TextView edit = (TextView)findViewById(R.id.editText);
		CharSequence txt = edit.getText();
		if (txt.length() == 0) {
			WotsDisSearchList list = (WotsDisSearchList)findViewById(R.id.resultList);
			list.fillResults();
		}
	}
	
	public void clearEdit() {
		TextView edit = (TextView)findViewById(R.id.editText);
		edit.setText("");
	}
	


   public void searchClick(View view) {
    	setSelectedView(R.id.wotsDisSearch,R.id.buttonSearch);
    }
    
    public void nearClick(View view) {
    	setSelectedView(R.id.wotsDisNearList,R.id.buttonNear);
    }

    public void mapClick(View button) {
    	setSelectedView(R.id.nativeMapView,R.id.buttonMap);
    }
    
    public void camClick(View view) {
    	setSelectedView(R.id.wotsDisCamFrame,R.id.buttonCam);
    }


    public NativeMapView map() {
    	return ((NativeMapView )findViewById(R.id.nativeMapView));
    }
    
	public void textClick(View view) {
    	setSelectedView(R.id.articleTextView,R.id.buttonText);
	}
	
	/**
	 * Opens the page with the stylesheet and a collapse(ident) script that toggles the element
	 * with that id and swaps the arrow image inside "tog_" + ident; it needs the JavaScript
	 * enabled in onCreate, and the caller closes body and html.
	 */
	private String htmlProlog(String style) {
		return 
				"<!DOCTYPE html>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><html>\n<head>\n<style>" + style + "</style>\n" +
				"<script type=\"text/javascript\">\n<!--\n" +
				"function collapse(ident)\n" +
				"{\n" +
				"var toggler = document.getElementById(\"tog_\"+ident);" +
				"var e = document.getElementById(ident);\n" +
				"if (e.style.display == \"none\")\n" +
				"{\n" +
				"e.style.display = \"block\";\n" +
				"toggler.innerHTML = \"<img src='file:///android_asset/down.png' alt='v' width='24px' height='24px'/>\";\n" +
				"}\n" +
				"else\n" +
				"{\n" +
				"e.style.display = \"none\";" +
				"toggler.innerHTML = \"<img src='file:///android_asset/up.png' alt='^' width='24px' height='24px'/>\";" +
					"}\n" +
					"}\n" +
					"-->\n" +
					"</script>\n" +
					"</head>\n<body>\n" +
					"<div class='block'>\n";
	}

	private ArrayList<String> images;
	private ArrayList<String> links;
	private String [] thumbPhotos = new String[2];

	public Category category = null;

	/**
	 * Article history; setItemText pushes every item it shows.
	 */
	private ArrayList<ItemWiki> webStack = new ArrayList<ItemWiki>();
	
	public boolean canGoBack() {
		return webStack.size() > 1;
	}
	
	/**
	 * Removes the current and previous entries, then setItemText pushes the previous again: [A, B,
	 * C] becomes [A] and then [A, B]. With one entry left the help page is shown and the stack is
	 * kept.
	 */
	public void goBack() {
		if (webStack.size() > 1) {
			int idx = webStack.size() - 2;
			ItemWiki item = webStack.get(idx);
			webStack.remove(idx + 1);
			webStack.remove(idx);
			setItemText(webView,item);
		} else {
			setHelp();
		}
	}
	
		
	/**
	 * Folds lowercase accented vowels in the search text, then uses it as a case-insensitive
	 * pattern over the HTML and wraps each match in a "searchText" span; "léon" becomes the
	 * pattern "leon", which matches "Leon".
	 */
	public String markHtmlWord(String html,String text) {
		StringBuilder str = new StringBuilder();
		for ( int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ("áàäâ".indexOf(c) >=0 ) c = 'a';
			else if ("éèëê".indexOf(c) >=0 ) c = 'e';
			else if ("ìíïî".indexOf(c) >=0 ) c = 'i';
			else if ("òóöô".indexOf(c) >=0 ) c = 'o';
			else if ("ùúüû".indexOf(c) >=0 ) c = 'u';
			str.append(c);
		}
		Pattern pattern = Pattern.compile(str.toString(),Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		StringBuffer stringBuffer = new StringBuffer();
		String rep;
		while (matcher.find()) {
			rep = matcher.group();
			matcher.appendReplacement( stringBuffer, "<span class='searchText'>" + rep + "</span>" );
		}
		matcher.appendTail( stringBuffer );
		return stringBuffer.toString();
	}

	/**
	 * Writes each photo into the cache folder under its link name. The first two ids of the
	 * size-ordered list get header gallery slots, and every photo follows the text. The typed
	 * search text is then highlighted in the page.
	 */
	public void setItemText(WebView web,ItemWiki item) {
		currentWiki = item;
		webStack.add(item);
		images = new ArrayList<String>();
		links = new ArrayList<String>();
		WikiItem.wikiSetLinkPrefix("file://"+tempdir);
		long [] idphotos = WikiItem.wikiPhotos(item.id,true);
		long [] idphotosBySize = WikiItem.wikiPhotos(item.id,false);
		int i;
		// Clears slots left over from the previous article; i is reused by the loops below.
		for (i = 0; i < thumbPhotos.length; i++) thumbPhotos[i] = null;
		for (long idphoto : idphotos) {
			byte [] ima = WikiItem.wikiPhoto(idphoto);
			String link = WikiItem.wikiPhotoLink(idphoto);
			String path= tempdir+link;
			try {
				FileOutputStream fOut = new FileOutputStream(path);
				fOut.write(ima);
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Add to thumbnail photos if necessary
			for ( i = 0; i < Math.min(thumbPhotos.length, idphotosBySize.length);i++) {
				if (idphoto ==idphotosBySize[i]) thumbPhotos[i] = path;
			}
			images.add(path);
			tempFiles.add(path);
			links.add(link);
		}
		String prolog = htmlProlog(css);
		String html = item.getHtml();
		StringBuilder all = new StringBuilder();
		all.append(prolog);
		all.append("<h1>" + item.name + "</h1>");
		for (i = 0; i < thumbPhotos.length; i++) {
			if (thumbPhotos[i]!=null) {
				all.append("<span class='galleryitem'><img src=\"file://");
				all.append(thumbPhotos[i]);
				all.append("\"/></span>");
			}
		}
		all.append("<br/>");
		all.append(html);
		for (i = 0; i < images.size(); i++) {
			all.append("<span class='galleryitem'><img src=\""+ images.get(i)+"\"/></span>");
		}
		all.append("</body>");
		all.append("</html>");
	String str=all.toString();
	TextView text = (TextView)findViewById(R.id.editText);
	String searchText = text.getText().toString();
	web.loadDataWithBaseURL("file:///android_asset/", str,"text/html","utf-8",null);
	web.findAll(searchText);
	try {
		// setFindIsUp is looked up by reflection and any failure is ignored, so the highlight
		// still works where the method is missing.
		Method m = WebView.class.getMethod("setFindIsUp",boolean.class);
		m.invoke(web,true);
	} catch (Exception e) {
		
	}
	// Speech restarts only for a different item, so reloading the article being read does not cut
	// it off.
	if (item.id != currentSpeech) {
		stopSpeech();
		startSpeech(item);
	}
	checkRightButton();
	incCounter("article");
	}
	
	/**
	 * Only commented route items are rendered; speakable ones are spoken even when not rendered.
	 */
	public void setItemText(WebView web,ItemRoute item) {
		if (item.isCommented() ) {
			String prolog = htmlProlog(css);
			String heading, body;
			heading = "<h1>" + item.name + "</h1>";
			body="<div class='text_block'>" + item.text() + "</div>";
			web.loadDataWithBaseURL("file:///android_asset/", prolog + heading + body,"text/html","utf-8",null);
			checkRightButton();
		}
		if (item.isSpeakable()) {
			stopSpeech();
			startSpeech(item);
		}
	}


	
	/**
	 * Also releases the speech wake lock, since a stopped queue never reaches the last sentence's
	 * done callback.
	 */
	public void stopSpeech() {
		if (speech != null) {
			speech.stop();
		}
		if (speech_wake_lock.isHeld()) speech_wake_lock.release();
	}
	
	public boolean speaking() {
		return speech.isSpeaking();
	}
	
	/**
	 * True when the system music volume is zero; independent of the muted field toggled from the
	 * navigator.
	 */
	public boolean isMuted() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}
	
	/**
	 * Fallback when the map knows no language for an item's database.
	 */
	public String getLocale() {
		return "en";
	}
	
	
	
	
	public TextToSpeech speech;
	public boolean speechInitiated;
	public long currentSpeech = 0;
	public ItemWiki currentWiki;
	
	
	public void startSpeech(Item item) {
		if (!(muted || isMuted())) {
			// The high 32 bits of the id pick the database whose language is used: id
			// 0x0000000300000007 gives 3.
			int iddb= (int)(item.id >> 32);
			String locale = map().getLocale(iddb);
			if (locale == null) locale = getLocale();
			if (speech != null && locale != null && item.textSpeech() != null) {
				Locale loc = new Locale(locale); 
				boolean ok_to_speak=false;
				switch(speech.isLanguageAvailable(loc)) {
				case TextToSpeech.LANG_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
					ok_to_speak=true;
					break;
				}
				if (ok_to_speak) {
					// A dim wake lock keeps the device awake while the queue is read. stopSpeech,
					// or the end of the last sentence, releases it.
					if (!speech_wake_lock.isHeld()) speech_wake_lock.acquire();
					speech.setLanguage(new Locale(locale));
					speaked.add(item.id);
					currentSpeech = item.id;
					// The text is queued sentence by sentence with QUEUE_ADD. The last sentence
					// carries the utterance id, so its done callback re-runs checkAutomaticMode once
					// the whole text is read. Example: "A (b). C" is queued as "A b." and " C.".
					String[] frases = item.textSpeech().split("\\.");
					for (String frase : frases) {
						HashMap<String, String> params = new HashMap<String, String>();
						// A reference comparison with the last array element, so only that element
						// carries the utterance id.
						if (frase == frases[frases.length - 1])
							params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(item.id));
						speech.speak(purgeToSpeak(frase), TextToSpeech.QUEUE_ADD, params);
					}

				}
			}
		}
	}
	
	/**
	 * Drops round and square brackets and ends the text with a period: "A (b)" becomes "A b.".
	 */
	private String purgeToSpeak(String frase) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < frase.length(); i++ ){
			char c = frase.charAt(i);
			switch(c) {
			case '(': case ')': case '[': case ']':
				continue;
			default:
				str.append(c);
			}
		}
		str.append('.');
		return str.toString();
	}
	
    /**
     * Wiki items open on the article tab; route items do so only when commented. With centerMap
     * the map centers on the item, shows its callout, sets the bug marker and switches to the map
     * only for map items.
     */
    public void setDetailItem(Item item,boolean centerMap) {    	
        if (item.isWiki()) {
        	WebView web = (WebView)findViewById(R.id.articleTextView);        
	        setItemText(web,(ItemWiki)item);
	    	currentIdwiki = item.id;
	    	textClick(null);
        }
        else if (item.isRoute()) {
        	ItemRoute wp = (ItemRoute )item;
        	WebView web = (WebView)findViewById(R.id.articleTextView);        
	        setItemText(web,wp);
	        if (wp.isCommented()) {
	        	textClick(null);
	        }
        }
    	if (centerMap) {
    		NativeMapView map = (NativeMapView)findViewById(R.id.nativeMapView);
    		map.setCenter(item.lat, item.lon);
    		map.hideCallout();
    		map.showCallout(item);
    		bug = new Bug(item.title(),item.lat,item.lon);
    		if (item.isMap()) {
    			mapClick(null);
    		}
    	}
    }
    
    public void setDetailItem(Item item) {
    	setDetailItem(item,true);
    }

	public void showPlaceHelp() {
		
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copies rather than keeps event.values so later reads see a stable array.
		synchronized (this) {
        	switch(event.sensor.getType()) {
        		case Sensor.TYPE_ACCELEROMETER: 
        			sensdown=event.values.clone();
        			downAccuracy = event.accuracy;
        			break;
        		case Sensor.TYPE_MAGNETIC_FIELD:
        			sensnorth=event.values.clone();
        			northAccuracy = event.accuracy;
        			break;
        		}
		}
	}
	
	/**
	 * Loads a bitmap from the assets; returns null when the asset cannot be opened.
	 */
	public Bitmap getBitmap(String name) {
    	Bitmap bitmap = null;
        try {
            InputStream is = getAssets().open(name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
	}
	
	public Bitmap getBitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/**
	 * Both return 0 in this class, so startDownload does nothing unless mainFileSize is
	 * overridden.
	 */
	public int versionCode() {
		return 0;
	}
	public long mainFileSize() {
		return 0;
	}

	public void tools() {
		Intent intent = new Intent(this, WotsDisTools.class);
		Bundle b = new Bundle();
		b.putString("type","tools");
		intent.putExtras(b);
		startActivity(intent);
		
	}
	
	public void about() {
		tools();
	}
	
	public void msgbox(String texto) {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.app_name));
		dlg.setMessage(texto);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}
	
	public void msgbox(int resid)
	{
		msgbox(getString(resid));
	}
	
	/**
	 * Marks the app as reviewed, then opens the store page through the market URI, falling back to
	 * the web page when no app handles it.
	 */
	public void review() {
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putBoolean("reviewed",true);
		ed.commit();
		 final String appName = getBaseContext().getPackageName();
		 try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		    } catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		    }

	}
	
	/**
	 * "Yes" opens the store page; "No" resets the counters so the prompt can return once the
	 * thresholds are passed again; "Don't ask again" resets them and sets "reviewed".
	 */
	public void alertShowReview() {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.app_name));
		dlg.setMessage(getString(R.string.askWriteReview));
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				review();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearReviewCounters();
				dialog.dismiss();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dontAskAgain), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearReviewCounters();
				SharedPreferences.Editor ed = getPrefs().edit();
				ed.putBoolean("reviewed",true);
				ed.commit();
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * The day count restarts from now and both counters go back to zero.
	 */
	private void clearReviewCounters() {
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putBoolean("reviewed",false);
		ed.putString("counter_first_run", dateFormat.format(new Date()));
		ed.putInt("counter_article",0);
		ed.putInt("counter_start",0);
		ed.commit();
	}

	public void updateMuteInNavigator() {
		if (navigator != null) {
			navigator.showMute(muted || isMuted());
		}
	}
	/**
	 * Unmuting while the system volume is zero sets it to half the maximum, e.g. 7 of 15, then
	 * resumes speech of the current article.
	 */
	public void toggleMute() {
		muted = !muted;
		if (isMuted() && !muted) {
			int vol = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, vol / 2, 0 );
		}
		if (muted) {
			stopSpeech();
		} else if (currentWiki != null) {
			startSpeech(currentWiki);
		}
		updateMuteInNavigator();
	}
	
	public void back() {
		if (canGoBack()) {
			goBack();
		}
	}

	/**
	 * Right side goes back on the article tab and opens the tools screen elsewhere; left side
	 * toggles mute.
	 */
	public void navigatorClick(boolean rightLeft, WotsDisNavigator navigator, float x, float y) {
		if (rightLeft) {
			if (idSelectedTab == R.id.articleTextView) {
				back();
			} else {
				about();
			}
		} else {
			switch(idSelectedTab) {
			}
			toggleMute();
		}
	}

	/**
	 * Copies the three components of each vector; both arrays need at least three slots.
	 */
	public static void getSensValues(float [] acc,float [] vn) {
		for (int i = 0; i < 3; i++) {
			acc[i] = singleton.sensdown[i];
			vn[i] = singleton.sensnorth[i];
		}
	}

	private void checkAutomaticMode() {
		// nearItems is filled by setFocus; items are checked in list order and the first match
		// within range is opened.
		if (bAutomaticMode && location != null) {
			// Automatic mode opens the nearest item within 70 m that has not been spoken; the end
			// of its speech runs this again for the next one. It waits for a location.
			for (int i = 0; i < nearItems.getCount(); i++) {
				Item item  = nearItems.get(i);
				if (!speaked.contains(item.id)) {
					if (WikiItem.latlonDistance(item.lat,item.lon,location.getLatitude(),location.getLongitude()) < DistanciaAutoTalk) {
						setDetailItem(item,false);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Refills the near list around the fix and gives it to the camera view; automatic mode runs
	 * only while nothing is being spoken, so current speech is not cut.
	 */
	public void reloadNear() {
		if (location != null) {
			WotsDisNearList list = setFocus(location);
			cam().setNearItems(nearItems);
			list.invalidate();
			if (!speaking()) {
				checkAutomaticMode();
			}
		}
	}

	private boolean isPasive(Location loc) {
		return !loc.getProvider().equals(LocationManager.GPS_PROVIDER) && !loc.getProvider().equals(LocationManager.NETWORK_PROVIDER);
	}
	
	private boolean isGPS(Location loc) {
		return loc.getProvider().equals(LocationManager.GPS_PROVIDER);
	}

	private boolean isNetwork(Location loc) {
		return loc.getProvider().equals(LocationManager.NETWORK_PROVIDER);
	}
	/**
	 * Within two minutes, a fix wins if it is more accurate, or newer and no less accurate, or
	 * newer, from the same provider and at most 200 m less accurate. A fix 30 s newer with
	 * accuracy 50 against 20 (delta 30) wins only from the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean result;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        result =  true;
	    } else {
			// Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved.
			if (isSignificantlyNewer) {
			    result =  true;
			// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
			    result =  false;
			} else {    
			    // Check whether the new location fix is more or less accurate
		    	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(),
			            currentBestLocation.getProvider());
		
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        result=  true;
			    } else if (isNewer && !isLessAccurate) {
			        result =  true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        result =  true;
			    } else result =  false;
			}
	    }
	    return result;
	}
	
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/**
	 * Location request state: 0 none, 1 passive, 2 full, compared numerically by the start
	 * methods.
	 */
	private int requestMode = 0;
	private final int RequestModeFull    = 2;
	private final int RequestModePassive = 1;
	private final int RequestModeNone	= 0;
		
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	/**
	 * Position and fix time of the last near-list refresh.
	 */
	private Location lastNearPos;
	private long refrescoCercanas = 0;
	public final long MinimoTiempoRefrescoCercanas = 15 * 1000;
	public final long TiempoMinimoEntrePosiciones = 100;

	@Override
	public void onLocationChanged(Location loc) {
		Log.v("wotsdis","pos!");
		if (map() != null) {
			if (isBetterLocation(loc,location)) {
				if (log != null) {
        			log.add(loc.getLatitude(),loc.getLongitude());
				}
				// Fixes less than 100 ms after the current one are dropped; accepted ones shift
				// location into prevLocation.
				if (location == null || loc.getTime() - location.getTime() >= TiempoMinimoEntrePosiciones) {
					prevLocation = location;
					location = loc;
					indicatorsUpdate();
					{
						long dtime = location.getTime() - refrescoCercanas;
						float distance;
						distance = prevLocation == null ? 0 : location.distanceTo(lastNearPos);
						// Refresh near or lappsed time or moved
						if (prevLocation == null || (distance > DistanciaRefreshCercanas) && (dtime > MinimoTiempoRefrescoCercanas)) {
							Log.v("wotsdis",String.format("Coords: %f, %f",location.getLatitude(),location.getLongitude()));
							reloadNear();
							Log.v("wotsdis","end reloadNear");
							refrescoCercanas = location.getTime();
							lastNearPos = location;
						}
					}
					// Saves the position with the clock time, which onCreate compares with the
					// time of the last known fix.
					setPrefDouble("last_lat", location.getLatitude());
					setPrefDouble("last_lon", location.getLongitude());
			     	Time ahora = new Time();
			     	ahora.setToNow();
			     	setPref("last_time",GPXFile.timeToString(ahora));
					// While a simulator runs, real fixes are logged and saved but do not move the
					// map.
					if (map()!= null && simulator == null)
						onLocation(location);
				}
			}
		}
	}
	
	/**
	 * Speed below 1 m/s counts as stopped, 1 to 6 as walking, more as driving. A mode is confirmed
	 * on the third consecutive fix of the same class, and with auto-drive the map enters 3D only
	 * for driving.
	 */
	public void onLocation(Location loc) {
		location = loc;
		map().onLocation(location);
	    float s = getSpeed();		
	    MovingMode movingModeNow = MovingMode.ModeUndefined;
	    if (s >= 0 && s < 1) movingModeNow = MovingMode.ModeStopped;
	    else if (s >= 1 && s < 6) movingModeNow = MovingMode.ModeWalking; 
	    else movingModeNow = MovingMode.ModeDriving;
	    if (instantMovingMode==movingModeNow) {
	    	numMovingMode++;
	    	if (numMovingMode == NumMovingModes) {
	    		movingMode = instantMovingMode;
	    		if (bAutoDrive) {
	    			map().set3D(movingMode == MovingMode.ModeDriving);
	    		}
	    	}
	    }
	    else {
	    	numMovingMode=0;
	    	movingMode = MovingMode.ModeUndefined;
	    }

	    instantMovingMode = movingModeNow;
		// In 3D the map always follows. In 2D it moves only after more than 1 s without touch (10
		// s assumed when never touched): on-screen fixes refresh, off-screen to off-screen does
		// nothing, on-screen to off-screen or a first fix recenters.
		long lapsoSinActividad = 10*1000;
		if (map().get3D() ) {
			map().setCenter(location);
		} else {
			if (map().lastTouch != null) {
				lapsoSinActividad = new Date().getTime() - map().lastTouch.getTime();
			}
			if (lapsoSinActividad > 1000) {
				if (prevLocation != null) {
					int [] prev_screen_pos = map().latLonToScreen(prevLocation.getLatitude(), prevLocation.getLongitude());
					int [] new_screen_pos = map().latLonToScreen(location.getLatitude(), location.getLongitude());
					if (((new_screen_pos[0] >= 0 && new_screen_pos[0] <= map().getWidth()) &&
							(new_screen_pos[1] >= 0 && new_screen_pos[1] <= map().getHeight())) ||
						(prev_screen_pos[0] < 0 || prev_screen_pos[0] > map().getWidth() || 
						 prev_screen_pos[1] < 0 || prev_screen_pos[1] > map().getHeight())) {
							if (new_screen_pos[0] >= 0 && new_screen_pos[0] <= map().getWidth() &&
							    new_screen_pos[1] >= 0 && new_screen_pos[1] <= map().getHeight()) {
									Log.v("wotsdis","in -> in: refresh");
									map().refresh();
							}
							else {
				    			Log.v("wotsdis","out -> out: nothing");
							}
						} else {
				    		Log.v("wotsdis","in -> out: setcenter");
							map().setCenter(location);
						}
				} else {
					Log.v("wotsdis","first: setcenter");
					map().setCenter(location);
				}
			}
		}
	}
	
	
	/**
	 * Fills the near list around the given location and keeps the items in nearItems for automatic
	 * mode and the camera view.
	 */
	public WotsDisNearList setFocus(Location location) {

        WotsDisNearList list = (WotsDisNearList)findViewById(R.id.wotsDisNearList); 
         nearItems = list.fillNear(location);
        return list;
}


	/**
	 * Enabling or disabling any provider picks the best provider again.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		connectBestProvider();
	}



	@Override
	public void onProviderEnabled(String provider) {
		connectBestProvider();
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	      Log.i("wotsdis",
	          "Provider " + provider + " has changed status to " + status);
		
	}
	
	
	public int numberOfSatellites = 0;
	
	/**
	 * Counts satellites used in the current fix; the navigator is redrawn only when the count
	 * changes.
	 */
	public void onGpsStatusChanged(int event) {
	    switch (event) {
	      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    	  GpsStatus status = locationManager.getGpsStatus(null);
	    	  
	          Iterator<GpsSatellite> sats = status.getSatellites().iterator();
	          int lastSats = numberOfSatellites;
	          numberOfSatellites = 0;
	          while (sats.hasNext()) {
	            GpsSatellite gpsSatellite = sats.next();
	            
	            if (gpsSatellite.usedInFix()) {
	            	numberOfSatellites++;
	        	}
	            		
	          }
	          if (lastSats != numberOfSatellites) indicatorsUpdate();
	        break;
	      default:
	        break;
	    }
	}

	/**
	 * Replays the points of the current routing path.
	 */
	public void simulateRoute() {
		setSimulator(new WotsDisSimulator(map().routing_path.points));
	}

	public void simulateGPX(String filename) {
		GPXFile file = new GPXFile(filename);
		setSimulator(new WotsDisSimulator(map(),file));
	}
	
	private final int TimerSimulator = 1000;

	/**
	 * Cancels any previous simulation timer, then ticks every 1000 ms with the simulator as param.
	 */
	private void setSimulator(WotsDisSimulator sim) {
		if (simulatorTimer !=null) {
			simulatorTimer.cancel();
		}
		simulator = sim;
		simulatorTimer = new MainTimer(this, simulator, TimerSimulator);
		map().onStartSimulator();
	}
	
	public void stopSimulator() {
		if (simulatorTimer != null) {
			simulatorTimer.cancel();
		}
		simulator = null;
		simulatorTimer = null;
		map().onStopSimulator();
	}
	
	@Override
	public void onTimerSignal(Object param) {
		WotsDisTabActivity act = singleton;
		if (param == null) {
			WotsDisCamView cameraView = (WotsDisCamView) act.findViewById(R.id.wotsDisCam);
			if (idSelectedTab == R.id.wotsDisCamFrame) {
				cameraView.moveCallouts(act);
			}
		} else if (param == simulator) {
			// Simulated fixes go straight to onLocation, skipping isBetterLocation, the log and
			// saved preferences.
			int [] coords = simulator.sample();
			double [] latlon = map().geo2latlon(coords[0], coords[1]);
	    	Location loc = new Location("Simulator");
	    	prevLocation = location;
	    	loc.setLatitude(latlon[0]);
	    	loc.setLongitude(latlon[1]);
	    	loc.setTime(new Date().getTime());
	    	onLocation(loc);

			
		} else if (param == this) {
			getMode();
		}

	}

	@Override
	public void onInit(int status) {
		// Set for any status, including a failed init.
		speechInitiated = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
        splash().setVisibility(View.INVISIBLE);
        nearClick(null);

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}


	@Override
	public void onServiceConnected(Messenger m) {
		// Creates a proxy to the downloader service and registers this client's messenger with it.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	/**
	 * Sent when the download state changes (a notification was shown for the
	 * state, or the user clicked on a system download status). For instance, if
	 * you were extremely lucky and didn't need to download anything, the state
	 * would change from NORMAL to COMPLETED in one step.
	 *
	 * @param newState
	 *            one of the STATE_* constants
	 */
 	@Override
	public void onDownloadStateChanged(int newState) {
 	    if (newState == STATE_COMPLETED) {
			// Restart the app once the download is complete
			Context context = getBaseContext();
	        PackageManager pm = context.getPackageManager();
	        // Relaunches the app's own launcher activity, clearing the activities above it.
	        Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
	 }
	public void indicatorsUpdate() {
		if (navigator != null) {
			navigator.invalidate();
		}
	}

    private IDownloaderService mRemoteService;

    protected IStub downloaderClientStub;
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Scales overall progress to the bar's maximum: 25 of 100 units with a maximum of 100
        // gives 25.
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
        pb.setProgress((int) (progress.mOverallProgress
                * pb.getMax() / progress.mOverallTotal));
        TextView tv = (TextView) findViewById(R.id.description);
        tv.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }
    
	/**
	 * Runs only when mainFileSize is positive. The pending intent reopens this activity; when a
	 * download is needed, a client stub is created (connected in onResume) and the screen switches
	 * to the progress layout.
	 */
	public void startDownload(String obbPath) {
		if (mainFileSize() > 0) {
			try {
			    Intent notifierIntent = new Intent(this, getClass());
			    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			            Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    
			    PendingIntent pendingIntent = PendingIntent.getActivity(this, 
			        0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			    
			    // Request to start the download
			    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
			            pendingIntent, WotsDisDownloader.class);
			    
			    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			    	downloaderClientStub = DownloaderClientMarshaller.CreateStub(this,WotsDisDownloader.class);
			        setContentView(R.layout.status_bar_ongoing_event_progress_bar);
			    }
			    
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

}
