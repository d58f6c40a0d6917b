/*
 * Wraps one MediaRecorder at a time that captures the microphone to an MPEG-4 container. It notes
 * the start on the elapsed-realtime clock so that stop can return the length. discard can be
 * called at any point and also deletes the output file. The public recording flag is read
 * elsewhere to tell whether a recording is running.
 */
package audioclips;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into an AAC file while the record button is held.
 */
public class VoiceRecorder {

    public boolean recording;
    public File outputFile;

    private MediaRecorder mRecorder;
    private long mStartedAt;

    public void start(File output) throws IOException {
        // Starting over a running recording first ends it and deletes its file.
        if (recording) {
            discard();
        }
        MediaRecorder r = new MediaRecorder();
        r.setAudioSource(MediaRecorder.AudioSource.MIC);
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        r.setOutputFile(output.getAbsolutePath());
        try {
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            // A recorder that fails to prepare or start is released before the error passes on,
            // and none of the fields are set.
            r.release();
            throw e;
        }
        mRecorder = r;
        outputFile = output;
        mStartedAt = SystemClock.elapsedRealtime();
        recording = true;
    }

    /**
     * Ends the recording and gives its length in milliseconds. Throws IllegalStateException when
     * the recorder had nothing to write.
     */
    public long stop() {
        if (!recording) {
            throw new IllegalStateException("not recording");
        }
        // The flag and the field are cleared before stop is called, so even a failing stop leaves
        // the object ready for a new start.
        recording = false;
        long length = SystemClock.elapsedRealtime() - mStartedAt;
        MediaRecorder r = mRecorder;
        mRecorder = null;
        try {
            r.stop();
        } catch (RuntimeException e) {
            throw new IllegalStateException("recording too short", e);
        } finally {
            r.release();
        }
        return length;
    }

    /**
     * Ends the recording and throws its file away.
     */
    public void discard() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException ignored) {
            }
            mRecorder.release();
            mRecorder = null;
        }
        recording = false;
        // The output file is deleted even after a completed stop, since outputFile is not cleared
        // by stop.
        if (outputFile != null) {
            outputFile.delete();
            outputFile = null;
        }
    }
}
