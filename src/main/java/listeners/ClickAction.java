package listeners;

import android.view.View;

import ru.prinoto.stickman.widgets.EffectPaletteView;

/**
 * Click handler of the effect palette's buttons; the action number tells which button it is.
 * Action 9, the add button, asks the palette's listener for a custom colour.
 */
public class ClickAction implements View.OnClickListener {

    private final EffectPaletteView mView;
    private final int mAction;

    public ClickAction(EffectPaletteView view, int action) {
        mView = view;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 9 && mView.callback != null && !mView.disabled) {
            mView.callback.onAddColor();
        }
    }
}
