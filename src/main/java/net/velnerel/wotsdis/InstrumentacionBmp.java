/*
 * View that draws bmp stretched over its whole area with alpha from 0 to 255, so 128 is about half
 * transparent; nothing is drawn while bmp is null.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class InstrumentacionBmp extends Instrumentacion
{
    public int alpha = 128;
    private Paint p = new Paint();

    public Bitmap bmp = null;
    
    InstrumentacionBmp(Context context){ super(context); }

    @Override
    public void onDraw(Canvas c)
    {
        if(bmp != null){
            p.setAlpha(alpha);
            Rect source = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            Rect dest = new Rect(0, 0, getWidth(), getHeight());
            c.drawBitmap(bmp, source, dest, p);
        }
    }
}
