package net.velnerel.wotsdis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Esta clase pinta un óvalo rojo en el mapa, con un texto en el centro.
 * Se usa para mostrar la distancia a un bug.
 */
class BugView extends View implements ARView {
    private Paint p=new Paint();
    public float zoom=1;
    private RectF rect=new RectF();

    /**
     * Crea una nueva instancia de esta clase.
     * @param context puntero al WotsDisTabActivity.
     */
    public BugView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        RectF rect=this.rect;
        rect.top=rect.left=0; rect.right=getWidth(); rect.bottom=getHeight();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffff0000);
        c.drawOval(rect, p);

        WotsDisTabActivity wotsdis=WotsDisTabActivity.singleton;

        double olat=wotsdis.getSearchCenterLatitude();
        double olon=wotsdis.getSearchCenterLongitude();
        // The distance shown is from the search center to the activity's current bug, so the
        // singleton and its bug must exist whenever this view draws.
        String text=wotsdis.distStr(WikiItem.latlonDistance(olat, olon, wotsdis.bug.lat, wotsdis.bug.lon));
        float altoText=12*wotsdis.density;
        p.setTextSize(altoText);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(0xffffffff);
        float ancho=p.measureText(text);
        // The text is centered in the oval. The baseline goes half a text height below the middle:
        // a height of 40 with 12 px text gives y = 26.
        c.drawText(text, (rect.right+rect.left-ancho)/2, (rect.top+rect.bottom+altoText)/2, p);
    }

    @Override
    public void setZoom(float zoom, int w, int h) {
        // The zoom is only stored here; onDraw does not read it.
        this.zoom=zoom;
    }
}
