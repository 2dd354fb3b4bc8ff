/*
 * Callbacks for one GPX element, fed SAX start, text and end events with the GPXFile being parsed.
 */
package net.velnerel.wotsdis;

import org.xml.sax.Attributes;

interface XmlObject {
	public abstract void start(GPXFile gpx, String uri, String localName, String qName, Attributes atts);
	public abstract void chars(GPXFile gpx, String ch);
	public abstract void end(GPXFile gpx, String uri, String localName, String qName);
}
