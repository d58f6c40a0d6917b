/*
 * Single-method interface whose implementations supply a float through get().
 */
package ru.prinoto.stickman.features.editor.widgets;

public interface IGetScale {
    float get();
}
