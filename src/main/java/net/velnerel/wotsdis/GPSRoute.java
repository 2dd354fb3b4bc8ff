/*
 * Holds one GPX route with its name, comment, description and ordered points. Parsing fills it and
 * print writes it back as an rte element. GPXFile creates it when an rte element opens and pushes
 * it on its handler stack, after which start, chars and end receive the nested SAX events. An
 * rtept start creates a point and pushes it, so that point's own children go to the point until
 * its closing tag pops it.
 */
package net.velnerel.wotsdis;

import java.io.PrintStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

class GPSRoute implements XmlObject
{
    public String name;
    public String comentario;
    public String descripcion;
    public int[] coords;

    private String texto;
            
    public ArrayList<GPSPos> sequence = new ArrayList<GPSPos>();
    
    @Override
    public void start(GPXFile ruta, String uri, String localname, String qname, Attributes attributes)
    {
        // Each child start clears the buffer, so end sees only the text read since the latest
        // start tag, such as the content of a name element.
        texto = "";
        if(localname.equals("rtept")){
            // Obtenemos la latitud y longitud
            String strlat = attributes.getValue("lat");
            String strlon = attributes.getValue("lon");
            
            // Creamos un punto y lo agregamos a esta ruta
            GPSPos pos = new GPSPos(Double.parseDouble(strlat), Double.parseDouble(strlon));
            sequence.add(pos);
            ruta.push("rtept", pos);
        }
    }
    
    public int size(){ return sequence.size(); }
    
    public GPSPos get(int i){ return sequence.get(i); }
    
    public void add(GPSPos p){
        sequence.add(p);
    }

    /**
     * Null or empty fields are left out, and the order name, cmt, desc, points is the order GPX
     * gives route children.
     */
    public void print(PrintStream ps) {
        ps.print("<rte>\n");
        //Nombre
        if(!GPXFile.empty(name))
            ps.format("<name>%s</name>\n", GPXFile.escape(name));
        
        // Comentario
        if(!GPXFile.empty(comentario))
            ps.format("<cmt>%s</cmt>\n", GPXFile.escape(comentario));
        
        //Descripcion
        if(!GPXFile.empty(descripcion))
            ps.format("<desc>%s</desc>\n", GPXFile.escape(descripcion));
        
        // Puntos
        for(int i=0; i<sequence.size(); i++)
            sequence.get(i).print(ps, "rtept");
        ps.print("</rte>\n");
    }

    @Override
    public void end(GPXFile ruta, String uri, String localname, String qname)
    {
        // Capturando datos de la ruta
        if(localname.equals("name")){
            name = texto;
        }else
        if(localname.equals("cmt")){
            comentario = texto;
        }else
        if(localname.equals("desc")){
            descripcion = texto;
        }
    }

    @Override
    public void chars(GPXFile ruta, String str)
    {
        texto += str;
    }
}
