package ru.prinoto.stickman.units;

/**
 * Which part of the motion an auto-tween span drives.
 */
public enum TweenChannel {
    BOTH
}
