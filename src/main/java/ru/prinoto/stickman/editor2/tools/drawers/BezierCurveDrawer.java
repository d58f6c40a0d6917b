/*
 * Paints a Bezier curve's shape and the markers for its points onto a Canvas. All calls share
 * static Paint objects, and each call sets the colour and stroke width it needs before drawing, so
 * settings made by one call stay in place until a later call changes them. drawPath draws the
 * shape itself; drawPoints draws the finger targets for points and, for one highlighted point, its
 * control arms.
 */
package ru.prinoto.stickman.editor2.tools.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.tools.IScaleProvider;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.Constants;

public class BezierCurveDrawer {

    private static final Paint sFillPaint = new Paint();
    private static final Paint sStrokePaint = new Paint();
    private static final Paint sDebugPaint = new Paint();
    static final boolean DRAW_DEBUG_BB = false;

    static {
        sFillPaint.setAntiAlias(true);
        sFillPaint.setStyle(Paint.Style.FILL);

        sStrokePaint.setAntiAlias(true);
        sStrokePaint.setStyle(Paint.Style.STROKE);
    }

    public static void drawPath(@Nonnull BezierCurve curve, @Nonnull Canvas c) {
        sStrokePaint.setColor(curve.mStrokeColor);
        sFillPaint.setColor(curve.mFillColor);

        // Only closed curves are filled; open ones get just the stroke.
        if (curve.isClosed()) {
            c.drawPath(curve.getPath(), sFillPaint);
        }

        // A stroke width below 1, such as 0.5, draws no outline at all.
        if (curve.mStrokeWidth >= 1) {
            sStrokePaint.setStrokeWidth(curve.mStrokeWidth);
            c.drawPath(curve.getPath(), sStrokePaint);
        }
    }

    public static void drawPoints(@Nonnull BezierCurve curve, @Nonnull Canvas c, boolean drawControls,
                                  int highlightId, @Nullable IScaleProvider scaleProvider) {
        // Marker sizes follow the scale: at scale 2 the dot radius is 16 and the finger circle
        // radius is 32.
        float scale = scaleProvider == null ? 1.0f : scaleProvider.getScale();
        float points2radius = 8 * scale;
        float fingerCircle = 16 * scale;

        for (BezierPoint bp : curve.getPoints()) {
            // Each point gets a larger translucent circle for the finger area, then a solid dot on
            // top: yellow when its id matches highlightId, red otherwise.
            sFillPaint.setColor(Color.parseColor("#44111111"));
            c.drawCircle(bp.x, bp.y, fingerCircle, sFillPaint);
            sFillPaint.setColor(bp.mId == highlightId ? Color.YELLOW : Color.RED);
            c.drawCircle(bp.x, bp.y, points2radius, sFillPaint);
        }

        Optional<BezierPoint> selected;
        // -1 means no highlighted point, so no control arms are drawn.
        if (highlightId == -1) {
            selected = Optional.absent();
        } else {
            selected = Iterables.tryFind(curve.getPoints(), bp -> bp.mId == highlightId);
        }
        // The control dots and arms use whatever colour the last dot in the loop left on the
        // shared fill paint.
        if (drawControls && !Constants.NO_CONTROL_POINTS && selected.isPresent()) {
            BezierPoint bp = selected.get();
            // The width set here stays on the shared fill paint for all later calls.
            sFillPaint.setStrokeWidth(2 * scale);
            BezierControl c1 = bp.mControl1;
            BezierControl c2 = bp.mControl2;
            // A control closer than 2 to its point gets no dot, but its arm line is still drawn.
            if (c1.getLength() > 2) {
                c.drawCircle(c1.x, c1.y, points2radius, sFillPaint);
            }
            if (c2.getLength() > 2) {
                c.drawCircle(c2.x, c2.y, points2radius, sFillPaint);
            }
            c.drawLine(bp.x, bp.y, c1.x, c1.y, sFillPaint);
            c.drawLine(bp.x, bp.y, c2.x, c2.y, sFillPaint);
        }
    }
}
