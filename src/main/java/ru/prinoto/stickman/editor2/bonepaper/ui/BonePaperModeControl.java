/*
 * A 44dp square button for choosing among four fill tools. Its palette is drawn and touched
 * through a shared BonePaperTrackOverlay rather than inside this view's own bounds. onTouchEvent
 * turns taps, double taps, horizontal drags and a delayed long-press task into mode changes and
 * palette open or close calls, reporting each to a ModeListener. setOpen claims or releases the
 * overlay, which then calls back drawOverlay, hitTest and forwardTouch with offsets into this
 * view's coordinate space. With paint modes disabled only BUCKET can be chosen, and the other
 * modes are drawn dimmed and skipped by every selection path.
 */
package ru.prinoto.stickman.editor2.bonepaper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lansatro.animation2.R;

import tools.DrawTool;

import tasks.LongPressTask;

import ru.ModeIconPainter;
import ru.ModeListener;
import ru.OverlayTarget;

public final class BonePaperModeControl extends View implements OverlayTarget {

    /**
     * Palette width in dp is 168: four 36dp icons (144) plus three 4dp gaps (12) plus 12dp of end
     * padding. This matches drawOverlay's 6dp lead-in, 40dp step and 6dp tail.
     */
    public static final float TOTAL_WIDTH_DP = 3 * 4f + (4 * 36f + 12f);
    /**
     * Array order sets palette position: index 0 is leftmost in both drawOverlay and modeAt.
     */
    public static final DrawTool[] MODES = {
            DrawTool.BUCKET,
            DrawTool.BRUSHFILL,
            DrawTool.RECTANGLE,
            DrawTool.CIRCLE
    };

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Path path = new Path();

    public final Drawable floodIcon;
    public final Drawable fillIcon;

    /**
     * The listener is called without null checks throughout, so it must never be set to null.
     */
    public ModeListener listener = new ModeListener() {};

    public DrawTool activeMode = DrawTool.BUCKET;
    public boolean paintModesEnabled = true;
    public boolean highlighted;

    public BonePaperTrackOverlay trackOverlay;
    public boolean open;

    /**
     * Posted 400ms after each down and removed on a vertical scroll, drag start, up, cancel and
     * reset.
     */
    public final LongPressTask longPressTask = new LongPressTask(this, 8);

    public float downX;
    public float downY;

    /**
     * Holds the up time of the last plain tap. Together with recentTap, it makes a down within the
     * double-tap timeout count as a double tap.
     */
    public long lastTapTime;
    public boolean recentTap;
    public boolean dragging;
    /**
     * Set when openPalette opened the palette rather than a drag. Such a palette stays open after
     * a drag ends or is cancelled, and a later tap closes it.
     */
    public boolean openedByPress;
    public boolean longPressed;
    public boolean doubleTap;

