/*
 * Reports what a touch-down in BezierTool hit: a TYPE kind and, for BEZIER and CONTROL hits, the
 * mId of the anchor selected. The no-argument constructor passes false to the parent and keeps
 * EMPTY, while the typed constructor passes true.
 */
package ru.prinoto.stickman.editor2.tools;

public class BezierTouchDownResult extends BaseTool.TouchDownResult {

    public enum TYPE {
        BEZIER,
        CONTROL,
        INTERACTIVE,
        ENTIRE_SHAPE,
        EMPTY
    }

    /**
     * Value meaning no anchor, equal to the default of mBezierPointId.
     */
    public static final int NO_POINT = -1;

    TYPE mType = TYPE.EMPTY;
    int mBezierPointId = -1;

    public BezierTouchDownResult() {
        super(false);
    }

    public BezierTouchDownResult(TYPE type) {
        super(true);
        mType = type;
    }

    public static BezierTouchDownResult empty() {
        return new BezierTouchDownResult();
    }

    static BezierTouchDownResult from(TYPE type) {
        return new BezierTouchDownResult(type);
    }

    static BezierTouchDownResult fromBezier(int bezierPointId) {
        BezierTouchDownResult t =  new BezierTouchDownResult(TYPE.BEZIER);
        t.mBezierPointId = bezierPointId;
        return t;
    }

    /**
     * Declared to return the base type, so callers must cast to read getType or selectedPoint.
     */
    public static BaseTool.TouchDownResult fromControl(int id) {
        BezierTouchDownResult t =  new BezierTouchDownResult(TYPE.CONTROL);
        t.mBezierPointId = id;
        return t;
    }

    public TYPE getType() {
        return mType;
    }

    public int selectedPoint() {
        return mBezierPointId;
    }
}
