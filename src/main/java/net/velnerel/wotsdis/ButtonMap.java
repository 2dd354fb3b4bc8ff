package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Esta clase representa un botón a mostrar sobre el mapa hecho del NativeMapView.
 */
class ButtonMap extends View {
	ButtonMapDelegate delegate; // puntero al delegado al que hay que notificar cuando este botón es tocado.
	public String text=null; // texto a mostrar sobre en el botón.
	public WotsDisTabActivity wotsdis=null; // puntero a WotsDisTabActivity.
	int alpha=128; // valor de alpha para dibujar la imagen.
	Rect dest=new Rect(); // rect en el que va a colocarse la imagen.
	Paint p; // paint para dibujar el botón.
	
	/** Este bitmap se dibuja encima del botón si bAspa es true. */
	public static Bitmap aspa; 
	/** Este es el rect adecuado para dibujar el aspa. */
	public static Rect rectAspa;
    public Bitmap image; // imagen del botón (se fija en el constructor)
    public boolean bAspa=true; // indica si el botón debe mostrar el aspa o no.
    public boolean bLeft=false;
    public boolean bDisplay=true; // indica si el botón debe mostrarse o no.
	public int id; // id del botón, para identificarlo en el ButtonMapDelegate.
	Rect source; // rect de la imagen a dibujar (toda la imagen).
	
    /**
     * Crea una nueva instancia de esta clase.
     */ 
	public ButtonMap(ButtonMapDelegate _delegate, int _id, String _image, Context context) {
        super(context);

        // wotsdis must be assigned before any getBitmap call, because the assets are read through
        // it.
        wotsdis=(WotsDisTabActivity)context;

		delegate=_delegate;
        
		// The cross bitmap and its rect are static: they are loaded only by the first button built
		// and then shared by all of them. Its size is read right away, so the decode has to
		// succeed.
		if (aspa==null) {
        	aspa=getBitmap("aspa.png");

            rectAspa=new Rect(0, 0, aspa.getWidth(), aspa.getHeight());
        }
        image=getBitmap(_image);
        id=_id;
        
        p=new Paint();
        // The whole image is always the source, and it gets stretched into the view's bounds.
        source=new Rect(0, 0, image.getWidth(), image.getHeight()); // el recorte de la imagen va ser TODA la imagen.
	}
    
    /**
     * Devuelve un bitmap a partir del nombre de un archivo, que se obtiene de los assets.
     * @param name el nombre del archivo.
     * @return el bitmap correpondiente.
     */
    public Bitmap getBitmap(String name) {
    	// Returns null if the asset cannot be opened.
    	Bitmap bitmap;
        try {
        	InputStream is=wotsdis.getAssets().open(name);
        	bitmap=BitmapFactory.decodeStream(is);
        	is.close();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap=null;
		}
		return bitmap;
    }

    @Override
	public void onDraw(Canvas c) {
    	// Nothing is drawn while the map is filling its cache, or when bDisplay is false.
    	if (!wotsdis.map().gettingCache && bDisplay) {
			// The alpha is 128 at rest and 255 while pressed; onTouchEvent switches between the
			// two.
			p.setAlpha(alpha);
	    	dest.left=0; dest.right=getWidth();
	    	dest.top=0; dest.bottom=getHeight();
	    	c.drawBitmap(image, source, dest, p); // dibuja la imagen del botón.
	    	if (bAspa) // dibuja el aspa (si este botón la tiene)
	    		c.drawBitmap(aspa, rectAspa, dest, p);
	    	if (text!=null) {
	    		Rect bounds=new Rect();
	    		p.getTextBounds(text, 0, text.length(), bounds);
	    		// Centers the text using its measured bounds. A 100x60 view with 40x10 text gives
	    		// x = 30 and a baseline at y = 35.
	    		int y=(getHeight()+bounds.height())/2;
	    		int x=(getWidth()-bounds.width())/2;
	    		// setColor also sets the alpha to 0xff, so the text is always drawn opaque. The
	    		// next onDraw sets alpha again before drawing the image.
	    		p.setColor(0xffffffff);
	    		c.drawText(text, x, y, p);
	    	}
    	}
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle=false;
		// The mask removes the pointer-index bits, so multitouch down/up variants also match the
		// cases below.
		int action=event.getAction()&MotionEvent.ACTION_MASK;
		
        switch (action) {
		case MotionEvent.ACTION_DOWN:
			alpha=255;
			invalidate();
			// Returning true on DOWN is what makes the following UP reach this view.
			handle=true;
			break;
			
		case MotionEvent.ACTION_UP:
			alpha=128;
			invalidate();
			
			// The delegate is told on every UP this view receives.
			delegate.onClick(this);
			handle=true;
			break;

		case MotionEvent.ACTION_CANCEL:
			alpha=128;
			invalidate();
			break;
        }
     	
    	return handle;
	}
}
