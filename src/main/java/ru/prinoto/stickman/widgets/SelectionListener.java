package ru.prinoto.stickman.widgets;

/**
 * Choices made on an EffectPaletteView.
 */
public interface SelectionListener {

    void onEffectSelected(int fxType);

    /**
     * A palette swatch was tapped; color is its 24-bit RGB.
     */
    void onColorSelected(int color);

    /**
     * The add button was tapped: the user wants a custom colour.
     */
    void onAddColor();
}
