package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Esta clase pinta un rectángulo con el
 * detalle de un ítem. Se usa para mostrar los detalles de un
 * artículo/evento/etc, cuando el usuario hace click en un pin.
 */
class Callout extends ViewGroup {
	public Item item;
	private Rect bounds = new Rect(); // tamaño/posición del recuadro.
	// x,y locación de este callout. Pertenece al pixel donde se juntan el
	// rectángulo con el triangulito
	private int x, y, offsetx;
	// ancho del recuadro.
	private final int AnchoCallout = 270;
	// alto del recuadro si se muestra wiki.
	private final int AltoCalloutWiki = 120;
	// alto del recuadro sin mostrar wiki.
	private final int AltoCalloutMap = 50;
	private final int AltoCalloutPointer = 15;
	private final int AnchoCalloutPointer = 7;
	// número máximo de caracteres de texto a mostrar en el recuadro.
	public final int MaxLengthText = 250;

	private WotsDisTabActivity wotsdis = null;

	private final Path path = new Path();
	private final float Margin = 2;
	private final Rect source = new Rect(); // rect en la imagen a copiar (toda la imagen)
	private final Rect dest = new Rect(); // rect en la vista a pintar

	private final int AltoTitle = 14;
	private final int AltoText = 12;
	private final RectF rtmp = new RectF();
	private final int radio = 10; // radio de las esquinas redondeadas.

	private Paint p;

	public boolean topPointer; // indica de que lado dibujar el pointer
	// (top/bottom)

	private TextRect textRect;

	public Callout(Context context, NativeMapView map, Item _item) {
		super(context);

		wotsdis = (WotsDisTabActivity) context;

		item = _item;
		p = new Paint();

		topPointer = false;

		p.setTypeface(Typeface.SANS_SERIF);
		textRect = new TextRect(p);

		// ViewGroup skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
	}

	/**
	 * Fills bounds at the origin: 270 dp wide, and 50 dp tall, or 120 dp for wiki items and for
	 * routes with non-empty text. This is not View.measure(int, int).
	 */
	public void measure(Rect bounds) {
		// calcula el tamaño del callout según el tipo de ítem.
		bounds.top = 0;
		bounds.left = 0;
		bounds.right = (int) (AnchoCallout * wotsdis.density);
		bounds.bottom = (int) (AltoCalloutMap * wotsdis.density);
		if (item.isWiki() || (item.isRoute() && !empty(item.text()))) {
			bounds.bottom = (int) (AltoCalloutWiki * wotsdis.density);
		}
	}

	private boolean empty(String str) {
		return ((str == null) || (str.length() == 0));
	}

	/**
	 * Mueve el callout hacia una locación en la pantalla.
	 * 
	 * @param _x
	 *            la locación x (en pixels) a la que debe moverse el pin.
	 * @param _y
	 *            la locación y (en pixels) a la que debe moverse el pin. Un
	 *            valor de 0 está hasta arriba.
	 * @param w
	 *            el ancho del mapa, en pixels.
	 * @param h
	 *            el alto del mapa, en pixels.
	 */
	public void movePointer(int _x, int _y, int w, int h) {
		measure(bounds);
		x = _x;
		y = _y;
		// The pointer goes on top when the tip is in the upper 20% of the map. For example, with h
		// = 800 that means y < 160.
		topPointer = (y < h * 0.2f); // el "tope" es el 20% de la pantalla hacia
		// arriba.

		// ajusta offsetx
		float maxOffsetX = bounds.right * 0.9f;
		float minOffsetX = bounds.right * 0.1f;
		// Moves the tip from 10% to 90% of the box width as x goes from 0 to w, so the box slides
		// with the touch point. For example, a width of 270 with x = 240 and w = 480 gives 27 +
		// 108 = 135. w must not be 0.
		offsetx = (int) (x * (maxOffsetX - minOffsetX) / w + minOffsetX);

		// Lays the box out so that its tip lands exactly on (x, y): below y when the pointer is on
		// top, above y otherwise.
		if (topPointer)
			layout(x - offsetx, y, x - offsetx + bounds.right, y
					+ bounds.bottom);
		else
			layout(x - offsetx, y - bounds.bottom, x - offsetx + bounds.right,
					y);
	}

	/**
	 * Devuelve el alto en pixels del pico que apunta hacia abajo del
	 * rectángulo. Este valor tiene en cuenta wotsdis.density
	 */
	private float altoPointer() {
		// Exactly one of altoPointer() and topPointer() is nonzero at any time.
		return topPointer ? 0 : AltoCalloutPointer * wotsdis.density;
	}

