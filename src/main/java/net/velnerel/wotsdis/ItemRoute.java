/*
 * List entry for a GPX point, taking its name and position from the point and its text from the
 * point's comment or description.
 */
package net.velnerel.wotsdis;

import android.graphics.Bitmap;

class ItemRoute extends Item
{
    private final int MinSizeCommented = 200;

    GPSPos pos;

    ItemRoute(GPXFile _ruta, GPSPos _pos)
    {
        pos = _pos;
        name = _pos.name;
        lat = _pos.latitude;
        lon = _pos.longitude;
    }

    public String text(){
        // With both present the longer one wins, and on equal length the description; with
        // neither, null.
        return pos.comentario != null && pos.descripcion != null ?
            (pos.comentario.length() > pos.descripcion.length() ? pos.comentario : pos.descripcion)
            : pos.comentario != null ? pos.comentario
                                     : pos.descripcion != null ? pos.descripcion
                                                                  : null;
    }
    
    @Override
    public boolean isRoute(){ return true; }
    
    public boolean isCommented(){
        String str = text();
        // Commented means more than 200 characters of text.
        return (str != null && str.length() > MinSizeCommented);
    }

    @Override
    public Bitmap photo(){ return null; }
    
    public boolean isSpeakable(){ return true; }
}
