/*
 * LinearLayout that fills its whole area with a dark resource colour and then paints a thin strip
 * down the left edge. The strip takes the colour from the layout's android:background attribute
 * and is as wide as the frags_hl_line dimension.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;

public class ContextPanelLayout extends LinearLayout {
    public final float lineWidth;
    public final int backgroundColor;
    public final int darkColor;
    public final Paint paint = new Paint();

    public ContextPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw, and without this call neither fill would be painted.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background});
        // When no background colour is set this gives 0, which is fully transparent, so the strip
        // is then invisible.
        backgroundColor = a.getColor(0, 0);
        a.recycle();
        lineWidth = getResources().getDimension(R.dimen.frags_hl_line);
        darkColor = getResources().getColor(R.color.dark_grey);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // drawColor covers the background that was already drawn, so the strip has to be painted
        // after it.
        canvas.drawColor(darkColor);
        paint.setColor(backgroundColor);
        canvas.drawRect(.0f, .0f, lineWidth, getHeight(), paint);
    }
}
