/*
 * Checks the easing curves by sampled values. Every basic curve starts at 0 and ends at 1,
 * strength controls how much it bends, and the elastic curve overshoots before settling.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import easing.EasingType;

public class EasingCurvesTest {

    @Test
    public void curvesStartAtZeroEndAtOneAndBendByStrength() {
        for (EasingType type : new EasingType[]{EasingType.NO, EasingType.IN, EasingType.OUT, EasingType.IN_OUT}) {
            assertEquals(type.name(), 0f, EasingCurvesKt.ease(type, 0f, 1f), 1e-6f);
            assertEquals(type.name(), 1f, EasingCurvesKt.ease(type, 1f, 1f), 1e-6f);
        }
        // At strength 1 the values follow a cubic: 0.5 cubed is 0.125, OUT mirrors it to 1 −
        // 0.125, and IN_OUT at 0.25 gives 4 × 0.25³ = 0.0625.
        assertEquals(0.125f, EasingCurvesKt.ease(EasingType.IN, 0.5f, 1f), 1e-6f);
        assertEquals(0.875f, EasingCurvesKt.ease(EasingType.OUT, 0.5f, 1f), 1e-6f);
        assertEquals(0.0625f, EasingCurvesKt.ease(EasingType.IN_OUT, 0.25f, 1f), 1e-6f);
        assertEquals(0.5f, EasingCurvesKt.ease(EasingType.IN_OUT, 0.5f, 1f), 1e-6f);
        // Strength 0 leaves the input unchanged, and an input past 1 is clamped to 1.
        assertEquals(0.3f, EasingCurvesKt.ease(EasingType.IN, 0.3f, 0f), 1e-6f);
        assertEquals(1f, EasingCurvesKt.ease(EasingType.IN, 1.5f, 1f), 1e-6f);
    }

    @Test
    public void elasticOvershootsAndSettles() {
        assertEquals(0f, EasingCurvesKt.frequencyCurve(0f, 6f), 1e-6f);
        assertEquals(1f, EasingCurvesKt.frequencyCurve(1f, 6f), 1e-6f);
        // With frequency 6, the curve is already above 1 one twelfth of the way in.
        assertTrue(EasingCurvesKt.frequencyCurve(1f / 12f, 6f) > 1f);
        assertTrue(EasingCurvesKt.isFrequencyBased(EasingType.ELASTIC));
        assertFalse(EasingCurvesKt.isFrequencyBased(EasingType.SHAKE_X));
        assertTrue(EasingCurvesKt.isCartwheel(EasingType.CARTWHEEL_CCW));
        assertFalse(EasingCurvesKt.isCartwheel(EasingType.IN_OUT));
    }
}
