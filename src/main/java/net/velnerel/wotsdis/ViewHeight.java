/*
 * Draws a small bracket-shaped label: text at the top, a line under it out to the right edge, and
 * a vertical line down the left side ending in a dot. Drawing is skipped while the map is getting
 * its cache or when no text is set. createAnimation attaches a fade-out that waits 4 seconds,
 * fades over 2 seconds, then hides the view through onAnimationEnd.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class ViewHeight extends View implements Animation.AnimationListener 
{
   public static final int altura = 40;    ///< Height of the scale
   /**
    * Width and text height scale from altura using integer arithmetic: 40*70/40 = 70 and 40*16/40
    * = 16.
    */
   public static final int anchura = altura * 70 / 40;    ///< Wide
   public static final int altoTexto = altura * 16 / 40;    ///< Height text
  
  private String texto;              // Texto de la escala
  private Paint p = new Paint();           // Lapiz para dibujar
  private WotsDisTabActivity wotsdis;
  private Animation fadeOut;
  
  ViewHeight(Context context) 
  {
    super(context);
    p.setTextSize(altoTexto);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    p.setStyle(Paint.Style.FILL_AND_STROKE);
    // The context must be the WotsDisTabActivity, because onDraw asks it for the map.
    wotsdis = (WotsDisTabActivity) context;
  }
    
  public void setText(String t)
  {
    texto=t;
  }
  
  public String getText()
  {
    return texto;
  }

  
  public void onDraw(Canvas c)
  {
    if (!wotsdis.map().gettingCache && getText()!=null)
    {
       c.drawText(getText(), 2, altoTexto, p);
       c.drawLine( 2, getHeight(), 2, altoTexto, p);
       c.drawLine(2, altoTexto, getWidth(), altoTexto, p);
       c.drawCircle(2,getHeight()-2,2,p);
    }
 }

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(View.INVISIBLE);
	}
	
	public void createAnimation()
	{
		fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setInterpolator(new AccelerateInterpolator()); 
		fadeOut.setStartOffset(4000);
		fadeOut.setDuration(2000);
		fadeOut.setAnimationListener(this);
		setAnimation(fadeOut);
	}
}
