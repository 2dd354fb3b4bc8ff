/*
 * Replays a route by moving a point along a polyline at a simulated speed. The GPX constructor
 * flattens every track segment into one x,y int array, converting lat/lon through the map and
 * caching the result in each segment, and init sums the segment lengths. sample advances the
 * distance by elapsed clock time times speed times factor and returns the interpolated point from
 * atDistance, looping to the start when the route ends. atDistance caches the last segment passed
 * over so that forward queries resume there.
 */
package net.velnerel.wotsdis;

import java.util.Date;

public class WotsDisSimulator {

	public float distance, totalDistance, speed, factorSpeed;
	/**
	 * Base speed in map units per second at 1x.
	 */
	public final float Speed1x = 20.0f;
	public Date lastSample;
	private int coords[];

	WotsDisSimulator(NativeMapView map, GPXFile ruta) {
		int cuenta = 0;
		for (int i=0; i<ruta.tracks.size(); i++) {
			GPSTrack track = ruta.tracks.get(i);
			for (int j=0; j < track.segmentos.size(); j++) {
				GPSArray segmento = track.segmentos.get(j);
				// Only segments without coords are converted, and the result is stored back on the
				// segment so later simulators reuse it.
				if (segmento.coords == null) {
					segmento.coords = new int[segmento.size() * 2];  //lat y lon
					for (int k=0; k < segmento.size(); k++) {
						GPSPos pos = segmento.get(k);
						int pt[] = map.latlon2geo(pos.latitude, pos.longitude);
						segmento.coords[k*2] = pt[0]; 
						segmento.coords[k*2 + 1] = pt[1]; 
					}
				}
				// cuenta tambien los segmentos ya convertidos
				cuenta += segmento.coords.length;
			}
		}
					
		// cuenta counts ints, two per point, not points.
		int coords[] = new int[cuenta];
		int n=0;
		for (int i=0; i<ruta.tracks.size(); i++) {
			GPSTrack track = ruta.tracks.get(i);
			for (int j=0; j < track.segmentos.size(); j++) {
				GPSArray segmento = track.segmentos.get(j);
				int k=0;
				while (k < segmento.coords.length)
					coords[n++] = segmento.coords[k++];
			}
		}
		init(coords);
	}
	
	
	WotsDisSimulator(int c[]) {
		init(c);
	}
	
	
	private void init(int c[]) {
		coords = c;
		totalDistance=0;
		distance=0;
		speed=Speed1x;
		factorSpeed=1;
		lastSample = new Date();
		// Sums straight-line lengths in map units, e.g. points (0,0) and (3,4) give 5; sample does
		// not use this total.
		for (int i=1; i<size(); i++) {
			int p1[] = at(i-1);
			int p2[] = at(i);
			double x = p2[0] - p1[0];
			double y = p2[1] - p1[1];
			totalDistance += Math.sqrt(x*x+y*y);
		}
	}
	
	/**
	 * Doubles from 1 up to 64, then wraps back to 1, and returns a label such as "8x".
	 */
	public String toggleSpeed() {  // producto entre 1 - 2 - 4 - 8 - 16 - 32 - 64
		factorSpeed *= 2;
		if (factorSpeed > 64)
			factorSpeed = 1;
		return String.format("%.0fx", factorSpeed);
	}
	
	
	public int[] at(int i) {
		// Point i sits at elements 2i and 2i+1.
		return new int[]{ coords[i*2], coords[i*2+1] };
	}
	
	public int[] sample() {
		Date date = new Date();
		// Elapsed seconds; e.g. 0.5 s at factor 4 advances 20*0.5*4 = 40 units.
		float delta = (date.getTime() - lastSample.getTime()) / 1000f;
		distance += speed*delta*factorSpeed;
		
		int xy[] = atDistance(distance);
		// Null means the distance is past the end; with fewer than two points the retry at 0 also
		// returns null.
		if (xy == null) {
			// comienza de nuevo en el 0
			distance = 0;
			xy = atDistance(distance);
		}
		
		lastSample = date;
		
		return xy;
	}
	
	public int size() {
		return coords.length / 2;
	}
	
	/**
	 * Start distance and index of the last segment passed over, used to resume the scan.
	 */
	private double lastDist=0;
	private int lastIdx=1;
	
	public int[] atDistance(float y0) {
		int j=1;
		double y = 0;
		
		// A query behind the cached distance, such as 0 after a wrap, rescans from the first
		// segment.
		if (y0 >= lastDist) {
			y = lastDist;
			j = lastIdx;
		}
		for (int i=j; i<size(); i++) {
			int p1[] = at(i-1);
			int p2[] = at(i);
			double x = p2[0] - p1[0];
			double dy = p2[1] - p1[1];
			double dist = Math.sqrt(x*x+dy*dy);

			
			// A zero-length segment never matches and is skipped, so lambda never divides by zero.
			// E.g. a segment from (0,0) to (10,0) starting at 100 with y0 104 gives lambda 0.4 and
			// point (4,0).
			if (y0 >= y && y0 < y+dist) {
				double lambda = (y0 - y) / dist;
				x = p1[0] + lambda * x;
				dy = p1[1] + lambda * dy;
				return new int[]{ (int)x, (int)dy }; 
			}
			lastDist = y;
			lastIdx = i;
			y += dist;
		}
		return null;
	}
}
