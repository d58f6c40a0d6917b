package numbers;

/**
 * Linear interpolation between two values.
 */
public class Interpolate {

    /**
     * Gives {@code to} at amount 0 and {@code from} at amount 1; a result that is not a number
     * gives the fallback.
     */
    public static float mix(float from, float to, float amount, float fallback) {
        float result = to + (from - to) * amount;
        return Float.isNaN(result) || Float.isInfinite(result) ? fallback : result;
    }
}
