package ru.prinoto.stickman.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;

public class AudioUtils {

    /**
     * Music file extensions the sound maker can pick, lower case with the dot, as the file picker
     * compares them.
     */
    public static final String[] SUPPORTED_FORMATS = {".mp3", ".ogg", ".wav"};

    /**
     * The sound's length in milliseconds as its file declares it; 0 when the file does not say.
     */
    public static long durationOf(File file) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }
}
