package ru.prinoto.stickman.tutorial;

import android.view.Gravity;
import android.view.View;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;

/**
 * Tells that a double tap on the frames bar selects a range of frames. The popup stands to the
 * left of the bar, a sixth of the screen down from its top.
 */
public class SeekBarHint extends Hint {

    @Override
    public Hint setup(View anchor) {
        int width = (int) anchor.getResources().getDimension(R.dimen.hint_width);
        return setup(anchor, -anchor.getLeft() - width, -anchor.getHeight() + ScrProps.screenHeight / 6, Gravity.LEFT);
    }

    @Override
    public Hint setup(View anchor, int gravity) {
        return setup(anchor, 0, 0, gravity);
    }

    @Override
    public Hint setup(View anchor, int x, int y, int gravity) {
        mAnchor = anchor;
        mStringRes = R.string.hint_seekbar_range;
        mWidth = (int) anchor.getResources().getDimension(R.dimen.hint_width);
        mGravity = gravity;
        this.x = x;
        this.y = y;
        return this;
    }
}
