/*
 * Plain record, kept by @Keep, pairing a key with a file name and a duration in milliseconds.
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;

@Keep
class AudioHelper$PaletteEntry {
    String key;
    String filename;
    long durationMs;

    public AudioHelper$PaletteEntry(String key, String filename, long durationMs) {
        this.key = key;
        this.filename = filename;
        this.durationMs = durationMs;
    }
}
