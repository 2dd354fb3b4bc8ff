/*
 * Two-valued tag with no behaviour, naming an item mode and a place mode.
 */
package net.velnerel.wotsdis;

enum ModeAdapter {
    ModeItem, 
    ModePlace;
}
