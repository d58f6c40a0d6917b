package common;

public class MathUtil {

    /**
     * The point at fraction t of the span from start to end, measured from origin:
     * origin + (end - start) * t.
     */
    public static float interpolate(float end, float start, float t, float origin) {
        return origin + (end - start) * t;
    }

    /**
     * The name of a vector editor object type: 1 shape, 2 sketch, 3 bitmap.
     */
    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "shape";
            case 2:
                return "sketch";
            case 3:
                return "bitmap";
            default:
                return "none(" + type + ")";
        }
    }
}
