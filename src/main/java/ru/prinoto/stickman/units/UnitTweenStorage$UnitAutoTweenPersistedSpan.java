/*
 * Immutable record of one unit's auto-tween span between two frame ids, naming the unit and
 * holding easing, an optional params map and the TweenChannel it affects. The shorter constructor
 * delegates with TweenChannel.BOTH. The static helpers build and read a params map whose only
 * known key is "shakeFrequency".
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import easing.EasingType;

/**
 * Persistable auto-tween span of one unit between two frames.
 */
@Keep
public final class UnitTweenStorage$UnitAutoTweenPersistedSpan {
    public final String ownerType;
    /**
     * Spans are keyed by unit name; unlike the camera and background spans, there is no segment
     * number.
     */
    public final String unitName;
    public final int fromFrameId;
    public final int toFrameId;
    public final EasingType easingType;
    public final float easingStrength;
    @Nullable
    public final Map<String, ?> params;
    public final TweenChannel channel;

    /**
     * Spans built without a channel apply to TweenChannel.BOTH.
     */
    public UnitTweenStorage$UnitAutoTweenPersistedSpan(String ownerType, String unitName, int fromFrameId, int toFrameId,
                                      EasingType easingType, float easingStrength,
                                      @Nullable Map<String, ?> params) {
        this(ownerType, unitName, fromFrameId, toFrameId, easingType, easingStrength, params,
                TweenChannel.BOTH);
    }

    public UnitTweenStorage$UnitAutoTweenPersistedSpan(String ownerType, String unitName, int fromFrameId, int toFrameId,
                                      EasingType easingType, float easingStrength,
                                      @Nullable Map<String, ?> params, TweenChannel channel) {
        this.ownerType = ownerType;
        this.unitName = unitName;
        this.fromFrameId = fromFrameId;
        this.toFrameId = toFrameId;
        this.easingType = easingType;
        this.easingStrength = easingStrength;
        this.params = params;
        this.channel = channel;
    }

    /**
     * A single-entry, insertion-ordered map in the shape that paramsShakeFrequency reads back.
     */
    public static Map<String, Float> paramsForShakeFrequency(float shakeFrequency) {
        Map<String, Float> m = new LinkedHashMap<>();
        m.put("shakeFrequency", shakeFrequency);
        return m;
    }

    /**
     * Returns 6 when params is null, the key is missing, or the value is not a Number. For
     * example, a stored Double 1.5 returns 1.5f.
     */
    public static float paramsShakeFrequency(@Nullable Map<String, ?> params) {
        if (params == null) {
            return 6f;
        }
        Object v = params.get("shakeFrequency");
        if (v instanceof Number) {
            return ((Number) v).floatValue();
        }
        return 6f;
    }
}
