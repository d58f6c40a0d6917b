/*
 * Plain record, kept by @Keep, of an audio clip's key, file name, frame index and duration in
 * milliseconds, plus colorIndex and volume, which are boxed so they can be null.
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;

@Keep
class AudioHelper$ClipEntry {
    long durationMs;
    Integer colorIndex;
    Float volume;
    String key;
    int frameIndex;
    String filename;

    public AudioHelper$ClipEntry(String key, int frameIndex, String filename, long durationMs, Integer colorIndex, Float volume) {
        this.key = key;
        this.frameIndex = frameIndex;
        this.filename = filename;
        this.durationMs = durationMs;
        this.colorIndex = colorIndex;
        this.volume = volume;
    }
}
