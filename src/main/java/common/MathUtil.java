package common;

public class MathUtil {

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * The point at fraction t of the span from start to end, measured from origin:
     * origin + (end - start) * t.
     */
    public static float interpolate(float end, float start, float t, float origin) {
        return origin + (end - start) * t;
    }
}
