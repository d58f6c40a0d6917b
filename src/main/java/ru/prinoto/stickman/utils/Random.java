/*
 * A static coin flip: half() is true when a uniform float falls below 0.5.
 */
package ru.prinoto.stickman.utils;

public class Random {
    private static java.util.Random gen = new java.util.Random();
    public static boolean half() {
        return gen.nextFloat() < 0.5;
    }
}
