/*
 * Reads a GPX file into waypoints, routes and tracks, writes them back, and answers queries such
 * as track distance, elevation range and named or commented points. load runs a SAX parse with
 * this object as handler. startElement, endElement and characters each pass the event to the
 * object on top of stack, and objects push themselves with their tag when their element opens, so
 * an element's children reach the object that owns them. A matching end tag pops both stack and
 * tags. After parsing, load caches the named points in nombradas.
 */
package net.velnerel.wotsdis;

import android.annotation.SuppressLint;
import android.text.format.Time;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressLint("DefaultLocale")
public class GPXFile extends DefaultHandler implements XmlObject
{
    public String filename;
    public ArrayList<GPSPos> wpts = new ArrayList<GPSPos>();
    public ArrayList<GPSRoute> routes = new ArrayList<GPSRoute>();
    public ArrayList<GPSTrack> tracks = new ArrayList<GPSTrack>();
    
    /**
     * Parse stack of objects that receive events; load puts this GPXFile at the bottom.
     */
    private ArrayList<XmlObject> stack = new ArrayList<XmlObject>();
    /**
     * For each object added by push, the tag that opened it; the bottom entry added by load has no
     * tag here.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    
    /**
     * Points that have a name, cached by load from wpts, routes and tracks in that order; null
     * until a load finds the file.
     */
    public GPSPos[] nombradas = null;
    
    GPXFile() {}
    
    GPXFile(String filename)
    {
        load(filename);
    }

    public boolean load(String _filename)
    {
        // Stays false when the file does not exist or parsing throws.
        boolean ok = false;
        filename = _filename;

        File file = new File(filename);
        // A file that does not exist returns false without parsing and leaves nombradas as it was.
        if (file.exists())
        {
            try
            {
                // With this object at the bottom, top-level elements such as wpt, rte and trk
                // reach start below.
                stack.add(this);

                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser supply localname, which start and end
                // compare against.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                // No se resuelven entidades externas
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xmlreader.setContentHandler(this);
                // The parser opens the file itself from a file URI built from the path.
                InputSource is = new InputSource("file://" + filename);
                xmlreader.parse(is);
                ok = true;
            }
            catch (Exception e)
            {
                // Errors are only printed; points read before the failure stay in the lists.
                e.printStackTrace();
            }
            
            // Obtenemos items con nombre
            ArrayList<GPSPos> conNombre = posicionesConNombre();
            nombradas = new GPSPos[conNombre.size()];
            for(int i=0; i<nombradas.length; i++){
                nombradas[i] = conNombre.get(i);
            }
        }
        
        return ok;
    }
    
    /**
     * The ampersand is replaced first so the entities added later are not escaped again; for
     * example "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String escape(String str){
        return str.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    public void write(String filename)
    {
        try
        {
            // Failure to open the path is caught and printed, and nothing is written.
            PrintStream ps = new PrintStream(filename);
            ps.print("<?xml version='1.0'?>\n");
            ps.print("<gpx version='1.1' creator='WotsDis'>\n");
            
            // Maneja puntos
            int i;
            // Waypoints, then routes, then tracks: the element order GPX 1.1 requires.
            for(i = 0; i < wpts.size(); i++)
                wpts.get(i).print(ps, "wpt");
 
            // Maneja rutas
            for(i=0; i<routes.size(); i++)
                routes.get(i).print(ps);
            
            // Maneja caminos o tracks
            for(i=0; i<tracks.size(); i++)
                tracks.get(i).print(ps);
            
            ps.print("</gpx>\n");
            ps.flush();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes to the path last passed to load.
     */
    public void write(){ write(filename); }

    /**
     * Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
     * second 17-18, as UTC. Anything after them, such as a zone suffix, is ignored. A shorter
     * string throws. Returns null for null input.
     */
    public static Time parseTime(String str){
        Time hora = null;
        if(str != null){
            int anyo = Integer.parseInt(str.substring(0, 4));
            int mes = Integer.parseInt(str.substring(5, 7));
            int dia = Integer.parseInt(str.substring(8, 10));
            int horas = Integer.parseInt(str.substring(11, 13));
            int minutos = Integer.parseInt(str.substring(14, 16));
            int segundos = Integer.parseInt(str.substring(17, 19));
            hora = new Time(Time.TIMEZONE_UTC);
            hora.set(segundos, minutos, horas, dia, mes-1, anyo);
        }
        return hora;
    }
    
