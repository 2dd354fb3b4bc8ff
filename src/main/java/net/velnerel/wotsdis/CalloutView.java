package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Esta clase pinta un rectángulo con el
 * detalle de un ítem. Se usa para mostrar los detalles de un artículo/evento.
 */
class CalloutView extends View implements ARView {
	public static final int AltoTexto = 120;
	public static final int AltoTextoCollapsed = 26;
	public static final int AnchoTexto = 150;
	public static final int AnchoTextoCollapsed = 150;
	public static final int AnchoTextoPhoto = 220;
	public final int AltoTitle = 10;
	public final int MaxLengthText = 1024; // número máximo de caracteres de
	// texto a mostrar en el recuadro.
	private Paint p = new Paint();
	private Rect client = new Rect(); // rect del CalloutView.
	private Rect source = new Rect();
	private Rect dest = new Rect();
	private Rect rect = new Rect();

	private final int Margin = 5; // pixels de margen.

	public float zoom = 1; // zoom actual.
	public long idwiki; // id del wiki que tiene adentro.
	public ItemWiki item;

	private TextRect textRect;

	private WotsDisTabActivity wotsdis = null;

	/** Indica si sólo se dibujan el título y la distancia, o también la imagen y el texto */
	public boolean collapsed;
	/** Indica si el texto fue preparado */
	public boolean bPrepared;

	public CalloutView(Context context) {
		super(context);

		wotsdis = (WotsDisTabActivity) context;
		textRect = new TextRect(p);
		collapsed = false;
	}

	/** Devuelve el alto actual del callout, sin aplicar density */
	public int alto() {
		// This is scaled by zoom but not by density. For example, zoom 0.5 gives 60 expanded or 13
		// collapsed.
		return (int) (zoom * (collapsed ? AltoTextoCollapsed : AltoTexto));
	}

	/** Devuelve el ancho actual del callout, sin aplicar density */
	public int ancho() {
		// item must be set. The wider size is used only when a photo exists, and also when
		// collapsed.
		return (int) (zoom * (collapsed || item.photo() == null ? AnchoTexto
				: AnchoTextoPhoto));
	}

	/**
	 * Esta función es para setear el id del item que va a mostrarse.
	 * 
	 * @param id
	 *            id del ItemWiki que va a mostrarse.
	 */
	public void setIdWiki(long id) {
		idwiki = id;
		// This must be called before the first draw, because onDraw and ancho() dereference item.
		item = ItemWiki.get(idwiki);
	}

	@Override
	public void onDraw(Canvas c) {
		// Reset so the text starts at the left margin when no photo is drawn in this pass.
		dest.right = 0;

		client.top = client.left = 0;
		client.right = (int) (ancho() * wotsdis.density);
		client.bottom = (int) (alto() * wotsdis.density);

		p.setAlpha(64);
		c.clipRect(client);
		p.setColor(0xff444444);
		c.drawRect(client, p); // pinta el rectángulo gris.

		p.setAlpha(128);
		float altoLinea = AltoTitle * wotsdis.density;
		p.setTextSize(altoLinea);

		// muestra el título
		if (item.title() != null) {
			p.setColor(0xffffffff);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			c.drawText(item.title(), 0, Margin + altoLinea, p);
		}

		// muestra la distancia
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		double olat = wotsdis.getSearchCenterLatitude();
		double olon = wotsdis.getSearchCenterLongitude();
		String text = wotsdis.distStr(WikiItem.latlonDistance(olat, olon,
				item.lat, item.lon));
		p.setColor(0xffffff00);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(altoLinea);
		float ancho = p.measureText(text);
		// The distance is right-aligned on the title line.
		c.drawText(text, client.right - ancho, Margin + altoLinea, p);

		// muestra el texto y la foto.
		if (!collapsed) {
			Bitmap bmp = item.photo();

			// dibuja la foto (eventualmente)
			if (bmp != null) {
				Rect source = this.source;
				source.top = 0;
				source.left = 0;
				source.right = bmp.getWidth();
				source.bottom = bmp.getHeight();

				// The starting factor fits the photo height into the area below the title.
				float factor = client.bottom - altoLinea;
				factor /= bmp.getHeight();

				dest.left = 0;
				dest.top = (int) altoLinea + 2 * Margin;
				
				// achica la foto mientras su ancho escalado sea mayor a 1.5 veces de lo que se podría mostrar. Hasta 10 iteraciones.
				int dog=0;
				// Halves the factor at most 10 times. For example, a factor of 1 with a view width
				// of 300 and client.bottom of 100 stops at 0.5, since 150 is not greater than 150.
				while (getWidth()*factor>client.bottom*1.5) {
					if (dog++>=10)
						break;
					factor/=2;
				}
				dest.right = dest.left+(int)(bmp.getWidth()*factor);
				dest.bottom = dest.top+(int)(bmp.getHeight()*factor);

				c.drawBitmap(bmp, source, dest, p);
			}
			//muestra el texto
			if (!empty(item.text())) {
				p.setTypeface(Typeface.DEFAULT);
				p.setColor(0xffcccccc);
				p.setTextSize(altoLinea);
				rect.left=(int)(dest.right+Margin*wotsdis.density);
				rect.top=(int)altoLinea+2*Margin;
				rect.right=client.right;
				rect.bottom=client.bottom;
				// Wrapping is computed once and cached. setZoom clears bPrepared because the
				// available area changes with zoom.
				if (!bPrepared) {
					String str=item.text();
					str=str.substring(0, Math.min(str.length(), MaxLengthText));
					textRect.prepare(str, rect.right-rect.left, rect.bottom-rect.top);
					bPrepared=true;
				}
				textRect.draw(c, rect.left, rect.top);
			}
		}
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

				// Only wiki items open their detail on release.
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

	private boolean empty(String str) {
		return ((str==null) || (str.length()==0));
	}

	@Override
	public void setZoom(float zoom, int w, int h) {
		// Only an actual change of zoom forces the text to be wrapped again, so redraws at the
		// same zoom reuse the prepared text.
		if (this.zoom!=zoom) {
			this.zoom=zoom;
			bPrepared=false;
		}
	}
}
