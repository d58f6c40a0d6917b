/*
 * Plain record, kept by @Keep, linking a key to its TextLine source, a file name and a viseme
 * string; the constructor assigns all four fields.
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;

import lansatro.test_sound.net.TextLine;

@Keep
class AudioHelper$SpeechCacheEntry {
    TextLine src;
    String key;
    String filename;
    String viseme;

    public AudioHelper$SpeechCacheEntry(String key, TextLine src, String filename, String viseme) {
        this.key = key;
        this.filename = filename;
        this.viseme = viseme;
        this.src = src;
    }
}
