/*
 * A Bezier tool with a filled flag that starts out true.
 */
package tools;

public class RectangleTool extends BezierTool {
    public boolean filled = true;
}
