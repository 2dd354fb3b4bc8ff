/*
 * Draws a title bar: a stretched background, a centered logo scaled to the bar height, optional
 * right and left button bitmaps, and, when bShowGPSIndicator is set, a location provider label
 * with a signal-bar icon. Sizes given in dp become pixels through the singleton activity's
 * density. On ACTION_DOWN inside a button area, it calls the method registered by name through
 * reflection, if any, and then reports the side to the activity's navigatorClick. init reads
 * WotsDisTabActivity.singleton, so the activity must exist before the view is built.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.velnerel.wotsdis.florida_en.R;

public class WotsDisNavigator extends View {

	/**
	 * Reused by onDraw for every bitmap, so drawing allocates no rects.
	 */
	private final Rect source = new Rect();
	private final Rect dest = new Rect();
	private final Paint paint = new Paint();
	WotsDisTabActivity wotsdis;
	Bitmap logo;
	Bitmap background;
	Bitmap buttonRight;
	Bitmap buttonLeft;
	public boolean bShowGPSIndicator = false;
	private final int MarginRight = 8; // dp
	private final int MarginTop = 8;   // dp
	private final int MaxBarritasGPS = 5;
	private final int PosXGPSIndicator = -70; // dp
	private final int PosYGPSIndicator = 5; //dp
	private final int AnchoGPSIndicator = 20; //dp
	/**
	 * One bitmap per signal level, index 0 to 4, loaded from the assets senal0.png to senal4.png.
	 */
	private Bitmap senalBitmap[] = new Bitmap[MaxBarritasGPS];
    private Rect sourceIndicator = new Rect();
    private Rect destIndicator = new Rect();

	/**
	 * Targets of the tap actions; a null receptor means a tap only reaches navigatorClick.
	 */
	Object receptorRight, receptorLeft;
	Method methodRight, methodLeft;
	
	public WotsDisNavigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WotsDisNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WotsDisNavigator(Context context) {
		super(context);
		init(context);
	}
	
	public void setButtonRight(Bitmap bmp){
		buttonRight = bmp;
		invalidate();
	}
	
	/**
	 * Resolves a public method with no parameters by name on the receptor's class; if the lookup
	 * throws, the error is printed and methodRight keeps its previous value.
	 */
	public void setRightAction(Object receptor, String method){
		receptorRight = receptor;
		
		try {
			methodRight = receptor.getClass().getMethod(method);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setButtonLeft(Bitmap bmp){
		buttonLeft = bmp;
		invalidate();
	}
	
	public void showMute(boolean isMute){
		setButtonLeft(wotsdis.getBitmap(isMute?R.drawable.muted:R.drawable.mute));
	}
	
	public int marginTop(){
		// Converts dp to pixels, e.g. 8 dp at density 1.5 gives 12 px; the cast truncates.
		return (int)(MarginTop*wotsdis.density);
	}

	public int marginRight(){
		return (int)(MarginRight*wotsdis.density);
	}
	
	/**
	 * Fits the bitmap to the bar height less both top margins, keeps its aspect ratio, and aligns
	 * it to the right margin. With width 480, height 60, margins 12 and a 100x50 bitmap (factor
	 * 2): left = 480 - 36*2 - 12 = 396, right = 468, top = 12, bottom = 48.
	 */
	public void computeButtonRight(Rect r, Bitmap bmp) {
		int w = getWidth();
		int h = getHeight();
		
		float factor = bmp.getWidth();
		factor /= bmp.getHeight();
		
		r.left = (int)(w - (h-marginTop()*2)*factor - marginRight());
		r.right = w - marginRight();
		r.top = marginTop();
		r.bottom = h - marginTop();
	}
	
	/**
	 * The touch area ignores the bitmap and spans from 20% of the width to the right edge, much
	 * wider than the drawn button, so imprecise taps still hit.
	 */
	public void computeTouchButtonRight(Rect r, Bitmap bmp) {
		r.left = (int)(0.2f*getWidth());
		r.right = getWidth();
		r.top = marginTop();
		r.bottom = getHeight()-marginTop();
	}
	
	/**
	 * Mirrors computeButtonRight from the left margin; this drawn rect is also the left touch
	 * area.
	 */
	public void computeButtonLeft(Rect r, Bitmap bmp){
		int h = getHeight();
		
		float factor = bmp.getWidth();
		factor /= bmp.getHeight();
		
		r.left = marginRight();
		r.right = (int)(r.left + (h-marginTop()*2)*factor);
		r.top = marginTop();
		r.bottom = h - marginTop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Only ACTION_DOWN is handled and returns true; every other action returns false.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if(buttonRight!=null){
				Rect r = new Rect();
				computeTouchButtonRight(r, buttonRight); // queremos un buen area de touch
				if(r.contains((int)x, (int)y)){
					if(receptorRight!=null){
						try {
							// Reflection failures are printed and swallowed, so navigatorClick
							// still runs.
							methodRight.invoke(receptorRight);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					wotsdis.navigatorClick(true, this, x, y);
				}
			}
			if(buttonLeft!=null){
				Rect r = new Rect();
				computeButtonLeft(r, buttonLeft);
				if(r.contains((int)x, (int)y)){
					if(receptorLeft!=null){
						try {
							methodLeft.invoke(receptorLeft);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					wotsdis.navigatorClick(false, this, x, y);
				}
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		// Left and top are set to 0 here and not changed again in this method, so later draws only
		// update right and bottom.
		source.left = 0;
		source.top = 0;
		source.right = background.getWidth();
		source.bottom = background.getHeight();
		
		dest.left = 0;
		dest.top = 0;
		dest.right = getWidth();
		dest.bottom = getHeight();
		
		canvas.drawBitmap(background, source, dest, paint);
		
		// Scales the logo to fill the height minus both margins: height 60, margin 12 and a logo
		// 18 px high give factor 2, so a logo 100 px wide is drawn 200 px wide, centered
		// horizontally.
		float factor = (float)(((float)getHeight() - 2.0*marginTop()) / logo.getHeight());
		float w = (logo.getWidth() * factor);
		
		source.right = logo.getWidth();
		source.bottom = logo.getHeight();
		
		dest.left = (int)((getWidth() - w) / 2.0f);
		dest.right = (int)(dest.left + w);
		dest.top = marginTop();
		dest.bottom = getHeight() - marginTop();
		
		canvas.drawBitmap(logo, source, dest, paint);

		if(buttonRight!=null){
			computeButtonRight(dest, buttonRight);
			source.right = buttonRight.getWidth();
			source.bottom = buttonRight.getHeight();
			canvas.drawBitmap(buttonRight, source, dest, paint);
		}
		
		if(buttonLeft!=null){
			computeButtonLeft(dest, buttonLeft);
			source.right = buttonLeft.getWidth();
			source.bottom = buttonLeft.getHeight();
			// LightingColorFilter multiplies RGB by the first color and adds the second. A zero
			// multiplier plus 0xaaaaaa turns every pixel that gray, while alpha keeps the shape.
			// The filter is cleared right after so later draws are unaffected.
			paint.setColorFilter(new LightingColorFilter(0xff000000,0xffaaaaaa));
			canvas.drawBitmap(buttonLeft, source, dest, paint);
			paint.setColorFilter(null);
		}
		
		if(bShowGPSIndicator){
			drawLocationHealth(canvas);
		}
	}
 
	/**
	 * Loads an asset by path and returns null when it can't be opened.
	 */
	public Bitmap getBitmap(String res){
		Bitmap bmp = null;
		try {
			// get input stream
			InputStream ims = wotsdis.getAssets().open(res);
			// load image as Bitmap
			bmp = BitmapFactory.decodeStream(ims);
			ims.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	private void drawLocationHealth(Canvas canvas){
		// With no location yet, nothing is drawn.
		if(wotsdis.location==null) return;
		
		paint.setTypeface(Typeface.SANS_SERIF);
		float altoTexto = 10*wotsdis.density;
		paint.setTextSize(altoTexto);
			
		paint.setColor(getResources().getColor(R.color.black));
		paint.setStyle(Paint.Style.FILL);
		
		String proveedor = "PAS";
		int barritas=0;
		
		if(wotsdis.location.getProvider().equals("gps")){
			proveedor = "GPS";
			// Bars = satellites minus 3, clamped to 0..4: 6 satellites give 3, 9 give 4, 2 give 0.
			barritas = Math.max( Math.min(wotsdis.numberOfSatellites - 3, 4), 0);
		} else if(wotsdis.locationProvider.equals("network")){
			proveedor = "NET";
			float accuracy = wotsdis.location.getAccuracy();
			// A smaller accuracy radius means more bars: 30 m falls between 20 and 40 and gives 2
			// bars; 0 or less, or over 1200, stays at 0.
			if (accuracy> 1200){
				barritas = 0;
			} else if (accuracy> 40){
				barritas= 1;
			} else if (accuracy> 20){
				barritas= 2;
			} else if (accuracy> 10){
				barritas= 3;
			} else if (accuracy> 0){
				barritas= 4;
			}
		}
		// A negative offset is measured from the right edge: -70 dp at density 1.5 is -105, so on
		// a 480 px view the text starts at x = 375.
		int px = (int) (PosXGPSIndicator*wotsdis.density	);
		if (px < 0) px += getWidth();
		canvas.drawText(proveedor, px, PosYGPSIndicator*wotsdis.density + altoTexto, paint);

		// The bars icon sits 20 dp right of the text start, is 20 dp wide, and is as tall as the
		// text.
		destIndicator.left   = (int)(px + AnchoGPSIndicator * wotsdis.density);
        destIndicator.right  = (int)(destIndicator.left + AnchoGPSIndicator * wotsdis.density);
        destIndicator.top    = (int)(PosYGPSIndicator * wotsdis.density);
        destIndicator.bottom = (int)(destIndicator.top + altoTexto);
        
        // sourceIndicator covers the whole of senal0, so all five icons are drawn with that size
        // as their source.
        canvas.drawBitmap(senalBitmap[barritas], sourceIndicator, destIndicator, paint);
	}
	
	public void setRightLogo(){
		
		buttonRight = wotsdis.getBitmap(R.drawable.logo);
	}

	private void init(Context context) {
		wotsdis = WotsDisTabActivity.singleton;
		background = wotsdis.getBitmap(R.drawable.fondo_gris);
		logo = wotsdis.getBitmap(R.drawable.wotsdis_text);
		
		setRightLogo();
		showMute(wotsdis.muted);
		
		for(int x=0; x<MaxBarritasGPS; x++){
            senalBitmap[x] = getBitmap(String.format("senal%d.png", x));
    	}
        
		sourceIndicator.top = 0;
        sourceIndicator.left = 0;
        // Sized once, from the first icon only.
        sourceIndicator.right = senalBitmap[0].getWidth();
        sourceIndicator.bottom = senalBitmap[0].getHeight();
	}
}
