package ru.prinoto.stickman.generator.interpolator;

/**
 * Easing curves for tweens. A curve maps time t in [0, 1] to progress in [0, 1], starting at 0 and
 * ending at 1. CUBIC, QUINT and SUPER are the powers 3, 5 and 7: the higher, the stronger the
 * acceleration (IN), the braking (OUT) or both (IN_OUT).
 */
public class Easing {

    public enum EASING {
        NO,
        CUBIC_IN,
        CUBIC_OUT,
        CUBIC_IN_OUT,
        QUINT_IN,
        QUINT_OUT,
        QUINT_IN_OUT,
        SUPER_IN,
        SUPER_OUT,
        SUPER_IN_OUT
    }

    private static final int CUBIC = 3;
    private static final int QUINT = 5;
    private static final int SUPER = 7;

    private Easing() {
    }

    /**
     * Values going from 'from' towards 'to' in the given number of steps: entry i is taken at time
     * i / steps, so entry 0 is 'from' and 'to' itself would be entry 'steps', which is not
     * included. For example, NO from 0 to 10 in 4 steps gives 0, 2.5, 5, 7.5. No steps give an
     * empty array.
     */
    public static float[] make(EASING easing, float from, float to, int steps) {
        if (steps <= 0) {
            return new float[0];
        }

        float[] values = new float[steps];
        for (int i = 0; i < steps; i++) {
            values[i] = from + (to - from) * ease(easing, (float) i / steps);
        }
        return values;
    }

    /**
     * Progress at time t, t in [0, 1]. A null easing is linear.
     */
    static float ease(EASING easing, float t) {
        if (easing == null) {
            return t;
        }

        switch (easing) {
            case CUBIC_IN:
                return in(t, CUBIC);
            case CUBIC_OUT:
                return out(t, CUBIC);
            case CUBIC_IN_OUT:
                return inOut(t, CUBIC);
            case QUINT_IN:
                return in(t, QUINT);
            case QUINT_OUT:
                return out(t, QUINT);
            case QUINT_IN_OUT:
                return inOut(t, QUINT);
            case SUPER_IN:
                return in(t, SUPER);
            case SUPER_OUT:
                return out(t, SUPER);
            case SUPER_IN_OUT:
                return inOut(t, SUPER);
            case NO:
            default:
                return t;
        }
    }

    private static float in(float t, int power) {
        return (float) Math.pow(t, power);
    }

    private static float out(float t, int power) {
        return 1f - (float) Math.pow(1f - t, power);
    }

    /**
     * The IN curve squeezed into the first half and the OUT curve into the second, meeting at 0.5.
     */
    private static float inOut(float t, int power) {
        if (t < 0.5f) {
            return in(2f * t, power) / 2f;
        }
        return 0.5f + out(2f * t - 1f, power) / 2f;
    }
}
