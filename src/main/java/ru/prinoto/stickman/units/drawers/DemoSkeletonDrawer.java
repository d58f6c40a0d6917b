/*
 * Draws highlight markers over chosen skeleton points and does not call the parent's drawSkeleton,
 * so no skeleton lines are drawn here. A point is chosen when its stringAddress() is in the name
 * set given to the constructor. getNodeSize checks the same set, but against the point's
 * mSemanticName. The paint is inherited, so each step sets style and color again before it draws.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.ScrProps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class DemoSkeletonDrawer extends DefaultSkeletonDrawer {

    private static final float HL_RADIUS_INT = ScrProps.scale(1.6f);
    private static final float HL_RADIUS_EXT = ScrProps.scale(8);
    private static final float HL_RADIUS_STROKE = ScrProps.scale(2);
    private static final int SHADOW = Color.parseColor("#77222222");
    private static final int BRIGHT = Color.parseColor("#FF77FF");

    /**
     * Names are matched against stringAddress() in drawSkeleton and against mSemanticName in
     * getNodeSize; the set drops repeated names.
     */
    private Set<String> mHighlightedPoints = new HashSet<>();

    public DemoSkeletonDrawer(String... names) {
        mHighlightedPoints.addAll(Arrays.asList(names));
    }

    @Override
    public void drawSkeleton(Unit unit, Canvas canvas, boolean isSelected) {
        // toSet removes repeated points, so each matching point is drawn once per call; isSelected
        // is not read.
        Set<UPoint> points = FluentIterable.from(unit.mState.mPoints)
                .filter(p -> mHighlightedPoints.contains(p.stringAddress()))
                .toSet();

        mPaint.setStrokeWidth(HL_RADIUS_STROKE);

        // Each marker takes three passes around one centre: a filled translucent dark disc of the
        // outer radius, a small filled bright dot, and a bright ring of the outer radius stroked
        // at HL_RADIUS_STROKE.
        for (UPoint point : points) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(SHADOW);
            canvas.drawCircle(point.x, point.y, HL_RADIUS_EXT, mPaint);

            mPaint.setColor(BRIGHT);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, HL_RADIUS_INT, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);

            mPaint.setColor(SHADOW);
            mPaint.setColor(BRIGHT);
            canvas.drawCircle(point.x, point.y, HL_RADIUS_EXT, mPaint);
        }

    }

    @Override
    protected float getNodeSize(UPoint p) {
        // A point with no semantic name returns 0 before the set is checked.
        if (TextUtils.isEmpty(p.mSemanticName)) {
            return 0;
        }
        return mHighlightedPoints.contains(p.mSemanticName) ? HL_RADIUS_EXT : 0;
    }
}
