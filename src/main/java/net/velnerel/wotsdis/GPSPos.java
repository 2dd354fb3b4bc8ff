/*
 * Holds one GPX point, waypoint or track point, with optional name, comment, description, time,
 * elevation, satellite count and hdop. As a SAX handler it gathers element text in texto, which
 * start resets and chars extends, and end stores that text in the field for the closing tag; print
 * writes the point back as XML. compareTo orders points by distance from the activity's search
 * center.
 */
package net.velnerel.wotsdis;

import android.text.format.Time;

import java.io.PrintStream;
import java.util.Locale;

import org.xml.sax.Attributes;

class GPSPos implements XmlObject, Comparable<GPSPos> {

	public String name;
	public String comentario;
	public String descripcion;
	public double latitude, longitude;
	public String texto;
	public Time time;
	public double elevacion;
	public int sat;
	public double hdop;

	public int[] coords;

	GPSPos(double lat, double lon) {
		set(lat, lon);
	}

	/**
	 * Stamps the point with the current time; a parsed time tag replaces it.
	 */
	private void set(double lat, double lon) {
		latitude = lat;
		longitude = lon;
		time = new Time();
		time.setToNow();
	}

	GPSPos(String _name, double lat, double lon) {
		set(lat, lon);
		name = _name;
	}

	@Override
	public void start(GPXFile g, String uri, String localname, String qname, Attributes attributes) {
		// Reset for each element so each end sees only that element's text, which chars may
		// deliver in several pieces.
		texto = "";
	}

	@Override
	public void end(GPXFile g, String uri, String localname, String qname) {
		if (localname.equals("ele")) {
			elevacion = Double.parseDouble(texto);
		} else if (localname.equals("name")) {
			name = texto;
		} else if (localname.equals("cmt")) {
			comentario = texto;
		} else if (localname.equals("desc")) {
			descripcion = texto;
		} else if (localname.equals("time")) {
			time = GPXFile.parseTime(texto);
		} else if (localname.equals("sat")) {
			sat = Integer.parseInt(texto);
		} else if (localname.equals("hdop")) {
			hdop = Double.parseDouble(texto);
		}
	}

	@Override
	public void chars(GPXFile g, String s) {
		texto += s;
	}

	public void print(PrintStream ps, String tag) {
		// Locale.US keeps a dot as the decimal separator; %f prints six decimals.
		ps.format(String.format(Locale.US, "<%s lat='%f' lon='%f'>\n", tag, latitude, longitude));

		if (!GPXFile.empty(name))
			ps.format("<name>%s</name>\n", GPXFile.escape(name));

		if (time != null)
			ps.format("<time>%s</time>\n", GPXFile.timeToString(time));

		if (!GPXFile.empty(comentario))
			ps.format("<cmt>%s</cmt>\n", GPXFile.escape(comentario));

		if (!GPXFile.empty(descripcion))
			ps.format("<desc>%s</desc>\n", GPXFile.escape(descripcion));

		// An elevation of exactly 0 counts as absent and is not written.
		if (elevacion != 0)
			ps.format(Locale.US, "<ele>%f</ele>\n", elevacion);

		ps.format("</%s>\n", tag);
	}

	/**
	 * Prefers the comment over the description, treating empty strings as absent; returns null
	 * when both are null or empty.
	 */
	public String comentario() {
		if (comentario != null && comentario.length() > 0)
			return comentario;
		else if (descripcion != null && descripcion.length() > 0)
			return descripcion;
		else
			return null;
	}

	public boolean isCommented() {
		return comentario() != null;
	}

	public boolean isNamed() {
		return (name != null) && (name.length() > 0);
	}

	@Override
	public int compareTo(GPSPos otro) {

		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;

		double olat, olon;
		double d1, d2;

		olat = wotsdis.getSearchCenterLatitude();
		olon = wotsdis.getSearchCenterLongitude();

		d1 = WikiItem.latlonDistance(olat, olon, latitude, longitude);
		d2 = WikiItem.latlonDistance(olat, olon, otro.latitude, otro.longitude);

		// Ascending by distance, so the nearer point sorts first; the search center is read again
		// on every comparison.
		return (d1 > d2) ? 1 : ((d1 < d2) ? -1 : 0);
	}

}
