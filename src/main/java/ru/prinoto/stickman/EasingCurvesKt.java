package ru.prinoto.stickman;

import easing.EasingType;
import interpolation.Interpolator;

/**
 * Values of the auto-tween easing curves: time t in [0, 1] to progress, 0 at the start and 1 at
 * the end.
 */
public final class EasingCurvesKt {

    private EasingCurvesKt() {
    }

    public static boolean isCartwheel(EasingType easing) {
        return easing == EasingType.CARTWHEEL_CW || easing == EasingType.CARTWHEEL_CCW;
    }

    public static boolean isFrequencyBased(EasingType easing) {
        return easing == EasingType.ELASTIC;
    }

    /**
     * IN is t to the power 1 + 2 * strength, OUT its mirror, IN_OUT and the cartwheels the
     * Interpolator's ease-in-out; the other types move linearly. For example, IN at strength 1
     * gives 0.125 at t 0.5.
     */
    public static float ease(EasingType easing, float t, float strength) {
        t = Math.max(0f, Math.min(1f, t));
        float power = 1f + 2f * Math.max(0f, Math.min(1f, strength));
        switch (easing) {
            case IN:
                return (float) Math.pow(t, power);
            case OUT:
                return 1f - (float) Math.pow(1f - t, power);
            case IN_OUT:
            case CARTWHEEL_CW:
            case CARTWHEEL_CCW:
                return Interpolator.ease(t, strength);
            default:
                return t;
        }
    }

    /**
     * Overshoots the end and settles there, swinging 'frequency' times over the tween with an
     * amplitude that dies away as (1 - t)^3: 0 at t 0 and 1 at t 1.
     */
    public static float frequencyCurve(float t, float frequency) {
        t = Math.max(0f, Math.min(1f, t));
        float decay = (float) Math.pow(1f - t, 3);
        return 1f - decay * (float) Math.cos(2.0 * Math.PI * frequency * t);
    }

    /**
     * A file or folder of the installed pack packName: 1 the pack folder, 2 its items, 3 its
     * backgrounds, 4 its logo, 5 its manifest, 6 its meta, 7 its fonts.
     */
    public static String packPath(int part, String packName) {
        switch (part) {
            case 2:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.ITEMS);
            case 3:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.BGS);
            case 4:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.THUMB);
            case 5:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST);
            case 6:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.META);
            case 7:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.PACK) + "/fonts";
            default:
                return ExternalPack.getPath(packName, ExternalPack.ASSET.PACK);
        }
    }
}
