/*
 * Draws a position's mark bitmap in the view height left after a title strip, centred and with its
 * aspect kept. The place name goes along the bottom, and the distance from the search centre goes
 * across the middle. As an ARView it reports the GPSPos name and coordinates and stores a zoom
 * factor.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

class MarkView extends View implements ARView {
	private Bitmap image;
	private Rect rect,source;
	private Paint p;
	private final int AltoTitulo = 15;
    public float zoom;
	private WotsDisTabActivity wotsdis;
	private GPSPos pos; 

	MarkView(Context context, GPSPos _pos) {
        super(context);
        rect = new Rect();
		source = new Rect();
		p = new Paint();
		zoom=1;

        // The context must be a WotsDisTabActivity, or this cast throws.
        wotsdis = (WotsDisTabActivity) context;
        pos = _pos;

        p.setTextSize(12 * wotsdis.density); // escalado con la densidad de pantalla
        p.setColor(Color.WHITE);
        p.setTypeface(Typeface.DEFAULT_BOLD);

        // onDraw reads the bitmap's size, so an image must be set before the first draw.
        if (wotsdis.map() != null) {
        	setImage(wotsdis.map().getBitmapMark(_pos));
        }

	}
	
	public void setImage(Bitmap newIma){
		image = newIma;
		source.top=0;
		source.left=0;
		source.right=image.getWidth();
		source.bottom=image.getHeight();
	}
	
	@Override
	public void onDraw(Canvas c) {    		             

		rect.top = 0;
		// The title strip is 15 dp: at density 2 in a 200 px view, the image gets rows 0 to 170.
		rect.bottom = (int) (getHeight() - AltoTitulo * wotsdis.density);
		
		//Relacion de aspecto
		float factor = image.getWidth();
		factor /= image.getHeight();
		
		// Width follows the bitmap's aspect. A 100 by 50 image gives a factor of 2, so a 170 px
		// tall area is 340 px wide.
		int w = (int) ((rect.bottom - rect.top)*factor);
		
		rect.left = (getWidth() - w) / 2;
		rect.right = rect.left + w;
		
		c.drawBitmap(image, source, rect, p);

		float ancho = p.measureText(pos.name);
		rect.bottom = getHeight();
		c.drawText(pos.name, (rect.right + rect.left - ancho) / 2,  rect.bottom, p);
		
		//Distancia
		WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
		double olat = wotsdis.getSearchCenterLatitude();
		double olon = wotsdis.getSearchCenterLongitude();
		String text = wotsdis.distStr(WikiItem.latlonDistance(olat, olon, lat(), lon()));
		float altoText = 12 * wotsdis.density;
		p.setTextSize(altoText);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.WHITE);
		 
		ancho = p.measureText(text);
		// Placing the baseline half the text height below the middle roughly centres the text
		// vertically, since rect now spans the full height.
		c.drawText(text, (rect.right + rect.left - ancho) / 2,  (rect.top + rect.bottom + altoText) / 2, p);
		  
	}

	public String name() {
		return pos.name;
    }
	
	public double lat() {
		return pos.latitude;
    }
	
	public double lon() {
		return pos.longitude;
    }

	public void setZoom(float zoom, int w, int h) {
		this.zoom=zoom;
	}
}
