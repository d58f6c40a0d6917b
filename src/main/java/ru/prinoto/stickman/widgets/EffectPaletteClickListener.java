package ru.prinoto.stickman.widgets;

import android.view.View;

import ru.prinoto.stickman.units.FxType;

/**
 * Click on an EffectPaletteView item. Tag 0: a mode label, value is its fx type. Tag 1: a swatch,
 * value is its slot in the palette of the current effect.
 */
public class EffectPaletteClickListener implements View.OnClickListener {

    private final EffectPaletteView mView;
    private final int mValue;
    private final int mTag;

    public EffectPaletteClickListener(EffectPaletteView view, int value, int tag) {
        mView = view;
        mValue = value;
        mTag = tag;
    }

    @Override
    public void onClick(View v) {
        SelectionListener callback = mView.callback;
        if (callback == null || mView.disabled) {
            return;
        }
        if (mTag == 0) {
            callback.onEffectSelected(mValue);
        } else {
            int[] palette = FxType.getPalette(mView.effect.type);
            callback.onColorSelected(mValue < palette.length ? palette[mValue] & 0xFFFFFF : 0);
        }
    }
}
