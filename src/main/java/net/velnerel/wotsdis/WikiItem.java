/*
 * Bridges to the native map library for article lookup, text, HTML and photos, and adds plain-Java
 * geometry and coordinate formatting. The static block loads the library the first time the class
 * is used, which must happen before any native method is called. latlonDistance treats the Earth
 * as a sphere. latToString and lonToString share degrees for their formatting.
 */
package net.velnerel.wotsdis;

import java.util.Locale;

/**
 * The articles of the map files. Their data come from the map engine (libwotsdis, loaded by
 * NativeMapView); ids are (iddb << 32) | id. Distances and coordinate text are worked out here.
 */
public class WikiItem {

	static {
		System.loadLibrary("wotsdis");
	}

	/**
	 * Mean Earth radius in metres, so distances come out in metres.
	 */
	private static final double EarthRadius = 6371000.0;

	public static native long[] wikiNear(double lat, double lon, double range);

	public static native long[] wikiRange(double south, double west, double north, double east);

	public static native long[] wikiSearchWiki(String text, double lat, double lon, double range);

	public static native String wikiTitle(long id);

	public static native double wikiLat(long id);

	public static native double wikiLon(long id);

	public static native String wikiText(long id);

	public static native String wikiHtml(long id);

	public static native long wikiThumb(long id);

	public static native byte[] wikiPhoto(long idphoto);

	public static native long[] wikiPhotos(long id, boolean bySize);

	public static native String wikiPhotoLink(long idphoto);

	public static native void wikiSetLinkPrefix(String prefix);

	public static native long wikiFromTitleAndId(String title, long contextId);

	public static native int numDbs();

	/**
	 * Great-circle distance in metres between two points (haversine).
	 */
	public static double latlonDistance(double lat1, double lon1, double lat2, double lon2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlon = Math.toRadians(lon2 - lon1);
		// a is the haversine of the central angle. atan2 turns it back into the angle, and the
		// angle times the radius gives the arc length. For example, 0.001° of latitude gives about
		// 111 m.
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return 2 * EarthRadius * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static String latToString(double lat) {
		return degrees(lat, lat < 0 ? 'S' : 'N');
	}

	public static String lonToString(double lon) {
		return degrees(lon, lon < 0 ? 'W' : 'E');
	}

	/**
	 * Degrees, minutes and seconds of the absolute value, then the hemisphere letter.
	 */
	private static String degrees(double value, char hemisphere) {
		// Rounded to whole seconds first, so the minute and second fields carry correctly and
		// never show 60. For example, 25.7743 gives 92,787 s, printed as 25°46'27".
		long seconds = Math.round(Math.abs(value) * 3600);
		// Locale.US keeps ASCII digits whatever the device language.
		return String.format(Locale.US, "%d°%02d'%02d\"%c", seconds / 3600, seconds / 60 % 60,
				seconds % 60, hemisphere);
	}
}
