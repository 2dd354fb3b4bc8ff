/*
 * Base for list entries with a name and position. distanceStr and compareTo measure from the
 * activity's current search center, read through the static singleton, so sorting puts the nearest
 * items first.
 */
package net.velnerel.wotsdis;

import android.graphics.Bitmap;

abstract class Item implements Comparable<Item>
{
    public String name;
    public double lat, lon;
    public long id;
    
    public String title(){ return name; }
    
    public abstract String text();
    public String distanceStr()
    {
        WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
        double olat = wotsdis.getSearchCenterLatitude();
        double olon = wotsdis.getSearchCenterLongitude();
        
        return wotsdis.distStr(WikiItem.latlonDistance(olat, olon, lat, lon));
    }
    
    /**
     * The spoken form is the name alone when text is null, otherwise "name, text".
     */
    public String textSpeech(){ return text() == null ? name : name + ", " + text(); }
    
    public abstract Bitmap photo();
    
    public boolean isWiki(){ return false; }
    public boolean isMap(){ return false; }
    public boolean isRoute(){ return false; }
    
    public void click(WotsDisTabActivity act)
    {
        act.setDetailItem(this);
    }
    
    @Override
    public int compareTo(Item otro)
    {
        WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
        double olat = wotsdis.getSearchCenterLatitude();
        double olon = wotsdis.getSearchCenterLongitude();
        double d1 = WikiItem.latlonDistance(olat, olon, lat, lon);
        double d2 = WikiItem.latlonDistance(olat, olon, otro.lat, otro.lon);
        // Distances are recomputed on every comparison, so the order depends on the search center
        // at sort time.
        return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
    }

}
