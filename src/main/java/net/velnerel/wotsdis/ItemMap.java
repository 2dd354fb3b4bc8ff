/*
 * List entry for a map search result, projecting the result's map x, y to latitude and longitude
 * on creation. For roads its text is the nearest city name looked up in the map database.
 */
package net.velnerel.wotsdis;

import android.graphics.Bitmap;

class ItemMap extends Item
{
    public static final int RangeCity = 2000;
    
    public String category;
    public int x, y;
    public int[] ids;
    
    public String title(){ return name; }

    public String text(){
        if(category == null){
            return "";
        }else
        if(category.equals("highway"))
            return nearestCity();
        else
            return category;
    }

    @Override
    public Bitmap photo(){ return null; }

    public boolean isMap(){ return true; }

    public String nearestCity()
    {
        WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
        
        // The upper 32 bits of id select the database, and the lower 32 bits of the city id select
        // its entity.
        final int iddb = (int)(id >> 32);
        int rango = RangeCity;
        // Up to five square searches around the point with half-widths 2000, 4000, 8000, 16000 and
        // 32000; the first city with a name wins, otherwise the category is returned.
        for(int attempt=0; attempt<5; attempt++){
            long idcity = wotsdis.map().getNearestCity(iddb, x-rango, y-rango, x+rango, y+rango);
        
            if(idcity != 0){
                // Valida si hay una ciudad cercana
                String sql = String.format("select n.name from data d inner join names n on d.nameid = n.id where d.entid = %d and d.cat = 0 limit 1", (int)(0xFFFFFFFFL & idcity));
                String[][] cities = wotsdis.map().query(sql, iddb);
                if(cities.length > 0)
                    return cities[0][0];
            }
            rango *= 2;
        }
        
        return category;
    }

    public ItemMap(WotsDisTabActivity act, FindItem item)
    {
        category = item.category;
        name = item.name;
        id = item.entid;
        x = item.x;
        y = item.y;
        ids = item.ids;
        
        double coords[] = act.map().geo2latlon(item.x, item.y);
        lat = coords[0];
        lon = coords[1];
    }

}
