/*
 * Mutable pair of an index and a speed value; the second constructor copies both fields from
 * another instance into a new one.
 */
package ru.prinoto.stickman.units.speed;

import androidx.annotation.Keep;

@Keep
public class SpeedPoint {
    public int index;
    public float speedValue;

    public SpeedPoint(int index, float speedValue) {
        this.index = index;
        this.speedValue = speedValue;
    }

    public SpeedPoint(SpeedPoint sp) {
        this(sp.index, sp.speedValue);
    }
}
