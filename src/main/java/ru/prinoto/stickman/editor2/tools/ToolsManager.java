/*
 * Keeps one shared instance of each tool, built when the class loads, and records which of them is
 * current. Since the same instances are reused, a tool keeps its fields, such as its selected
 * command, after another tool is chosen. setTool changes the current tool and tells the listener;
 * getCurrentTool falls back to the selector when none has been chosen.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

public class ToolsManager {

    private static Map<TOOL, BaseTool> sTools;

    static {
        sTools = new HashMap<>(5);
        sTools.put(TOOL.SELECTOR, new SelectorTool());
        sTools.put(TOOL.RECTANGLE, new RectangleTool());
        sTools.put(TOOL.OVAL, new OvalTool());
        sTools.put(TOOL.BEZIER, new BezierTool());
        sTools.put(TOOL.FREEHAND, new FreeHandTool());
        sTools.put(TOOL.SLICE, new SliceTool());
        sTools.put(TOOL.SMUDGE, new SmudgeTool());
    }

    public static BaseTool sCurrentTool;

    public enum TOOL {
        SELECTOR,
        FREEHAND,
        RECTANGLE,
        OVAL,
        BEZIER,
        SLICE,
        SMUDGE
    }

    public interface OnToolChangedListener {
        void onToolSelected(TOOL tool);
    }

    public static OnToolChangedListener mOnToolChangedListener;

    public static boolean is(TOOL t) {
        // Compares instances, so this is true only when the current tool is that tool's shared
        // object; it is false while sCurrentTool is null, even for SELECTOR.
        return getTool(t) == sCurrentTool;
    }

    public static BezierCommand selectedBC() {
        // Only these three tools are asked for their command; any other current tool gives null.
        if (is(TOOL.BEZIER) || is(TOOL.SELECTOR) || is(TOOL.SMUDGE)) {
            return getCurrentTool().mCommand;
        } else {
            return null;
        }
    }

    public static BaseTool getCurrentTool() {
        if (sCurrentTool == null) {
            return getTool(TOOL.SELECTOR);
        }

        return sCurrentTool;
    }

    public static BaseTool getTool(TOOL t) {
        return sTools.get(t);
    }

    public static BezierTool setBezierTool() {
        return (BezierTool) setTool(TOOL.BEZIER);
    }

    /**
     * The tool's edit state is left untouched; callers such as SelectorTool.editBezier pass a
     * command to the returned tool themselves.
     */
    public static BaseTool setTool(TOOL tool) {
        sCurrentTool = getTool(tool);
        if (mOnToolChangedListener != null) {
            mOnToolChangedListener.onToolSelected(tool);
        }

        return sCurrentTool;
    }

}
