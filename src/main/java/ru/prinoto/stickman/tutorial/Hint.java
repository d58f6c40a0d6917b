/*
 * Base for tutorial hints that show a short text in a popup next to an anchor view. Subclasses
 * implement the setup overloads, which must fill the anchor, text resource, width, gravity and
 * offsets, because both show methods read those fields as they are. show(Context) places the popup
 * as a drop-down below the anchor. The other show overload places it at a given spot in the
 * anchor's window.
 */
package ru.prinoto.stickman.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lansatro.animation2.R;

public abstract class Hint {

    protected View mAnchor;
    /**
     * Not read by either show method here.
     */
    protected int mImgRes;
    protected int mGravity;
    protected int mWidth;
    protected int mStringRes;
    /**
     * Offsets used only by show(Context); the other show takes its own position.
     */
    protected int x,y;

    /**
     * Each overload returns a Hint so that setup can be chained straight into show.
     */
    public abstract Hint setup(View anchor);

    public abstract Hint setup(View anchor, int gravity);

    public abstract Hint setup(View anchor, int x, int y, int gravity);

    public void show(Context context) {

        PopupWindow popup = new PopupWindow(context);

        View model = LayoutInflater.from(context).inflate(R.layout.hint_popup, null, false);
        TextView tv = (TextView) model.findViewById(R.id.hint_text);
        tv.setText(mStringRes);
        popup.setWidth(mWidth);

        // Without a background drawable, outside touches may not dismiss a PopupWindow on older
        // platform versions; a transparent one keeps the inflated layout's own look.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        popup.setContentView(model);

        // Positions the popup under the anchor, shifted by x and y and aligned by mGravity.
        popup.showAsDropDown(mAnchor, x, y, mGravity);
    }

    public void show(Context context, int gravity, int x, int y) {

        PopupWindow popup = new PopupWindow(context);

        View model = LayoutInflater.from(context).inflate(R.layout.hint_popup, null, false);
        TextView tv = (TextView) model.findViewById(R.id.hint_text);
        tv.setText(mStringRes);
        popup.setWidth(mWidth);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setContentView(model);

        // Here the anchor only supplies the window, and x and y are measured within it from the
        // given gravity; the stored offsets and mGravity are ignored.
        popup.showAtLocation(mAnchor, gravity, x, y);
    }

}
