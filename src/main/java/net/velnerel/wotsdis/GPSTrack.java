/*
 * Holds one GPX track with a name, comment, description and a list of segments, built from SAX
 * events that GPXFile routes to it and written back as a trk element. A trkseg start creates a
 * segment and pushes it on the parser stack, so events inside the segment reach it until its
 * closing tag. Name, cmt and desc text is collected in texto, which each child start resets.
 */
package net.velnerel.wotsdis;

import java.io.PrintStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

class GPSTrack implements XmlObject
{
    public String name;
    public String comentario;
    public String descripcion;

    private String texto;
    
    public ArrayList<GPSArray> segmentos = new ArrayList<GPSArray>();
    
    @Override
    public void start(GPXFile ruta, String uri, String localname, String qname, Attributes attributes)
    {
        texto = "";
        if(localname.equals("trkseg")){
            GPSArray sequence = new GPSArray();
            segmentos.add(sequence);
            ruta.push(localname, sequence);
        }
    }
    
    /**
     * Creates an empty first segment on demand; add, size and get all work on this first segment
     * only, so points in later segments are not reached through them.
     */
    public GPSArray segment(){
        if(segmentos.size() == 0)
            segmentos.add(new GPSArray());
        return segmentos.get(0);
    }
    
    public void add(GPSPos pos){
        segment().add(pos);
    }
    
    public int size(){ return segment().size(); }
    
    public GPSPos get(int i){ return segment().get(i); }

    @Override
    public void end(GPXFile ruta, String uri, String localname, String qname)
    {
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

    public void print(PrintStream ps) {
        ps.print("<trk>\n");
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
        for(int i=0; i<segmentos.size(); i++)
            segmentos.get(i).print(ps);
        
        ps.print("</trk>\n");
    }
}
