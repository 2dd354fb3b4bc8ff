package net.velnerel.wotsdis;

/**
 * Esta interfaz sirve para definir qué puede ser dibujado por el arview. Un ejemplo es CalloutView, que implementa esta interfaz.
 */
interface ARView {
    /**
     * Ajusta el zoom de la vista.
     * @param zoom el zoom actual.
     */
    void setZoom(float zoom, int w, int h);
}
