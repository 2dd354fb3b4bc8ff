/*
 * View that draws texto on one line, sized from the view height, aligned left or centred.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

class InstrumentacionLabel extends Instrumentacion
{
    public static final int DefaultColorLabel = 0x80808080;
    public static final int AlignLeft         = 0;
    public static final int AlignCenter       = 1;
 
    public int alpha = 64;
    public int color = DefaultColorLabel;
    public int align = AlignLeft;
    
    private Paint p = new Paint();

    public String texto;

    InstrumentacionLabel(Context context){ super(context); }

    @Override
    public void onDraw(Canvas c)
    {
        if(texto != null){
            p.setColor(color);
            // Set after the color, this alpha replaces the color's own alpha byte.
            p.setAlpha(alpha);
            
            // Text size and baseline are both 60% of the height, so a 50-pixel view gets size 30
            // with the baseline at y 30. Align values other than the two constants draw nothing.
            int h = (int) (0.6f * getHeight());
            p.setTextSize(h);
            int ancho = (int)p.measureText(texto);
            switch(align){
            case AlignLeft:
                c.drawText(texto, 0, h, p);
                break;
            case AlignCenter:
                c.drawText(texto, (getWidth() - ancho)/2, h, p);
                break;
            }
        }
    }
}
