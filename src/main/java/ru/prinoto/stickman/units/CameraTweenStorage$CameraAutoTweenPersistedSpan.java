/*
 * Immutable record of one camera auto-tween span between two frame ids within a numbered segment.
 * It holds easing, an optional shakeFrequency, an optional params map and the TweenChannel it
 * affects. The shorter constructor delegates with TweenChannel.BOTH. The static helpers build and
 * read a params map holding "shakeFrequency", which defaults to 6.
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import easing.EasingType;

/**
 * Persistable auto-tween span of the camera between two frames.
 */
@Keep
public final class CameraTweenStorage$CameraAutoTweenPersistedSpan {
    public final String ownerType;
    public final int segmentNumber;
    public final int fromFrameId;
    public final int toFrameId;
    public final EasingType easingType;
    public final float easingStrength;
    /**
     * Boxed and nullable, and kept apart from params. The static helpers read only params, never
     * this field.
     */
    public final Float shakeFrequency;
    @Nullable
    public final Map<String, ?> params;
    public final TweenChannel channel;

    /**
     * Spans built without a channel apply to TweenChannel.BOTH.
     */
    public CameraTweenStorage$CameraAutoTweenPersistedSpan(String ownerType, int segmentNumber, int fromFrameId, int toFrameId,
                                        EasingType easingType, float easingStrength,
                                        @Nullable Float shakeFrequency, @Nullable Map<String, ?> params) {
        this(ownerType, segmentNumber, fromFrameId, toFrameId, easingType, easingStrength, shakeFrequency,
                params, TweenChannel.BOTH);
    }

    public CameraTweenStorage$CameraAutoTweenPersistedSpan(String ownerType, int segmentNumber, int fromFrameId, int toFrameId,
                                        EasingType easingType, float easingStrength,
                                        @Nullable Float shakeFrequency, @Nullable Map<String, ?> params,
                                        TweenChannel channel) {
        this.ownerType = ownerType;
        this.segmentNumber = segmentNumber;
        this.fromFrameId = fromFrameId;
        this.toFrameId = toFrameId;
        this.easingType = easingType;
        this.easingStrength = easingStrength;
        this.shakeFrequency = shakeFrequency;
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
     * Returns 6 for a null map, a missing key or a non-Number value. For example, a stored Integer
     * 3 returns 3f, and a String "3" returns 6.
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
