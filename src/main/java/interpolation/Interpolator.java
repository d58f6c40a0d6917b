package interpolation;

/**
 * Ease-in-out curve of adjustable strength.
 */
public class Interpolator {

    /**
     * Time t in [0, 1] to progress in [0, 1]: the power curve 1 + 2 * strength accelerating over
     * the first half and braking over the second, meeting at 0.5. Strength 0 is linear, strength 1
     * cubic; for example, t 0.25 at strength 1 gives 0.0625.
     */
    public static float ease(float t, float strength) {
        t = Math.max(0f, Math.min(1f, t));
        float power = 1f + 2f * Math.max(0f, strength);
        if (t < 0.5f) {
            return 0.5f * (float) Math.pow(2f * t, power);
        }
        return 1f - 0.5f * (float) Math.pow(2f - 2f * t, power);
    }
}