    /**
     * Total track distance, the first entry of info.
     */
    public double abs(){ return info()[0]; }
    
    /**
     * Calcula la distancia recorrida, altura minima y altura máxima de los tracks
     */
    public double[] info()
    {
        // The starting extremes act as sentinels: with no track points the result is {0, 100000,
        // -1000}.
        double distancia = 0, lat2 = 0, lon2 = 0;
        double altMin = 100000, altMax = -1000;
        boolean primero = true;
        
        // Walks the points of all segments of all tracks as one chain, so the gap from one
        // segment's last point to the next segment's first point is added to the distance too.
        for(int j=0; j<tracks.size(); j++){
            GPSTrack track = tracks.get(j);
            for(int k = 0; k<track.segmentos.size(); k++){
                GPSArray array = track.segmentos.get(k);
                for(int i=0; i<array.size(); i++){
                    GPSPos pos = array.get(i);
                    
                    double lat1 = lat2; 
                    double lon1 = lon2; 
                    lat2 = pos.latitude;
                    lon2 = pos.longitude;
                    
                    altMin = Math.min(altMin, pos.elevacion);
                    altMax = Math.max(altMax, pos.elevacion);

                    // The first point adds nothing because its predecessor is the zero
                    // placeholder; for points A, B, C the sum is d(A,B) + d(B,C).
                    if(!primero)
                        distancia += WikiItem.latlonDistance(lat1, lon1, lat2, lon2);
                    primero = false;
                }
            }
        }
        
        return new double[]{distancia, altMin, altMax};
    }
    
    /**
     * Null and the empty string both count as empty; a string of spaces does not.
     */
    public static boolean empty(String str){
        return (str == null) || (str.equals(""));
    }
    
    @SuppressLint("DefaultLocale")
    public static String timeToString(Time time){
        // Written in UTC, as the Z says. Locale.US keeps the digits ASCII. The month is raised by
        // one because Time months start at 0.
        time = new Time(time);
        time.switchTimezone(Time.TIMEZONE_UTC);
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02dZ", time.year, time.month+1, time.monthDay, time.hour, time.minute, time.second);
    }
    
    /**
     * Obtiene la lista de puntos que contienen comentarios debajo
     */
    public ArrayList<GPSPos> posicionesComentadas()
    {
        ArrayList<GPSPos> puntos = new ArrayList<GPSPos>();
        int j, i;
        
        // Maneja puntos
        for(i = 0; i < wpts.size(); i++){
            if(wpts.get(i).isCommented())
                puntos.add(wpts.get(i));
        }
 
        // Maneja rutas
        for(i=0; i<routes.size(); i++){
            GPSRoute ruta = routes.get(i);
            for(j=0; j<ruta.size(); j++){
                if(ruta.get(j).isCommented())
                    puntos.add(ruta.get(j));
            }
        }
        
        // Maneja caminos o tracks
        for(i=0; i<tracks.size(); i++){
            GPSTrack track = tracks.get(i);
            for(j = 0; j<track.segmentos.size(); j++){
                GPSArray array = track.segmentos.get(j);
                for(int k=0; k<array.size(); k++){
                    if(array.get(k).isCommented())
                        puntos.add(array.get(k));
                }
            }
        }
        
        return puntos;
    }
    
    /**
     * Obtiene la lista de puntos que tienen nombre
     */
    public ArrayList<GPSPos> posicionesConNombre()
    {
        ArrayList<GPSPos> puntos = new ArrayList<GPSPos>();
        int j, i;
        
        // Maneja puntos
        for(i = 0; i < wpts.size(); i++){
            if(wpts.get(i).isNamed())
                puntos.add(wpts.get(i));
        }
 
        // Maneja rutas
        for(i=0; i<routes.size(); i++){
            GPSRoute ruta = routes.get(i);
            for(j=0; j<ruta.size(); j++){
                if(ruta.get(j).isNamed())
                    puntos.add(ruta.get(j));
            }
        }
        
        // Maneja caminos o tracks
        for(i=0; i<tracks.size(); i++){
            GPSTrack track = tracks.get(i);
            for(j = 0; j<track.segmentos.size(); j++){
                GPSArray array = track.segmentos.get(j);
                for(int k=0; k<array.size(); k++){
                    if(array.get(k).isNamed())
                        puntos.add(array.get(k));
                }
            }
        }
        
        return puntos;
    }
    
    
    public int sizeWpts(){ return wpts.size(); }
    