	/**
	 * Devuelve el alto en pixels del pico que apunta hacia arriba del
	 * rectángulo. Este valor tiene en cuenta wotsdis.density
	 */
	private float topPointer() {
		return topPointer ? AltoCalloutPointer * wotsdis.density : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle = false;
		if (item != null) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				handle = true;
				break;

			case MotionEvent.ACTION_UP:
				// Only wiki items open their detail on release; other items just consume the
				// touch.
				if (item.isWiki()) {
					wotsdis.setDetailItem(item);
					wotsdis.map().hideCallout();
				}

				handle = true;
				break;
			}
		}

		return handle;
	}

	private void setrtmp(float l, float t, float r, float b) {
		rtmp.left = l;
		rtmp.top = t;
		rtmp.right = r;
		rtmp.bottom = b;
	}

	/**
	 * Empty because this group never lays out any children.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas c) {
		measure(bounds);

		// Bounds must be measured before clipping and building the path, because both depend on
		// the item type.
		c.clipRect(bounds);

		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

		// Activa el anti-aliasing y el dithering para pintar el path.
		p.setAntiAlias(true);
		p.setDither(true);
		p.setFilterBitmap(true);

		// Arma el contorno con los picos y las esquinas redondeadas.
		path.reset();
		// Both beaks are always traced. The inactive one has height 0, so it collapses onto the
		// straight edge.
		path.moveTo(radio, topPointer());

		path.lineTo(offsetx - AnchoCalloutPointer * wotsdis.density, topPointer());
		path.lineTo(offsetx, 0);
		path.lineTo(offsetx + AnchoCalloutPointer * wotsdis.density, topPointer());

		path.lineTo(bounds.right - radio, topPointer()); // esquina superior
		// derecha.
		// esquina superior derecha redondeada.
		setrtmp(bounds.right - 2 * radio, topPointer(), bounds.right,
				topPointer() + 2 * radio);
		// The corner radius is in raw pixels and is not multiplied by density, unlike the beaks.
		path.arcTo(rtmp, 270, 90);
		path.lineTo(bounds.right, bounds.bottom - altoPointer() - radio);
		// esquina inferior derecha redondeada.
		setrtmp(bounds.right - 2 * radio, bounds.bottom
				- altoPointer() - 2 * radio, bounds.right, bounds.bottom
				- altoPointer());
		path.arcTo(rtmp, 0, 90);

		path.lineTo(offsetx + AnchoCalloutPointer * wotsdis.density, bounds.bottom - altoPointer());
		path.lineTo(offsetx, bounds.bottom);
		path.lineTo(offsetx - AnchoCalloutPointer * wotsdis.density, bounds.bottom - altoPointer());

		path.lineTo(radio, bounds.bottom - altoPointer());
		// esquina inferior izquierda redondeada.
		setrtmp(0, bounds.bottom - altoPointer() - 2 * radio,
				2 * radio, bounds.bottom - altoPointer());
		path.arcTo(rtmp, 90, 90);
		path.lineTo(0, radio + topPointer());
		// esquina superior izquierda redondeada.
		setrtmp(0, topPointer(), 2 * radio, topPointer() + 2 * radio);
		path.arcTo(rtmp, 180, 90);
		path.close();
		path.setFillType(Path.FillType.WINDING);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);
		// The same path is drawn twice, first as a fill and then as a stroke.
		c.drawPath(path, p); // pinta el fondo blanco

		p.setStrokeWidth(1);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xff000000);
		c.drawPath(path, p); // pinta los bordes negros

		p.setStyle(Paint.Style.FILL);

		// pinta el título.
		float altoLinea = AltoTitle * wotsdis.density;
		p.setTextSize(altoLinea);

		if (item != null) {
			p.setColor(0xff000000);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			float y = Margin + altoLinea + topPointer();
			String title = item.title();
			if (title != null)
				c.drawText(title, Margin, y, p);

			// muestra el texto (eventualmente)
			String text = item.text() == null ? null : item.text().substring(0, Math.min(item.text().length(), MaxLengthText));

			Bitmap thumb = item.photo();
			if (text != null) {
				p.setTextSize(AltoText * wotsdis.density);
				p.setTypeface(Typeface.DEFAULT);
				p.setColor(0xffcccccc);

				if (!item.isMap()) {
					float imageWidth = 0;

					y += Margin;
					if (thumb != null) {
						imageWidth = 90 * wotsdis.density;

						Rect source = this.source;
						source.top = 0;
						source.left = 0;
						source.right = thumb.getWidth();
						source.bottom = thumb.getHeight();

						dest.left = (int) (5 * wotsdis.density);
						dest.right = dest.left + (int) imageWidth;
						dest.top = (int) y;
						double factor = thumb.getHeight();
						factor /= thumb.getWidth();
						// The thumbnail keeps its aspect ratio at a width of 90 dp. For example,
						// 180x120 at density 1 gives 60 px tall.
						dest.bottom = dest.top + (int) (imageWidth * factor);

						// si la imagen no entra, la achica manteniendo la proporción.
						if (dest.bottom > bounds.bottom - altoPointer()) {
							// Shrinks the width by the same ratio as the height. For example, with
							// top 20, bottom 150 and a limit of 100, the width becomes 90*80/130,
							// which is about 55.
							float lastbot = dest.bottom;
							dest.bottom = (int) (bounds.bottom - altoPointer());
							dest.right = dest.left
									+ (int) ((dest.bottom - dest.top) * imageWidth / (lastbot - dest.top));
						}

						c.drawBitmap(thumb, source, dest, p);
					}

					// The text gets the width left over after the image and both margins, and the
					// height from y down to the edge above the pointer.
					textRect.prepare(text, (int) (bounds.right - Margin * 2 - imageWidth),
							(int) (bounds.bottom - altoPointer() - y));

					textRect.draw(c, (int) (Margin + imageWidth + dest.left), (int) y);
				} else {
					// Map items show a single unwrapped line under the title.
					y += altoLinea;
					c.drawText(text, Margin, y, p);
				}
			}
		}
	}
}
