/*
 * Base for unit drawers: subclasses supply draw and update, and can reuse the skeleton and
 * bounding-box helpers here. Both helpers draw with the caller's Paint and change its colour and
 * stroke width. They set the stroke width back to 1 when done, but leave the last colour on the
 * Paint. drawSkeleton also clears the Paint's colour filter at the end.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public abstract class AbstractDrawer {
    
    Paint mAlphaPaint = new Paint();
    Paint mOpsPaint = new Paint();

    // save flags for saveLayer calls: all flags on Pie, alpha layer only before
    final static int CANVAS_FLAG = EnvUtils.isVersionPie() ? 31 : 4;

    private final static int DIM_COLOR = 0xFFcccccc;
    private final static int SELECTED_COLOR = 0xFFFF0000;

    public abstract void draw(SVPresenter presenter, Unit unit, Canvas c, UnitDrawerConfig config);
    
    /**
     * The skeleton colour comes from the app settings, and grey replaces it with DIM_COLOR. Each
     * edge is drawn as a line with a circle at both ends, so a point shared by several edges is
     * circled once per edge.
     */
    public void drawSkeleton(Unit unit, Canvas c, Paint p, boolean grey) {
        int color = StickmanApp.getSettings().mSkeletonColor;

        if (grey) {
            color = DIM_COLOR;
        }

        p.setColor(color);
        p.setStrokeWidth(2f);

        for (UEdge e  : unit.getEdges()) {
            c.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, p);
            int r1 = getNodeSize(e.mStart);
            p.setColor(color);
            c.drawCircle(e.mStart.x, e.mStart.y, r1, p);

            int r2 = getNodeSize(e.mEnd);
            p.setColor(color);
            c.drawCircle(e.mEnd.x, e.mEnd.y, r2, p);
            p.setColor(color);
        }

        // Only the stroke width and colour filter are reset here; the Paint keeps the skeleton
        // colour.
        p.setStrokeWidth(1f);
        p.setColorFilter(null);
    }
    
    /**
     * Radius of a node circle: 4 for a draggable base point, 2 for any other draggable point, and
     * 0 for a point the frame says cannot be dragged.
     */
    private int getNodeSize(UPoint p) {
        int res = 0;
        if (Frame.canBeDragged(p)) {
            res = p.isBase() ? 4 : 2;
        }
        return res;
    }

    /**
     * Draws only corner marks, not the full rectangle. bb[0] and bb[1] are opposite corners, and
     * each corner gets two strokes of length len (7 scaled by ScrProps) pointing along the box
     * edges. For example, the bb[0] corner gets one stroke toward +x and one toward +y.
     */
    public void drawBoundingBox(Unit u, Canvas c, Paint p) {
        UPoint[] bb = u.getBoundingBox();

        p.setColor(StickmanApp.getSettings().mSkeletonColor);
        p.setStrokeWidth(2f);

        float len = ScrProps.scale(7);

        c.drawLine(bb[0].x, bb[0].y, bb[0].x + len, bb[0].y, p);
        c.drawLine(bb[1].x, bb[0].y, bb[1].x, bb[0].y + len, p);
        c.drawLine(bb[1].x, bb[1].y, bb[1].x - len, bb[1].y, p);
        c.drawLine(bb[0].x, bb[1].y, bb[0].x, bb[1].y - len, p);

        c.drawLine(bb[0].x, bb[0].y, bb[0].x, bb[0].y + len, p);
        c.drawLine(bb[1].x, bb[0].y, bb[1].x - len, bb[0].y, p);
        c.drawLine(bb[1].x, bb[1].y, bb[1].x, bb[1].y - len, p);
        c.drawLine(bb[0].x, bb[1].y, bb[0].x + len, bb[1].y, p);

        p.setStrokeWidth(1f);
    }

    /**
     * Empty by default, so drawers without an overlay need not override it.
     */
    public void drawOverlay(Canvas canvas, Paint opsPaint) {

    }

    public abstract void update();
    
    /**
     * Gives the pale filter while the scene's unit latch holds the name of this unit's root
     * master, and no filter otherwise.
     */
    private static ColorFilter addComplimentaryColorFilter(Unit u) {
        boolean paleColors = u.getScene().getUnitLatch().is(u.getRootMaster().getName());
        if (paleColors) {
            return GraphicUtils.sPaleFilter;
        } else {
            return null;
        }
    }
}
