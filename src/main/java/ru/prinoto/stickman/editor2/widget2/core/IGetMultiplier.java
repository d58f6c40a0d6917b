/*
 * Declares a single method that returns a float multiplier.
 */
package ru.prinoto.stickman.editor2.widget2.core;

public interface IGetMultiplier {
    float multiplier();
}
