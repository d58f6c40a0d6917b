/*
 * Fills the whole view with a dark solid colour on every draw, then paints a regular grid of
 * small, faint dots over it. The dots use a paint that is shared through Brushes.
 */
package ru.prinoto.stickman.features.landing.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import paints.Brushes;

public final class BoardingChromeBackgroundView extends View {
    public static final int backgroundColor = Color.parseColor("#222222");

    public BoardingChromeBackgroundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(backgroundColor);
        Paint paint = Brushes.dotPaint;
        // An alpha of 56 out of 255 keeps the dots faint. It is set on the shared Brushes.dotPaint
        // object itself, so other code drawing with that paint gets this alpha as well.
        paint.setAlpha(56);
        // The dots are 32 px apart, starting at 0, and the <= bounds include the far edges, so a
        // 64 px width gives dots at x = 0, 32 and 64.
        for (float y = 0.0f; y <= height; y += 32.0f) {
            for (float x = 0.0f; x <= width; x += 32.0f) {
                canvas.drawCircle(x, y, 2.0f, paint);
            }
        }
    }
}
