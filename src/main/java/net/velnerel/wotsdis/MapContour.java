package net.velnerel.wotsdis;

/**
 * One terrain line, as polyline points, and the height it marks.
 */
class MapContour {
	public int[] points;  /* Puntos de la linea de terreno (una especie de polyline) */
    public short  height;     /* Altura de la línea */
}
