/*
 * Draws one frame of the vector editor. draw() loads the navigation matrix from the presenter's
 * NavigablePresenter into the canvas, paints the grid background in scene coordinates, then hands
 * the canvas to the Bezier tool with the presenter's selected point id. Stroke widths go through
 * mScaleProvider, which divides screen density by the current navigation scale, so line thickness
 * follows the zoom. Colors come from a Style picked when the drawer is created, based on the
 * dark-background setting.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIMatrices;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.connections.SceneConnection;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.IScaleProvider;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * Special class to draw the interface
 */
public class KurwaDrawer {

    private final KurwaPresenter mPresenter;
    /**
     * The theme is read from the settings only when the drawer is created, so a later change to
     * the setting takes effect only for a new drawer.
     */
    private Style mStyle = Style.get(SceneConnection.instance().settings.mDarkDrawBg ? Style.THEME.DARK : Style.THEME.LIGHT);
    private Paint mPaint = new Paint();
    private Paint mColorPaint = new Paint();
    private RectF mPoolRectf = new RectF();
    private IScaleProvider mScaleProvider;
    private PaintFlagsDrawFilter mPaintFilter;
    private Path mViewportPath = new Path();

    public KurwaDrawer(KurwaPresenter presenter) {
        mPresenter = presenter;
        // Evaluated on every call, so it follows the current zoom; e.g. density 2 and scale 4 give
        // 0.5, which makes the 1.0f grid strokes 0.5 scene units wide.
        mScaleProvider = () -> ScrProps.getDensity() / mPresenter.navigablePresenter().scale();
        mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mColorPaint.setColor(Color.GRAY);
    }

    /**
     * Background layer under the boundaries of the scene
     */
    private void drawBoundedPane(Canvas c) {
        c.drawColor(mStyle.PANE_COLOR_OUT);

        int width = mPresenter.mSceneSize.width;
        int height = mPresenter.mSceneSize.height;

        mColorPaint.setColor(mStyle.PANE_COLOR_IN);
        c.drawRect(0, 0, width, height, mColorPaint);

        float[] coord = new float[8];
        // middle of screen, vertical
        coord[0] = width / 2f;
        coord[1] = 0;
        coord[2] = width / 2f;
        coord[3] = height;
        // middle of screen, horizontal
        coord[4] = 0;
        coord[5] =  height / 2f;
        coord[6] = width;
        coord[7] =  height / 2f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStyle.GRID);
        mPaint.setStrokeWidth(mScaleProvider.getScale() * 1.0f);
        c.drawLines(coord, mPaint);
    }

    /**
     * Draws the bezier tool with its controls
     */
    void drawCurrentTool(Canvas c) {
        // The tool is forced to BEZIER on every frame, which keeps the cast below valid. The tool
        // also gets this drawer's scale provider, so its controls are sized the same way as the
        // grid lines.
        ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        BezierTool bt = (BezierTool) ToolsManager.getCurrentTool();
        bt.mScaleProvider = mScaleProvider;
        bt.mDrawControls = true;
        bt.mDrawShape = true;
        bt.draw(c, mPresenter.mSelectedPointId);
    }

    /**
     * Background with grid lines, not limited to the scene bounds
     */
    private void drawEndlessPane(Canvas c) {
        c.drawColor(mStyle.PANE_COLOR_IN);

        int width = mPresenter.mSceneSize.width;
        int height = mPresenter.mSceneSize.height;

        // The axes run from -3096 to 3096 scene units, so they stay visible when the view is
        // panned past the scene edges.
        int big = 3096;

        float[] coord = new float[8];
        // middle of screen, vertical
        coord[0] = width / 2f;
        coord[1] = -big;
        coord[2] = width / 2f;
        coord[3] = big;
        // middle of screen, horizontal
        coord[4] = -big;
        coord[5] =  height / 2f;
        coord[6] = big;
        coord[7] =  height / 2f;

        // main grid
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStyle.GRID);
        mPaint.setStrokeWidth(mScaleProvider.getScale() * 1.0f);
        // Reset to opaque because mPaint is shared, and the secondary grid below leaves its alpha
        // at 64 from the previous frame.
        mPaint.setAlpha(255);
        c.drawLines(coord, mPaint);


        // The quarter lines stay inside the scene bounds; e.g. a 400x600 scene gets vertical lines
        // at x=100 and 300 and horizontal lines at y=150 and 450, drawn at about a quarter
        // opacity.
        coord = new float[16];
        // 0.25
        coord[0] = width / 4f;
        coord[1] = 0;
        coord[2] = width / 4f;
        coord[3] = height;
        // 0.75
        coord[4] = 3 * width / 4f;
        coord[5] = 0;
        coord[6] = 3 * width / 4f;
        coord[7] = height;

        // 0.25
        coord[8] = 0;
        coord[9] = height / 4f;
        coord[10] = width;
        coord[11] =  height / 4f;
        // 0.75
        coord[12] = 0;
        coord[13] =  3 * height / 4f;
        coord[14] = width;
        coord[15] =  3 * height / 4f;


        // secondary grid
        mPaint.setAlpha(64);
        c.drawLines(coord, mPaint);

    }

    private void syncMatrices(@Nonnull Matrix base, @Nullable Matrix invert) {
        mPresenter.navigablePresenter().getMatrix(base, invert);
    }

    /**
     * Draws the scene
     */
    public void draw(Canvas c) {
        Matrix m = UIMatrices.matrix();
        // Only the scene-to-view matrix is needed for drawing, so no inverse is requested.
        syncMatrices(m, null);
        c.setMatrix(m);

        c.drawPaint(mColorPaint);

        drawEndlessPane(c);
        drawCurrentTool(c);
    }
}
