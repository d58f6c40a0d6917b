package ru;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawing of a mode control and its palette: a rounded dark band, one box per mode 40dp apart,
 * icons tinted in place.
 */
public class ModeIconPainter {

    public static final int DEFAULT_COLOR = 0xffd9d9d9;
    public static final int BAND_COLOR = 0xf0383a4a;

    /**
     * The palette index under x, where icons are 36dp wide every 40dp from start; -1 off any icon.
     */
    public static int indexAt(int count, float x, float start, float scale) {
        if (x < start) return -1;
        float step = 40f * scale;
        int index = (int) ((x - start) / step);
        if (index >= count || x - start - index * step > 36f * scale) return -1;
        return index;
    }

    public static void drawBackground(Canvas canvas, Paint paint, RectF bounds, float start, float top,
                                      float width, float height, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BAND_COLOR);
        bounds.set(start, top, start + width, top + height);
        canvas.drawRoundRect(bounds, 8f * scale, 8f * scale, paint);
    }

    public static void drawModeBox(Canvas canvas, Paint paint, RectF bounds, float x, float y, float size,
                                   float scale, boolean selected, int color) {
        if (!selected) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        bounds.set(x, y, x + size, y + size);
        canvas.drawRoundRect(bounds, 6f * scale, 6f * scale, paint);
    }

    public static void drawIcon(Canvas canvas, Drawable icon, float x, float y, float size, float inset,
                                int color, int alpha) {
        if (icon == null) return;
        icon.setBounds(Math.round(x + inset), Math.round(y + inset),
                Math.round(x + size - inset), Math.round(y + size - inset));
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        icon.setAlpha(alpha);
        icon.draw(canvas);
    }

    /**
     * A small corner mark at the bottom right, telling that the control opens a palette.
     */
    public static void drawOutline(Canvas canvas, Paint paint, Path path, float size, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DEFAULT_COLOR);
        float mark = 6f * scale;
        float inset = 3f * scale;
        path.rewind();
        path.moveTo(size - inset, size - inset - mark);
        path.lineTo(size - inset, size - inset);
        path.lineTo(size - inset - mark, size - inset);
        path.close();
        canvas.drawPath(path, paint);
    }
}
