/*
 * Immutable record of one background auto-tween span between two frame ids within a numbered
 * segment, with easing and an optional free-form params map. The two static helpers write and read
 * the one parameter this code knows, "shakeFrequency".
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import easing.EasingType;

/**
 * Persistable auto-tween span of a background between two frames.
 */
@Keep
public final class BackgroundTweenStorage$BackgroundAutoTweenPersistedSpan {
    public final String ownerType;
    public final int segmentNumber;
    public final int fromFrameId;
    public final int toFrameId;
    public final String bgName;
    public final EasingType easingType;
    public final float easingStrength;

    /**
     * Null when the span has no extra parameters. Values are untyped, so readers must check their
     * type, as paramsShakeFrequency does.
     */
    @Nullable
    public final Map<String, ?> params;

    public BackgroundTweenStorage$BackgroundAutoTweenPersistedSpan(String ownerType, int segmentNumber, int fromFrameId,
                                            int toFrameId, String bgName, EasingType easingType,
                                            float easingStrength, @Nullable Map<String, ?> params) {
        this.ownerType = ownerType;
        this.segmentNumber = segmentNumber;
        this.fromFrameId = fromFrameId;
        this.toFrameId = toFrameId;
        this.bgName = bgName;
        this.easingType = easingType;
        this.easingStrength = easingStrength;
        this.params = params;
    }

    public static Map<String, Float> paramsForShakeFrequency(float shakeFrequency) {
        // A single-entry, insertion-ordered map in the shape that paramsShakeFrequency reads back.
        Map<String, Float> m = new LinkedHashMap<>();
        m.put("shakeFrequency", shakeFrequency);
        return m;
    }

    /**
     * Returns 6 when params is null, the key is absent, or the value is not a Number. For example,
     * a stored Double 2.5 gives 2.5f, while a String "2.5" gives 6.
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
