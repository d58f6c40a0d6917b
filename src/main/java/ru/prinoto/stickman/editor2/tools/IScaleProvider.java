package ru.prinoto.stickman.editor2.tools;

/**
 * Current screen-to-model scale, used to keep handles and hit areas the same size on screen.
 */
public interface IScaleProvider {
    float getScale();
}