    public GPSPos getWpt(int i){ return wpts.get(i); }
    
    public void addWpt(GPSPos pos){
        wpts.add(pos);
    }
    
    /**
     * Removes by index and shifts later waypoints down; nombradas is not rebuilt here.
     */
    public void removeWpt(int i){
        wpts.remove(i);
    }

    /**
     * Top of the parse stack; each SAX event is forwarded to it.
     */
    public XmlObject last(){ return stack.get(stack.size()-1); }
    
    public String lastTag(){
        // Null when only the bottom GPXFile is on the stack, so no end tag matches and the event
        // goes to this object's end.
        return (tags.size() > 0) ? tags.get(tags.size()-1) : null;
    }
    
    /**
     * Removes the top object and its tag together, keeping both lists aligned.
     */
    public void pop(){
        stack.remove(stack.size()-1);
        tags.remove(tags.size()-1);
    }
    
    public void push(String tag, XmlObject obj){
        tags.add(tag);
        stack.add(obj);
    }
    
    /**
     * Creates an empty first route on demand and returns the first route.
     */
    public GPSRoute route(){
        if(routes.size() == 0)
            routes.add(new GPSRoute());
        return routes.get(0);
    }
    
    /**
     * Creates an empty first track on demand; add, size and get below all go through it and so
     * through its first segment.
     */
    public GPSTrack track(){
        if(tracks.size() == 0)
            tracks.add(new GPSTrack());
        return tracks.get(0);
    }
    
    /**
     * Picks a start point: the first point of the first track's first segment, else of the first
     * route, else the first waypoint, else null; later tracks and routes are not searched.
     */
    public GPSPos first(){
        // Buscamos en tracks
        if(tracks.size() > 0){
            GPSTrack t = tracks.get(0);
            if(t.size() > 0)
                return t.get(0);
        }
            
        if(routes.size() > 0){
            GPSRoute r = routes.get(0);
            if(r.size() > 0)
                return r.get(0);
        }
            
        if(wpts.size() > 0)
            return wpts.get(0);
            
        return null;
    }
    
    // Añade a la ruta el punto indicado
    public void add(double lat, double lon) {
        track().add(new GPSPos(lat,lon));
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attributes)
    {
        // The top object may push a new object for this element.
        last().start(this, uri, localname, qname, attributes);
    }
    
    public int size(){ return track().size(); }
    
    public GPSPos get(int i){ return track().get(i); }

    @Override
    public void endElement(String uri, String localname, String qname)
    {
        // An end tag equal to the tag that pushed the top object closes that object; any other
        // end, such as name inside a route, is a field of the top object.
        if(localname.equals(lastTag()))
            pop();
        else
            last().end(this, uri, localname, qname);
    }

    @Override
    public void characters(char[] chars, int start, int len)
    {
        // SAX may split one text run over several calls, so receivers append each piece.
        StringBuilder str = new StringBuilder();
        for(int i=start; i<start+len; i++)
            str.append(chars[i]);
        last().chars(this, str.toString());
    }

    @Override
    public void start(GPXFile ruta, String uri, String localname, String qname, Attributes attributes)
    {
        // Only wpt, rte and trk are handled at the top level; other elements and their children
        // reach this method and end, where they are ignored.
        if(localname.equals("wpt")){
            // Obtenemos la latitud y longitud
            String strlat = attributes.getValue("lat");
            String strlon = attributes.getValue("lon");
            
            // Creamos un punto y lo agregamos a esta ruta
            GPSPos pos = new GPSPos(Double.parseDouble(strlat), Double.parseDouble(strlon));
            wpts.add(pos);
            // The waypoint is pushed so that its children go to it until its closing tag.
            push(localname, pos);
        }else
        if(localname.equals("rte")){
            GPSRoute route = new GPSRoute();
            routes.add(route);
            push(localname, route);
        }else
        if(localname.equals("trk")){
            GPSTrack track = new GPSTrack();
            tracks.add(track);
            push(localname, track);
        }
    }

    @Override
    public void end(GPXFile ruta, String uri, String localname, String qname){}

    @Override
    public void chars(GPXFile ruta, String str){}
}
