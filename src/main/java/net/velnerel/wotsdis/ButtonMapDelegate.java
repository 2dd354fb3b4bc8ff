package net.velnerel.wotsdis;

/**
 * Esta interfaz debe ser implementada por todos los delegados de ButtonMap, para recibir notificaciones de cuando es presionado un ButtonMap.
 */
interface ButtonMapDelegate {
	/**
	 * Este método se llama cada vez que es presionado algún ButtonMap.
	 * 
	 * @param button el ButtonMap que se presionó.
	 */
	void onClick(ButtonMap button);
}
