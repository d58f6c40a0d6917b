/*
 * Screen measurements: display density and screen size as an int array.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

public interface IScreenProps {
    float getDensity();

    int[] screenSize();
}
