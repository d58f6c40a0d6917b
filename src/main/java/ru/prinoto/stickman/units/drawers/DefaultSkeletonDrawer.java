package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * Draws the skeleton of a unit over it: a line for each edge and a node on each draggable point,
 * a bigger one on the base point. Subclasses change the look through mPaint and getNodeSize.
 */
public class DefaultSkeletonDrawer {

    private static final int SELECTED_COLOR = 0xFFFF0000;
    private static final float EDGE_WIDTH = ScrProps.scale(1f);
    private static final float NODE_RADIUS = ScrProps.scale(2f);
    private static final float BASE_NODE_RADIUS = ScrProps.scale(4f);

    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Nodes are drawn after all edges, so lines never cover them. A selected unit is drawn in red,
     * any other in the skeleton color of the settings.
     */
    public void drawSkeleton(Unit unit, Canvas canvas, boolean isSelected) {
        int color = isSelected ? SELECTED_COLOR : StickmanApp.getSettings().mSkeletonColor;
        mPaint.setColor(color);
        mPaint.setStrokeWidth(EDGE_WIDTH);

        mPaint.setStyle(Paint.Style.STROKE);
        for (UEdge e : unit.getEdges()) {
            canvas.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (UPoint p : unit.getPoints()) {
            float r = getNodeSize(p);
            if (r > 0) {
                canvas.drawCircle(p.x, p.y, r, mPaint);
            }
        }
    }

    /**
     * Radius of the node on the point; 0 draws no node
     */
    protected float getNodeSize(UPoint p) {
        if (!Frame.canBeDragged(p)) {
            return 0;
        }
        return p.isBase() ? BASE_NODE_RADIUS : NODE_RADIUS;
    }
}