    public BonePaperModeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mutate() gives each drawable its own state, so changes made while drawing do not reach
        // other users of the same resource.
        Drawable flood = context.getDrawable(R.drawable.vector_flood_unactivated);
        floodIcon = flood != null ? flood.mutate() : null;
        Drawable fill = context.getDrawable(R.drawable.kurwa_fill);
        fillIcon = fill != null ? fill.mutate() : null;
        setClickable(true);
        setContentDescription(context.getString(R.string.fill));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is always a 44dp square, whatever the measure specs say, and the palette lies
        // outside these bounds.
        int size = Math.round(44f * dpScale());
        setMeasuredDimension(size, size);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float scale = dpScale();
        float size = 44f * scale;
        // The highlight background takes one color for BRUSHFILL and another for every other mode.
        if (highlighted) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(activeMode == DrawTool.BRUSHFILL ? -42568 : -12216577);
            canvas.drawRect(0f, 0f, size, size, fillPaint);
        }
        drawMode(canvas, activeMode, 0f, 0f, size, Color.WHITE, 255);
        ModeIconPainter.drawOutline(canvas, fillPaint, path, size, scale);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                doubleTap = false;
                // A double tap needs both a preceding plain tap (recentTap) and a new down within
                // the timeout of that tap's up.
                if (event.getEventTime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout() && recentTap) {
                    doubleTap = true;
                }
                postDelayed(longPressTask, 400);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // The dead zone is the larger of 2dp and half the touch slop. For example, at
                    // density 3 with a 24px slop it is max(6, 12) = 12px.
                    float deadZone = Math.max(2f * dpScale(), ViewConfiguration.get(getContext()).getScaledTouchSlop() * 0.5f);
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    float adx = Math.abs(dx);
                    float ady = Math.abs(dy);
                    if (ady > deadZone && ady > adx) {
                        removeCallbacks(longPressTask);
                        // do not swallow vertical scroll
                        return true;
                    }
                    // When horizontal motion is under 2dp or is not dominant, the event falls
                    // through to the final return true: it is consumed, nothing changes, and the
                    // long press stays pending.
                    if (adx < 2f * dpScale() || adx < ady) {
                        break;
                    }
                    // horizontal drag opens the palette
                    removeCallbacks(longPressTask);
                    // Stops the parent from intercepting the rest of the gesture, so the drag
                    // keeps arriving here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    listener.onModeChanged(activeMode);
                    setOpen(true);
                    // The mode under the original down point is selected first, so a drag that
                    // starts on the palette picks that mode at once.
                    DrawTool startMode = modeAt(downX);
                    if (startMode != null && isModeEnabled(startMode) && startMode != activeMode) {
                        activeMode = startMode;
                        listener.onModeChanged(startMode);
                        invalidate();
                        if (trackOverlay != null) trackOverlay.invalidate();
                    }
                }
                // During a drag, each move selects the enabled mode under the finger and reports
                // every change to the listener.
                if (dragging) {
                    DrawTool hovered = modeAt(event.getX());
                    if (hovered != null && isModeEnabled(hovered) && hovered != activeMode) {
                        activeMode = hovered;
                        listener.onModeChanged(hovered);
                        invalidate();
                        if (trackOverlay != null) trackOverlay.invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                if (dragging) {
                    dragging = false;
                    // A cancelled drag closes the palette only if the drag itself opened it.
                    if (!openedByPress) {
                        setOpen(false);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP: {
                removeCallbacks(longPressTask);
                long upTime = event.getEventTime();
                float upX = event.getX();
                if (dragging) {
                    dragging = false;
                    longPressed = false;
                    recentTap = false;
                    // Releasing over an enabled mode commits it. Releasing elsewhere keeps the
                    // last mode that was hovered.
                    DrawTool picked = modeAt(upX);
                    if (picked != null && isModeEnabled(picked)) {
                        activeMode = picked;
                        listener.onModeChanged(picked);
                    }
                    if (openedByPress) {
                        invalidate();
                        if (trackOverlay != null) trackOverlay.invalidate();
                    } else {
                        setOpen(false);
                    }
                    return true;
                }
                // The up after a long press is swallowed, and recentTap is cleared so the next tap
                // is not read as a double tap.
                if (longPressed) {
                    longPressed = false;
                    recentTap = false;
                    return true;
                }
                if (doubleTap) {
                    doubleTap = false;
                    recentTap = false;
                    openPalette(false);
                    return true;
                }
                // Captured before the listener is called, so the decision below uses the highlight
                // state as it was at tap time.
                boolean wasHighlighted = highlighted;
                lastTapTime = upTime;
                recentTap = true;
                if (openedByPress) {
                    // On a press-opened palette, a tap left of 52dp (the 44dp button plus an 8dp
                    // gap) closes it. A tap on a disabled mode or on a gap leaves it open.
                    if (!(upX >= 52f * dpScale())) {
                        openedByPress = false;
                        setOpen(false);
                        return true;
                    }
                    DrawTool tapped = modeAt(upX);
                    if (tapped != null && isModeEnabled(tapped)) {
                        activeMode = tapped;
                        listener.onModeChanged(tapped);
                        openedByPress = false;
                        setOpen(false);
                    }
                    return true;
                }
                // A plain tap re-reports the current mode, and if the button was highlighted it
                // also opens the palette.
                listener.onModeChanged(activeMode);
                if (wasHighlighted) {
                    openPalette(false);
                }
                return true;
            }
            default:
                return true;
        }
        return true;
    }

    public DrawTool getActiveMode() {
        return activeMode;
    }

    public void setActiveMode(DrawTool mode) {
        // Modes outside MODES are ignored, as are repeats of the current mode. The listener is not
        // called, so only the drawing changes.
        if (!isValidMode(mode) || activeMode == mode) {
            return;
        }
        activeMode = mode;
        invalidate();
        if (trackOverlay != null) trackOverlay.invalidate();
    }

    public void setPaintModesEnabled(boolean enabled) {
        if (paintModesEnabled == enabled) {
            return;
        }
        paintModesEnabled = enabled;
        // The forced switch to BUCKET is not reported to the listener.
        if (!enabled && activeMode != DrawTool.BUCKET) {
            // only the bucket stays usable without paint modes
            activeMode = DrawTool.BUCKET;
        }
        invalidate();
        if (trackOverlay != null) trackOverlay.invalidate();
    }

    public static boolean isValidMode(DrawTool mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == mode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at 35% alpha, and reset cancels any pending long press and
        // closes the palette.
        setAlpha(enabled ? 1f : 0.35f);
        if (!enabled) {
            reset();
        }
    }

    public void setHighlighted(boolean enabled) {
        if (highlighted == enabled) {
            return;
        }
        highlighted = enabled;
        invalidate();
    }

    public void setTrackOverlay(BonePaperTrackOverlay overlay) {
        trackOverlay = overlay;
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

    private void setOpen(boolean open) {
        // A repeated call only redraws; it neither re-notifies the listener nor touches the
        // overlay.
        if (this.open == open) {
            invalidate();
            return;
        }
        this.open = open;
        if (trackOverlay != null) {
            if (open) {
                trackOverlay.owner = this;
                trackOverlay.setVisibility(VISIBLE);
                trackOverlay.invalidate();
            } else {
                // release ignores the request unless this view is the current owner, so closing
                // never hides a palette that another target owns.
                trackOverlay.release(this);
            }
        }
        invalidate();
        listener.onPaletteOpenChanged(open);
    }

    public final void openPalette(boolean longPressed) {
        if (!isEnabled()) {
            return;
        }
        openedByPress = true;
        this.longPressed = longPressed;
        listener.onModeChanged(activeMode);
        setOpen(true);
    }

    public final DrawTool modeAt(float x) {
        float scale = dpScale();
        // 58dp is the 52dp palette start plus the 6dp lead-in before the first icon. A negative
        // index from indexAt means no mode.
        int index = ModeIconPainter.indexAt(MODES.length, x, 58f * scale, scale);
        return index >= 0 ? MODES[index] : null;
    }

    @Override
    public final void reset() {
        removeCallbacks(longPressTask);
        dragging = false;
        openedByPress = false;
        longPressed = false;
        if (open) {
            setOpen(false);
        }
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final boolean isOpen() {
        return open;
    }

    @Override
    public final boolean hitTest(float x, float y) {
        float scale = dpScale();
        // The palette band runs from x = 52dp to 220dp (52 + 168) and y = 0 to 44dp, in this
        // view's coordinates; at density 2 that is x = 104px to 440px.
        float start = 44f * scale + (8f * scale);
        float total = TOTAL_WIDTH_DP * scale;
        float side = 44f * scale;
        return x >= start && x <= start + total && y >= 0f && y <= side;
    }

    @Override
    public final boolean forwardTouch(MotionEvent event) {
        // Overlay events arrive already shifted into this view's coordinates, so the same touch
        // logic can map x beyond 44dp onto palette modes. The event is always reported as handled.
        onTouchEvent(event);
        return true;
    }

    @Override
    public final void drawOverlay(Canvas canvas, float dx, float dy) {
        float scale = dpScale();
        float side = 44f * scale;
        // dx and dy are this view's offset inside the overlay, so the palette is drawn exactly
        // where hitTest accepts touches.
        float start = 44f * scale + dx + (8f * scale);
        float total = TOTAL_WIDTH_DP * scale;
        ModeIconPainter.drawBackground(canvas, fillPaint, bounds, start, dy, total, side, scale);
        float iconSize = 36f * scale;
        // This centers the 36dp icons in the 44dp band, leaving 4dp above and below.
        float iconDy = dy + (side - iconSize) / 2f;
        float firstX = start + 6f * scale;
        float step = 40f * scale;
        for (int i = 0; i < MODES.length; i++) {
            DrawTool mode = MODES[i];
            boolean selected = mode == activeMode;
            boolean enabled = isModeEnabled(mode);
            float cx = firstX + i * step;
            int boxColor = mode == DrawTool.BRUSHFILL ? -42568 : -12216577;
            ModeIconPainter.drawModeBox(canvas, fillPaint, bounds, cx, iconDy, iconSize, scale, selected, boxColor);
            // Disabled modes are drawn at alpha 89 of 255, about the same 35% used by setEnabled.
            drawMode(canvas, mode, cx, iconDy, iconSize, selected ? Color.WHITE : ModeIconPainter.DEFAULT_COLOR, enabled ? 255 : 89);
        }
    }

    public final float dpScale() {
        return getResources().getDisplayMetrics().density;
    }

    public final void drawMode(Canvas canvas, DrawTool mode, float x, float y, float size, int color, int alpha) {
        float scale = dpScale();
        switch (mode) {
            case BUCKET:
                ModeIconPainter.drawIcon(canvas, floodIcon, x, y, size, 6f * scale, color, alpha);
                break;
            case BRUSHFILL:
                ModeIconPainter.drawIcon(canvas, fillIcon, x, y, size, 6f * scale, color, alpha);
                break;
            case RECTANGLE: {
                // The rectangle is inset 25% on each side, plus a further 1.5dp at top and bottom,
                // so it is wider than tall: in a 36dp box it is 18dp by 15dp.
                float inset = size * 0.25f;
                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setColor(color);
                strokePaint.setAlpha(alpha);
                bounds.set(x + inset, y + inset + 1.5f * scale, x + size - inset, y + size - inset - 1.5f * scale);
                canvas.drawRoundRect(bounds, 2f * scale, 2f * scale, strokePaint);
                break;
            }
            case CIRCLE:
                // The circle is centered in the box with a radius of 26% of the box size, e.g.
                // 9.36dp in a 36dp box.
                float radius = size / 2f;
                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setColor(color);
                strokePaint.setAlpha(alpha);
                canvas.drawCircle(x + radius, y + radius, size * 0.26f, strokePaint);
                break;
        }
    }

    public final boolean isModeEnabled(DrawTool mode) {
        // BUCKET is always usable, and the other modes follow paintModesEnabled.
        return mode == DrawTool.BUCKET || paintModesEnabled;
    }
}
