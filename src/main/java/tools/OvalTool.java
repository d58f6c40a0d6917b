/*
 * A Bezier tool with a filled flag that starts out true.
 */
package tools;

public class OvalTool extends BezierTool {
    public boolean filled = true;
}
