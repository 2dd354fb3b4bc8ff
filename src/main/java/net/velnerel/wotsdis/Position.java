/*
 * Latitude and longitude pair, both set by the constructor and readable within the package.
 */
package net.velnerel.wotsdis;

class Position {
    double lat, lon;

    public Position (double _lat, double _lon) {
        lat = _lat;
        lon = _lon;
    }
}
