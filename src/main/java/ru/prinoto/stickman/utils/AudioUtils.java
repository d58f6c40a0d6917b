package ru.prinoto.stickman.utils;

public class AudioUtils {

    /**
     * Music file extensions the sound maker can pick, lower case with the dot, as the file picker
     * compares them.
     */
    public static final String[] SUPPORTED_FORMATS = {".mp3", ".ogg", ".wav"};
}
