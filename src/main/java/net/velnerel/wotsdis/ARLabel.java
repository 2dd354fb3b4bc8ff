package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

/**
 * Esta clase pinta un texto en el mapa, en una latitud, longitud y altura.
 */
class ARLabel extends TextView implements ARView {
    String text;
    WotsDisTabActivity wotsdis; // puntero al Activity, por conveniencia.
    public int color;           // color con el que va a dibujarse el texto.
    float[] point=new float[3]; // latitud, longitud, altura al que estará el texto.
    private final int SizeText=12; // tamaño de la fuente del texto.
    final Paint p=new Paint();
    private final Rect client; // rectángulo en el que va a pintarse el texto.

    public ARLabel(Context context) {
        super(context);
        client=new Rect();
        // The context must be a WotsDisTabActivity, because it is cast directly and its density
        // scales the text.
        wotsdis = (WotsDisTabActivity) context;
        // The font size is given in dp, so at density 1.5 the 12 becomes 18 px.
        p.setTextSize(SizeText*wotsdis.density);
    }

    /**
     * Define el color con el que se pintará este texto.
     * @param _color el color como un valor numérico. Ejemplos: -1 es blanco, -256 es amarillo, -16777216 es negro.
     */
    public void setColor(int _color) {
        color=_color;
    }

    /**
     * Configura las propiedades de este ARLabel
     * @param _text el texto a mostrar.
     * @param lat latitud en la que se desea mostrar el texto.
     * @param lon longitud en la que se desea mostrar el texto.
     * @param height altitud a la que se desea mostrar el texto.
     */
    public void set(String _text, float lat, float lon, float height) {
        text=_text;
        // set() always resets the color to white, so setColor has to be called after set to have
        // any effect.
        color=-1; // setea el color blanco por defecto.
        point[0]=lat;
        point[1]=lon;
        point[2]=height;
    }

    @Override
    public void onDraw(Canvas c) {
        client.top=client.left=0;
        client.right=getWidth();
        client.bottom=getHeight();

        float width=p.measureText(text);

        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // Centers the text horizontally. For example, a 200 px view with 80 px of text gives x =
        // 60.
        int x=(getWidth()-(int)width)/2;
        // The baseline is placed at (view height + scaled font size) / 2, so the text is centred
        // vertically. For example, a height of 100 at density 1 gives 56.
        c.drawText(text, x, (getHeight()+SizeText*wotsdis.density)/2, p);
    }

    @Override
    public void setZoom(float zoom, int w, int h) {
    }
}
