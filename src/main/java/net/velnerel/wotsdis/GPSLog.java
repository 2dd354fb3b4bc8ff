/*
 * Keeps a daily GPX track log in two files named by date in the tracks folder: yesterday's in slot
 * 0 and today's in slot 1. add appends a point to today's file and, when the date changes, rolls
 * that file into slot 0. size and get treat both files as one sequence, slot 0 first.
 */
package net.velnerel.wotsdis;

import android.text.format.Time;

import java.io.File;

class GPSLog {

	GPXFile gpxs[];

	public String filenow;
	public String descripcion;
	public String comentario;

	GPSLog() {

		gpxs = new GPXFile[2];

		Time ahora = new Time();
		ahora.setToNow();

		Time ayer = new Time();
		// Going back 24 hours in milliseconds gives yesterday's date; each file is loaded only if
		// it already exists.
		ayer.set(ahora.toMillis(true) - 1000 * 60 * 60 * 24);

		String file;

		file = folder() + computeFileName(ayer);

		if (new File(file).exists())
			gpxs[0] = new GPXFile(file);

		filenow = folder() + computeFileName(ahora);

		if (new File(filenow).exists())
			gpxs[1] = new GPXFile(filenow);

	}

	public static String computeFileName(Time time) {
		// Time.month counts from 0, hence the +1, giving names of the form YYYY-MM-DD.gpx.
		return String.format("%04d-%02d-%02d.gpx", time.year, time.month + 1, time.monthDay);
	}

	private String folder() {
		return WotsDisTabActivity.tracksFolder();
	}

	public void add(double lat, double lon) {

		Time ahora = new Time();
		ahora.setToNow();

		String fname;

		fname = folder() + computeFileName(ahora);

		// Starts today's file when none is loaded; on a date change it moves the current file into
		// slot 0, and the old slot 0 file leaves the log.
		if ((gpxs[1] == null) || (!fname.equals(filenow))) {
			gpxs[0] = gpxs[1];
			filenow = fname;
			gpxs[1] = new GPXFile(filenow);
		}

		gpxs[1].add(lat, lon);

	}

	public void write() {
		if (gpxs[0] != null)
			gpxs[0].write();
		if (gpxs[1] != null)
			gpxs[1].write();
	}

	public int size() {
		int size;
		size = 0;
		if (gpxs[0] != null)
			size += gpxs[0].size();
		if (gpxs[1] != null)
			size += gpxs[1].size(); 
		return size;
	}

	public GPSPos get(int i) throws IndexOutOfBoundsException {  // aqui van dos gpx que hay que ajustar el indice
		int size = 0;
		if (gpxs[0] != null) {
			size = gpxs[0].size();
			if ( (i>=0) && (i<size) )
				return gpxs[0].get(i);
		}
		
		// E.g. with sizes 3 and 4, i = 5 maps to slot 1 index 2, while i = 7 or any negative i
		// throws.
		if ( (gpxs[1] != null) && (i >= size) && i < (size+gpxs[1].size()))
			return gpxs[1].get(i-size);
		else
			throw new IndexOutOfBoundsException();
	}
}
