/*
 * Overlays augmented-reality views on the camera: callouts for nearby wiki items, map marks, route
 * waypoints, a bug marker and compass labels. setNearItems rebuilds the callout and route-mark
 * children, and onLayout places every child on each layout pass. Placement syncs marks with the
 * map, writes the heading text, then sends each child's point through layoutARView. That method
 * calls turn to rotate and project the point, and sizes the view by its depth. turn reads degrees,
 * which computeDegrees refreshes from the display rotation, and it returns a shared buffer that
 * the next call overwrites.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.velnerel.wotsdis.florida_en.R;

class CamViews extends ViewGroup {

	public CamViews(Context context) {
		super(context);
		// Both constructors must run createLabels, which casts the context to WotsDisTabActivity;
		// any other context throws ClassCastException.
		createLabels(context);
	}

	public CamViews(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLabels(context);
	}

	/**
	 * Children owned by this group: each entry in these lists is also added with addView, so
	 * removing one takes both removeView and removal from its list.
	 */
	ArrayList<CalloutView> callouts = new ArrayList<CalloutView>();
	ArrayList<MarkView> marks = new ArrayList<MarkView>();
	ArrayList<MarkView> marksRuta = new ArrayList<MarkView>();
	ArrayList<ARLabel> labels = new ArrayList<ARLabel>();

	/**
	 * Marks an empty or already-consumed slot in the id array built by setNearItems.
	 */
	final int NullItemId = -1;
	final int MaxCalloutItems = 20;
	/**
	 * Callouts at sorted index 4 or later are collapsed and laid out at depth 0 instead of
	 * AlturaEntidad.
	 */
	final int NumeroNoColapsadas = 4;
	private final int MaxPointsRuta = 5;

	private void addLabel(ARLabel label) {
		labels.add(label);
		addView(label);
	}

	WotsDisTabActivity wotsdis;
	BugView bugView;

	void createLabels(Context _context) {

		wotsdis = (WotsDisTabActivity) _context;

		heading = new TextView(wotsdis);
		bugView = new BugView(wotsdis);

		addView(heading);
		addView(bugView);

		ARLabel label;
		// Compass labels hold fixed direction vectors, not map offsets: north is +y, south -y,
		// east +x and west -x, as map offsets run.
		label = new ARLabel(wotsdis); label.set(wotsdis.getString(R.string.north), 0.0f, 1.0f, 0.0f); addLabel(label);
		label = new ARLabel(wotsdis); label.set(wotsdis.getString(R.string.south), 0.0f, -1.0f, 0.0f);  addLabel(label);
		label = new ARLabel(wotsdis); label.set(wotsdis.getString(R.string.east), 1.0f, 0.0f, 0.0f); addLabel(label);
		label = new ARLabel(wotsdis); label.set(wotsdis.getString(R.string.west), -1.0f, 0.0f, 0.0f); addLabel(label);

		// Sets degrees before the first layout; turn also refreshes it on every projection.
		computeDegrees();
	}

	int rotation;
	int degrees;

	/**
	 * Maps the display rotation to the axis choice used by turn, e.g. ROTATION_0 (portrait) gives
	 * 90 and ROTATION_270 gives 180; an unmatched value leaves 0.
	 */
	public void computeDegrees() {

		rotation = wotsdis.getWindowManager().getDefaultDisplay().getRotation();

		degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 90; // Portrait
			break;

		case Surface.ROTATION_90:
			degrees = 0; // Landscape
			break;

		case Surface.ROTATION_180:
			degrees = 270;
			break;

		case Surface.ROTATION_270:
			degrees = 180;
			break;

		}
	}

	/**
	 * Converts radians to degrees and shifts negative results up by 360, e.g. -π/2 gives -90, then
	 * 270.
	 */
	public float angleRad(float angle) {
		float deg = (float) Math.toDegrees(angle);
		if (deg < 0)
			deg += 360;
		return deg;
	}

	void moveCallouts(WotsDisTabActivity act) {
		// Positions are computed only in onLayout, so requesting a layout is enough to move the
		// callouts.
		requestLayout();
	}

	/**
	 * Consumes the first slot equal to idwiki by overwriting it with NullItemId, so setNearItems
	 * creates callouts only for ids still left; returns false when idwiki is absent.
	 */
	private boolean findAndRemove(long[] ids, long idwiki) {
		boolean found;

		found = false;

		for (int i = 0; i < ids.length; i++)
			if (ids[i] == idwiki) {
				found = true;
				ids[i] = NullItemId;
				break;
			}

		return found;
	}

	/**
	 * Compares by reference, so only the same view object counts as found.
	 */
	private boolean findCallout(ArrayList<CalloutView> lista, CalloutView callout) {
		boolean found;

		found = false;

		for (CalloutView check : lista)
			if (check == callout) {
				found = true;
				break;
			}

		return found;
	}

	TextView heading = null;

	/**
	 * Depth coordinate for expanded callouts; collapsed callouts and all marks use 0.
	 */
	final float AlturaEntidad = 5.0f;
	final float AlturaDown = 0.0f;

	final float FactorProyeccion = 200;

	final int SizeBugMark = 40;

	public void setNearItems(WikiAdapter nearItems) {

		NativeMapView map;

		// A null adapter leaves every child untouched.
		if (nearItems != null) {

			map = wotsdis.map();

			// Route marks are rebuilt from scratch on every call, taken only from the first route.
			for (int i = 0; i < marksRuta.size(); i++) {
				removeView(marksRuta.get(i));
			}
			marksRuta.clear();

			if ((map != null) && (map.rutas.size() > 0)) {
				GPXFile ruta = map.rutas.get(0);
				GPSPos[] positions = new GPSPos[ruta.sizeWpts()];
				for (int i = 0; i < ruta.sizeWpts(); i++)
					positions[i] = ruta.getWpt(i);
				// Sorted by GPSPos.compareTo, nearest to the search center first, so the
				// MaxPointsRuta cap keeps the five nearest waypoints.
				Arrays.sort(positions);
				for (int i = 0; i < Math.min(positions.length, MaxPointsRuta); i++) {
					GPSPos pos = positions[i];
					MarkView mark = new MarkView(wotsdis, pos);
					mark.setImage(map.waypointImage);
					marksRuta.add(mark);
					addView(mark);
				}
			}

			long idcurrent = wotsdis.currentIdwiki;

			// One extra slot when a current item exists (id 0 means none). E.g. 30 near items plus
			// a current id give 21 slots; with 5 near items that include the current one, 6 slots
			// are made and the last stays NullItemId.
			int numCallouts = Math.min(nearItems.getCount(), MaxCalloutItems) + ((idcurrent != 0) ? 1 : 0);

			long[] ids = new long[numCallouts];
			Arrays.fill(ids, NullItemId);

			int n = 0;

			if (idcurrent != 0)
				ids[n++] = idcurrent;

			// Skips the current id so it is not listed twice, and stops once every slot is filled.
			for (int i = 0; (n < numCallouts) && (i < nearItems.getCount()); i++) {
				long id = nearItems.get(i).id;
				if (idcurrent != id)
					ids[n++] = id;
			}

			ArrayList<CalloutView> nuevos = new ArrayList<CalloutView>();

			// Keeps existing callouts whose id is still wanted and consumes those ids, so they are
			// not created again below.
			for (CalloutView view : callouts) {
				if (findAndRemove(ids, view.idwiki))
					nuevos.add(view);
			}

			CalloutView center = null;

			for (long id : ids)
				if (id != NullItemId) {
					CalloutView callout = new CalloutView(wotsdis);
					callout.setIdWiki(id);
					nuevos.add(callout);
					addView(callout);
					// center is set only when the current item's callout is created in this pass.
					if (id == idcurrent)
						center = callout;
				}

			if (center != null)
				bringChildToFront(center);

			// Detaches the callouts dropped from the new list; kept views only move between lists.
			for (CalloutView callout : callouts)
				if (!findCallout(nuevos, callout))
					removeView(callout);

			Collections.sort(nuevos, new Comparator<CalloutView>() {
				@Override
				public int compare(CalloutView lhs, CalloutView rhs) {
					return lhs.item.compareTo(rhs.item);
				}
			});

			callouts = nuevos;

			// Walks from last to first so index 0 is brought to front last and draws on top.
			for (int i = callouts.size() - 1; i >= 0; i--) {
				CalloutView callout = nuevos.get(i);
				callout.collapsed = (i >= NumeroNoColapsadas);
				bringChildToFront(callout);
			}

			requestLayout();
			bringToFront();
		}
	}

	/**
	 * Linear zoom scale: a depth of MinDist maps to MinZoom and a depth of MaxDist to MaxZoom.
	 */
	private final float MinZoom = 0.65f;
	private final float MaxZoom = 1.35f;
	private final float MinDist = 600.0f;
	private final float MaxDist = 10.0f;

	/**
	 * Reused buffers: turn returns retorno itself, so each call overwrites the previous result.
	 */
	private float[] retorno = new float[3];
	private float[] res = new float[3];
	private float[] point = new float[3];

	/**
	 * Rotates p by matrix, picks and signs two components as screen axes according to degrees, and
	 * divides them by the depth component (a perspective projection); element 2 of the result
	 * keeps the depth.
	 */
	private float[] turn(float[] p, float[] matrix) {

		point[0] = p[0];
		point[1] = p[1];
		point[2] = p[2];

		computeDegrees();

		PointTools.matrixMul(res, matrix, point);

		int ix = 1;
		int iy = 0;
		int iz = 2;

		float six = 1.0f;
		float siy = 1.0f;

		// Default (degrees 0, landscape) takes x from res[1] and y from res[0]. Case 90 gives x =
		// -res[0], y = res[1]; case 180 negates both default axes; case 270 gives x = res[0], y =
		// -res[1].
		switch (degrees) {
		case 90:
			ix = 0;
			iy = 1;
			six = -1.0f;
			break;

		case 180:
			six = -1.0f;
			siy = -1.0f;
			break;

		case 270:
			ix = 0;
			iy = 1;
			siy = -1.0f;
			break;

		}

		retorno[0] = six * res[Math.abs(ix)] / res[iz];
		retorno[1] = siy * res[Math.abs(iy)] / res[iz];
		retorno[2] = res[iz];

		return retorno;
	}

	public void layoutARView(View view, float[] point, float[] matrix, int centro_x, int centro_y) {
		// Uses the view's current size, which is 0 by 0 for a view not yet laid out.
		layoutARView(view, point, matrix, centro_x, centro_y, view.getWidth(), view.getHeight());
	}

	public void layoutARView(View view, float[] point, float[] matrix, int centro_x, int centro_y, int width, int height) {

		float[] proyectados = turn(point, matrix);

		float factor;
		// Scales projected units to pixels, e.g. in a 1000 px wide group a projected x of 0.1
		// lands 120 px right of center.
		final float factorProyeccion = getWidth() * 1.2f;

		// Only points with negative depth are shown; any other point is hidden and keeps its last
		// bounds.
		if (proyectados[2] < 0.0f) {
			// zoom grows as the point gets closer, clamped to [MinZoom, MaxZoom]
			factor = (-proyectados[2] - MinDist) / (MaxDist - MinDist);
			factor = Math.min(Math.max(MinZoom + factor * (MaxZoom - MinZoom), MinZoom), MaxZoom);

			int x, y;

			// The size scales by the same zoom before centering; the int times float assignment
			// truncates.
			width *= factor;
			height *= factor;

			if (view instanceof ARView) {
				ARView arview = (ARView) view;
				if (arview != null)
					arview.setZoom(factor, width, height);
			}

			x = centro_x + (int) (factorProyeccion * proyectados[0]);
			y = centro_y + (int) (factorProyeccion * proyectados[1]);
			view.layout(x - width / 2, y - height / 2, x + width / 2, y + height / 2);

			view.setVisibility(View.VISIBLE);
		} else
			view.setVisibility(View.INVISIBLE);
	}

	private final int SizeBug = 70;

	private final int AnchoMark = 170;
	private final int AltoMark = 70;

	/**
	 * Syncs marks with the map's mark waypoints by name. It first adds a MarkView for each
	 * waypoint that no mark matches, then removes marks that no waypoint matches, so waypoints
	 * sharing a name get one mark.
	 */
	private void checkMarks() {

		GPXFile mapmarcas = wotsdis.map().marks;
		MarkView mark;

		boolean found;

		for (int i = 0; i < mapmarcas.wpts.size(); i++) {
			found = false;
			GPSPos mapmark = mapmarcas.getWpt(i);

			for (int j = 0; j < marks.size(); j++) {
				mark = marks.get(j);
				if (mark.name().equals(mapmark.name)) {
					found = true;
				}
			}
			if (!found) {
				mark = new MarkView(wotsdis, mapmark);
				marks.add(mark);
				addView(mark);
			}
		}

		for (int i = 0; i < marks.size(); i++) {
			found = false;
			mark = marks.get(i);

			for (int j = 0; j < mapmarcas.wpts.size(); j++) {
				GPSPos mapmark = mapmarcas.getWpt(j);
				if ((mapmark != null) && (mapmark.name != null))
					if (mark.name().equals(mapmark.name)) {
						found = true;
					}
			}

			if (!found) {
				removeView(mark);
				marks.remove(i);
				// Steps back so the element shifted into slot i is not skipped.
				i--;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		NativeMapView map;

		float[] matrix = new float[9];
		PointTools.computeRotationMatrix(matrix);

		float[] north = new float[3];
		north[0] = 0.0f;
		north[1] = 0.0f;
		north[2] = -1.0f;

		// The heading comes from orienting the (0, 0, -1) vector and is shown in degrees through
		// angleRad.
		float[] angles = PointTools.orientation(north, matrix);

		map = WotsDisTabActivity.singleton.map();

		String str;

		if (wotsdis.location == null)
			str = String.format(wotsdis.getString(R.string.heading), angleRad(angles[0]));
		else
			str = String.format(wotsdis.getString(R.string.heading_full), angleRad(angles[0]),
					WikiItem.latToString(wotsdis.location.getLatitude()), WikiItem.lonToString(wotsdis.location.getLongitude()),
					wotsdis.altitudeStr(wotsdis.location.getAltitude()));

		// Marks are synced before they are laid out below; this may add or remove children during
		// layout.
		checkMarks();

		// The text color shows compass accuracy: red when unreliable, green when high, blue
		// otherwise.
		switch (WotsDisTabActivity.singleton.northAccuracy) {
		case SensorManager.SENSOR_STATUS_UNRELIABLE:
			heading.setTextColor(Color.RED);
			break;

		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			heading.setTextColor(Color.GREEN);
			break;

		default:
			heading.setTextColor(Color.BLUE);
			break;
		}

		heading.setText(str);

		bringToFront();

		heading.layout(l + 10, t + 10, r - 20, t + 60);

		Location loc = WotsDisTabActivity.singleton.location;

		// Without a location only the heading is laid out; the other children keep their last
		// positions.
		if (loc != null) {
			int[] res;

			int[] gps = map.latlon2geo(loc.getLatitude(), loc.getLongitude());

			float[] point = new float[3];

			int centro_x = (l + r) / 2;
			int centro_y = (b + t) / 2;

			for (CalloutView callout : callouts) {
				res = map.latlon2geo(callout.item.lat, callout.item.lon);
				// Offsets in latlon2geo units relative to the user; one point buffer is refilled
				// for each child.
				point[0] = res[0] - gps[0];
				point[1] = res[1] - gps[1];
				point[2] = (callout.collapsed) ? 0.0f : AlturaEntidad;

				layoutARView(callout, point, matrix, centro_x, centro_y, (int) (callout.ancho() * wotsdis.density), (int) (callout.alto() * wotsdis.density));

			}

			MarkView mark;

			for (int i = 0; i < marks.size(); i++) {
				mark = marks.get(i);
				res = map.latlon2geo(mark.lat(), mark.lon());
				point[0] = res[0] - gps[0];
				point[1] = res[1] - gps[1];
				point[2] = 0;

				layoutARView(mark, point, matrix, centro_x, centro_y, (int) (AnchoMark * wotsdis.density), (int) (AltoMark * wotsdis.density));

			}

			for (int i = 0; i < marksRuta.size(); i++) {
				mark = marksRuta.get(i);
				res = map.latlon2geo(mark.lat(), mark.lon());
				point[0] = res[0] - gps[0];
				point[1] = res[1] - gps[1];
				point[2] = 0;

				layoutARView(mark, point, matrix, centro_x, centro_y, (int) (AnchoMark * wotsdis.density), (int) (AltoMark * wotsdis.density));
			}

			if (wotsdis.bug != null) {

				res = map.latlon2geo(wotsdis.bug.lat, wotsdis.bug.lon);

				point[0] = res[0] - gps[0];
				point[1] = res[1] - gps[1];
				point[2] = 0.0f;

				layoutARView(bugView, point, matrix, centro_x, centro_y, (int) (SizeBug * wotsdis.density), (int) (SizeBug * wotsdis.density));

				// Raised after layout so the bug draws above callouts and marks.
				bringChildToFront(bugView);
			}

			for (int i = 0; i < labels.size(); i++) {
				ARLabel label = labels.get(i);

				// Compass labels use their fixed direction vectors instead of map offsets.
				point[0] = label.point[0];
				point[1] = label.point[1];
				point[2] = label.point[2];

				// Label box of 50 by 20 dp, where 20 is SizeBugMark halved.
				layoutARView(label, point, matrix, centro_x, centro_y, (int) (50.0f * wotsdis.density), (int) (SizeBugMark * 0.5f * wotsdis.density));

			}

		}
	}

}
