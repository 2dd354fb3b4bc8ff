package net.velnerel.wotsdis;

import net.velnerel.wotsdis.florida_en.R;

/**
 * Esta clase contiene una posición que el usuario marcó en la app.
 */
class Bug extends Position {
    String name;

    /**
     * Crea una nueva instancia de un Bug, con las coordenadas y descripción, quizás ninguna.
     * @param n el texto identificatorio de este bug, o null.
     * @param _lat posición norte-sur del bug, en grados.
     * @param _lon posición este-oeste del bug, en grados.
     */
    public Bug(String n, double _lat, double _lon) {
        super(_lat, _lon);
        name = n;
    }

    /**
     * Este método devuelve una descripción de este bug. Esta descripción se calcula de la forma:
     * 1) Si ya tiene un nombre, devuelve ese.
     * 2) Si no, intenta describir la locación con el mapa, o con el nombre de la calle.
     * 3) En última instancia, arma una descripción usando las coordenadas geográficas.
     * @return la descripción adecuada.
     */
    public String getName() {
        WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
        // The description is worked out only once and then kept in name, so later calls never
        // query the map again.
        if (name == null) {
            name = wotsdis.map().describeLatLon(lat, lon);
            if (name == null)
                name = wotsdis.map().getroadname(lat, lon);
            if (name == null) {
                // This last fallback always gives a non-null text, so getName never returns null.
                name = String.format(wotsdis.getString(R.string.coordsDesc), WikiItem
                        .latToString(lat), WikiItem.lonToString(lon));
            }
        }
        return name;
    }
}
