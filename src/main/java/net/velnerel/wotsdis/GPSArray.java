/*
 * Collects the track points of one GPX trkseg. As a SAX handler it turns each trkpt element's lat
 * and lon attributes into a GPSPos, then pushes that point on the GPXFile so the point's child
 * elements reach it. print writes the points back as a trkseg.
 */
package net.velnerel.wotsdis;

import java.io.PrintStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

class GPSArray implements XmlObject {
	public ArrayList<GPSPos> array = new ArrayList<GPSPos>();
	public int[] coords;

	@Override
	public void start(GPXFile g, String uri, String localname, String qname, Attributes attributes) {
		if (localname.equals("trkpt")) {
			GPSPos pos;
			String strlat = attributes.getValue("lat");
			String strlon = attributes.getValue("lon");
			// Double.parseDouble throws when lat or lon is missing (null) or not numeric.
			pos = new GPSPos(Double.parseDouble(strlat), Double.parseDouble(strlon));
			array.add(pos);
			g.push("trkpt", pos);
		}
	}

	@Override
	public void end(GPXFile g, String uri, String localname, String qname) {
	}

	@Override
	public void chars(GPXFile g, String s) {
	}

	public int size() {
		return array.size();
	}

	public GPSPos get(int i) {
		return array.get(i);
	}

	public void add(GPSPos pos) {
		array.add(pos);
	}

	public void print(PrintStream ps) {
		ps.print("<trkseg>\n");
		for (int i = 0; i < array.size(); i++) {
			array.get(i).print(ps, "trkpt");
		}
		ps.print("</trkseg>\n");
	}

}
