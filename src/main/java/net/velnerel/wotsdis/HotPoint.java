/*
 * Describes a tappable spot at screen position x, y, linked to a map entity, a wiki entity, a GPX
 * point or a reflective callback. tapped runs the callback if one was found and then asks the map
 * to show a callout for this spot.
 */
package net.velnerel.wotsdis;

import java.lang.reflect.Method;

class HotPoint
{
    public int x, y;
    public int iddb, entid;
    public boolean wikiEntity;

    public GPXFile ruta;
    public GPSPos pos;
    
    public Method method;
    public Object receptor;
    public Object param;

    HotPoint(MapEntity e)
    {
        x = e.points[0];
        y = e.points[1];
        iddb = e.iddb;
        entid = e.entid;
        wikiEntity = false;
    }
    
    HotPoint(long id, int _x, int _y)
    {
        x = _x;
        y = _y;
        // The upper 32 bits of id carry iddb and the lower 32 bits entid; for example (3 << 32) |
        // 7 gives iddb 3 and entid 7.
        iddb = (int)(id >> 32);
        entid = (int)((0xFFFFFFFFL) & id);
        wikiEntity = true;
    }

    HotPoint(GPXFile _ruta, GPSPos _pos, int _x, int _y)
    {
        x = _x;
        y = _y;
        iddb = -1;
        entid = 0;
        wikiEntity = false;
        ruta = _ruta;
        pos = _pos;
    }
    
    HotPoint(Object _receptor, String _method, int _x, int _y, Object _par){
        x = _x;
        y = _y;
        param = _par;
        receptor = _receptor;
        try
        {
            // Looks up a public method taking (HotPoint, Object); if the lookup fails, method
            // stays null and a tap only shows the callout.
            method = receptor.getClass().getMethod(_method, HotPoint.class, Object.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void tapped(NativeMapView map, float x, float y)
    {
        if(method != null){
            try
            {
                method.invoke(receptor, this, param);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        map.showCallout(this);
    }

}
