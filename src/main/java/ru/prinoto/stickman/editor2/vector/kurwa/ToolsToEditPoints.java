/*
 * Edits the Bezier points of the selected shape: buttons step forward or back through points and
 * delete, break, smooth or simplify through the shared EditorPresenter. editor.selectedPoint holds
 * a point id, not a list index, with -1 meaning none, and each action finds the point by matching
 * that id. Actions that change the shape call editor.commit() before touching the points, then
 * notify the shape and the activity, and every click ends by posting a RefreshEvent. The editor
 * field has to be set before any click.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lansatro.animation2.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

import tools.BezierTool;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import editor.EditorPresenter;
import editor.RefreshEvent;
import editor.ToolMode;

import org.greenrobot.eventbus.EventBus;

public class ToolsToEditPoints extends FrameLayout implements View.OnClickListener {

    public EditorPresenter editor;

    public final Button nextButton;
    public final Button prevButton;
    public final Button deleteButton;
    public final Button breakButton;
    public final Button smoothButton;
    public final Button simplifyButton;

    public ToolsToEditPoints(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.kurwa_point_ops, this);
        nextButton = findViewById(R.id.point_next);
        prevButton = findViewById(R.id.point_prev);
        deleteButton = findViewById(R.id.point_del);
        breakButton = findViewById(R.id.point_break);
        smoothButton = findViewById(R.id.point_smooth);
        simplifyButton = findViewById(R.id.point_simplify);

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        breakButton.setOnClickListener(this);
        smoothButton.setOnClickListener(this);
        simplifyButton.setOnClickListener(this);

    }

    /**
     * GONE also removes the button from the layout, so the remaining buttons take up its space.
     */
    public void setSimplifyVisible(boolean b) {
        simplifyButton.setVisibility(b ? VISIBLE : GONE);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.point_next) {
            // Forward stepping is done entirely by the presenter; backward stepping is worked out
            // here.
            editor.nextPoint();

        } else if (v.getId() == R.id.point_prev) {
            editor.prepareNavigation();
            BezierCurve shape = editor.findSelectedShape();
            int selected = editor.selectedPoint;
            // Stays -1 when there is no selected shape, which leaves no point selected.
            int prev = -1;
            if (shape != null) {
                List<BezierPoint> reversed = Lists.reverse(shape.mPoints);
                if (reversed.isEmpty()) {
                    // An empty point list keeps whatever id was selected.
                    prev = selected;
                } else {
                    // With nothing selected, the search starts from the last point, so the result
                    // is the second-to-last; e.g. ids [1,2,3] reversed give [3,2,1], selected
                    // becomes 3 and prev becomes 2.
                    if (selected == -1) {
                        selected = reversed.iterator().next().mId;
                    }
                    // walk the reversed points cyclically up to the selected one; the next one is the previous point
                    Iterator<BezierPoint> iterator = Iterables.cycle(reversed).iterator();
                    while (iterator.next().mId != selected) {
                    }
                    // The cycle wraps around, so the point before the first is the last: with
                    // [3,2,1] and selected 1 the walk passes 3,2,1 and returns 3.
                    prev = iterator.next().mId;
                }
            }
            editor.selectedPoint = prev;

            if (editor.activity != null) {
                editor.activity.onStructureChanged();
            }

        } else if (v.getId() == R.id.point_break) {

            // cut the closed shape open at the selected point: rotate it to the front and append a copy at the end
            if (editor.hasSelection()) {
                editor.commit();

                BezierCurve sel = editor.shapeOrCreate();
                Optional<BezierPoint> pt = Iterables.tryFind(sel.mPoints, point -> point.mId == editor.selectedPoint);

                // Only a closed shape containing the selected point is changed. Example: [A,B,C,D]
                // with C selected has index 2, rotating by -2 gives [C,D,A,B], and appending a
                // copy gives [C,D,A,B,C'].
                if (sel.isClosed() && pt.isPresent()) {
                    BezierPoint pt0 = pt.get();
                    int index0 = sel.mPoints.indexOf(pt0);
                    // checkState throws IllegalStateException if the point is missing or the
                    // rotation did not put it first.
                    Preconditions.checkState(index0 >= 0);
                    Collections.rotate(sel.mPoints, -index0);
                    Preconditions.checkState(sel.mPoints.iterator().next() == pt0);

                    // The copy gets a fresh id from nextId and the same in and out handles as the
                    // original, so the curve meets itself at the cut.
                    BezierPoint pt_copy = new BezierPoint(sel.nextPointId(), pt0);
                    sel.mPoints.add(pt_copy);
                    pt_copy.mControl1.set(pt0.mControl1);
                    pt_copy.mControl2.set(pt0.mControl2);
                    sel.updatePath(false);
                    sel.updatePath(true);
                }

                if (editor.activity != null) {
                    editor.activity.onStructureChanged();
                }
            }
        } else if (v.getId() == R.id.point_del) {
            if (editor.hasSelection()) {
                editor.commit();

                BezierCurve sel = editor.shapeOrCreate();
                Optional<BezierPoint> pt = Iterables.tryFind(sel.mPoints, point -> point.mId == editor.selectedPoint);

                if (pt.isPresent()) {
                    // Points are removed by object after matching on id; when no point has the
                    // selected id, the list is left unchanged.
                    sel.mPoints.remove(pt.get());
                    sel.updatePath(true);
                }

                // The selection is cleared even when nothing was removed, and nextPoint then picks
                // a new point.
                editor.selectedPoint = -1;
                editor.nextPoint();

                if (editor.activity != null) {
                    editor.activity.onStructureChanged();
                }
            }
        } else if (v.getId() == R.id.point_smooth) {
            if (editor.hasSelection()) {
                editor.commit();
                BezierCurve sel = editor.shapeOrCreate();
                Optional<BezierPoint> p = Iterables.tryFind(sel.mPoints, point -> point.mId == editor.selectedPoint);
                if (p.isPresent()) {
                    BezierTool.smooth(editor.shapeOrCreate(), p.get());
                }

                if (editor.activity != null) {
                    // Smoothing moves handles but keeps the point count, so only the appearance
                    // callback runs.
                    editor.activity.onAppearanceChanged();
                }
            }
        } else if (v.getId() == R.id.point_simplify) {
            // With fewer than four points nothing happens and commit is not called.
            if (editor.hasSelection() && editor.shapeOrCreate().pointsCount() >= 4) {
                editor.commit();
                editor.shapeOrCreate().smooth();
                editor.shapeOrCreate().updatePath(true);

                if (editor.activity != null) {
                    editor.activity.onAppearanceChanged();
                }
            }

        }
        EventBus.getDefault().post(new RefreshEvent());

    }

    /**
     * Ignores its argument and always hides the break button; INVISIBLE keeps its space in the
     * layout.
     */
    public void setMode(ToolMode toolMode) {
        breakButton.setVisibility(View.INVISIBLE);
    }

}
