/*
 * Drives the editor's object panels through button clicks on a presenter holding real Bezier
 * shapes, and checks the shapes list, draw order, active object and undo stack after each click.
 * The first test chains copy, move up, delete, selection stepping and points mode on one
 * presenter, so each step starts from the state the previous step left. The second test runs slice
 * twice, on fresh presenters that share one panel: once with a line that misses and once with a
 * line that crosses.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import editor.EditorPresenter;
import editor.ObjectEntry;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import shapes.ShapeEntry;
import tools.SelectorTool;
import tools.ToolRegistry;
import utils.EditorUtils;

@RunWith(RobolectricTestRunner.class)
public class ToolPanelsTest {

    /**
     * Builds a presenter whose order list mirrors the shapes list: each curve is added unselected
     * and gets an order entry holding its index in shapes, so two curves give order entries with
     * indexes 0 and 1.
     */
    private static EditorPresenter editorWith(BezierCurve... curves) {
        EditorPresenter presenter = new EditorPresenter();
        for (BezierCurve curve : curves) {
            presenter.state.shapes.add(new ShapeEntry(curve, false));
            presenter.state.order.add(ObjectEntry.ofShape(presenter.state.shapes.size() - 1));
        }
        return presenter;
    }

    @Test
    public void objectPanelsCopyDeleteAndStepThroughShapes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BezierCurve rect = BezierCurve.makeRectangle(100, 100, 200, 100);
        BezierCurve oval = BezierCurve.makeOval(400, 100, 100);
        EditorPresenter presenter = editorWith(rect, oval);
        // Selecting object 0 makes the rectangle the shape the copy button works on.
        presenter.selectObject(0);

        ToolsAssortedActions actions = new ToolsAssortedActions(activity, null);
        // The panel is built with a null second argument and gets its presenter by direct field
        // assignment before any click.
        actions.presenter = presenter;
        actions.copyButton.performClick();
        // the copy goes right after the rectangle, 50 to the right, and becomes active
        assertEquals(3, presenter.state.shapes.size());
        // After copying, the order is rectangle, copy, oval, so the copy sits at order position 1.
        assertEquals(1, presenter.state.activeObject);
        BezierCurve copy = presenter.getActiveShape();
        assertNotSame(rect, copy);
        assertEquals(rect.getFirstPoint().x + 50, copy.getFirstPoint().x, 0.01f);
        // One copy records exactly one undo state.
        assertEquals(1, presenter.undoStates.size());

        // up moves it above the oval
        actions.upButton.performClick();
        // Moving up swaps the copy with the oval, giving rectangle, oval, copy, with the copy
        // still active at position 2.
        assertEquals(2, presenter.state.activeObject);
        assertSame(copy, presenter.getActiveShape());

        ToolsToEditObjects objects = new ToolsToEditObjects(activity, null);
        objects.editor = presenter;
        objects.deleteButton.performClick();
        assertEquals(2, presenter.state.shapes.size());
        assertEquals(2, presenter.state.order.size());
        // Deleting the active copy leaves the rectangle and the oval in their earlier order and
        // clears the selection.
        assertFalse(presenter.hasSelection());
        assertSame(rect, presenter.state.shapes.get(presenter.state.order.get(0).index).shape);
        assertSame(oval, presenter.state.shapes.get(presenter.state.order.get(1).index).shape);

        // next starts from the first object and wraps round; previous steps back
        ToolsSelection selection = new ToolsSelection(activity, null);
        selection.presenter = presenter;
        selection.nextButton.performClick();
        // With nothing selected, next picks order position 0, the rectangle; two more clicks reach
        // the oval and then wrap back to the rectangle.
        assertEquals(0, presenter.state.activeObject);
        selection.nextButton.performClick();
        assertSame(oval, presenter.getActiveShape());
        selection.nextButton.performClick();
        assertSame(rect, presenter.getActiveShape());
        selection.prevButton.performClick();
        assertSame(oval, presenter.getActiveShape());
        assertTrue(ToolRegistry.isActive(SelectorTool.SELECTOR));

        // points mode needs a selected shape and hands it to the Bezier tool
        objects.pointsButton.performClick();
        // After the points button the presenter's mode is 3, and the Bezier tool holds the oval
        // that was active.
        assertEquals(3, presenter.mode);
        assertSame(oval, ToolRegistry.get(SelectorTool.BEZIER).shape.shape);
        assertTrue(ToolRegistry.isActive(SelectorTool.BEZIER));
    }

    @Test
    public void sliceCutsTheCrossedShapeIntoPiecesAndUsesUpTheSlicer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolsAssortedActions actions = new ToolsAssortedActions(activity, null);

        // a line that ends inside the rectangle does not slice it: nothing changes, no undo step
        BezierCurve rect = BezierCurve.makeRectangle(100, 100, 200, 100);
        // The expected bounds in the second case put the rectangle between x 100 and 300 with
        // height 100; this line at x 200 stops at y 150, so it does not cross the rectangle.
        EditorPresenter presenter = editorWith(rect, BezierCurve.makeLine(200, 50, 200, 150));
        presenter.selectObject(1);
        actions.presenter = presenter;
        actions.sliceButton.performClick();
        assertEquals(2, presenter.state.shapes.size());
        assertSame(rect, presenter.state.shapes.get(0).shape);
        // A slice that cuts nothing leaves no undo state.
        assertTrue(presenter.undoStates.isEmpty());

        // a line right across cuts it in two; the line is used up and both pieces are picked
        presenter = editorWith(rect, BezierCurve.makeLine(200, 50, 200, 250));
        presenter.selectObject(1);
        // The same panel object is reused, and only its presenter field is replaced.
        actions.presenter = presenter;
        actions.sliceButton.performClick();
        assertEquals(1, presenter.undoStates.size());
        assertEquals(2, presenter.state.shapes.size());
        assertEquals(2, presenter.state.order.size());
        // left and right start at opposite extremes, so the first piece's bounds set both of them.
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        for (ShapeEntry piece : presenter.state.shapes) {
            assertTrue(piece.selected);
            assertTrue(piece.shape.isClosed());
            RectF bounds = EditorUtils.curveBounds(piece.shape);
            // Each piece is 100 by 100, so the cut at x 200 halves the 200 wide rectangle; a
            // minimum left of 100 and a maximum right of 300 show that the halves together cover
            // it.
            assertEquals(100f, bounds.height(), 0.5f);
            assertEquals(100f, bounds.width(), 0.5f);
            left = Math.min(left, bounds.left);
            right = Math.max(right, bounds.right);
        }
        assertEquals(100f, left, 0.5f);
        assertEquals(300f, right, 0.5f);
        // After the slice, the first piece is the active object.
        assertEquals(0, presenter.state.activeObject);
    }
}
