/*
 * Tick callback for MainTimer, which passes back the object given at construction.
 */
package net.velnerel.wotsdis;

interface MainTimerListener {
	public void onTimerSignal(Object param);
}
