/*
 * Four movement states with no behaviour: undefined, stopped, walking and driving.
 */
package net.velnerel.wotsdis;

enum MovingMode {
    ModeUndefined,
    ModeStopped,
    ModeWalking,
    ModeDriving;
}
