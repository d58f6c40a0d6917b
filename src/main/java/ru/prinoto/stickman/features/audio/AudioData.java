/*
 * Holds one scene's audio, whose mode decides which field matters: a recording buffer for voice or
 * a file path for music. The recording buffer is a direct little-endian buffer that starts with a
 * 44-byte mono 16-bit PCM WAV header at mRate, so it can be written out as a complete WAV file.
 * copy duplicates the voice bytes, while thriftyClone shares them.
 */
package ru.prinoto.stickman.features.audio;

import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioData {

    public enum MODE {
        NO,
        MUSIC,
        VOICE
    }

    /**
     * 12 bytes of RIFF header, a 24-byte fmt chunk and an 8-byte data chunk header.
     */
    public static final int WAV_HEADER_LENGTH = 44;

    private String TAG = "stickman." + getClass().getName();

    public MODE mMode = MODE.NO;
    public int mRate = AudioManager.NORMAL_RATE;

    //// varies ////
    public ByteBuffer mRecBuf;
    public String mMusicPath;

    /**
     * Copies the buffer from index 0 to its limit. orig ends at position 0, because the position
     * is saved after the rewind, and its limit is unchanged. A new target is a heap buffer with
     * default byte order, and a supplied target must have room.
     */
    private ByteBuffer deepCopy(ByteBuffer orig, ByteBuffer tgt) {
        orig.rewind();
        int pos = orig.position();
        int limit = orig.limit();
        tgt = tgt == null ? ByteBuffer.allocate(orig.remaining()) : tgt;
        tgt.put(orig);
        tgt.flip();
        orig.position(pos);
        orig.limit(limit);
        return tgt;
    }

    public AudioData copy() {
        AudioData tgt = new AudioData();
        tgt.mMode = mMode;
        tgt.mRate = mRate;
        // Voice copies the bytes, music copies the path, and NO copies neither.
        if (tgt.isVoice()) {
            tgt.mRecBuf = deepCopy(mRecBuf, null);
        } else if (tgt.isMusic()) {
            tgt.mMusicPath = mMusicPath;
        }
        return tgt;
    }

    void initRecordBuffer(int buflen, boolean park) {
        Log.d(TAG, "Allocated " + buflen + " for audio buffer");
        // With park set, no header room is added, because the caller's length already covers a
        // full WAV file whose bytes will overwrite this header.
        mRecBuf = ByteBuffer.allocateDirect(buflen + (park ? 0 : WAV_HEADER_LENGTH));
        mRecBuf.order(ByteOrder.LITTLE_ENDIAN);
        mRecBuf.position(0);

        // WAV header
        byte[] riff = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0};
        // The RIFF size field is left zero and patched below. It is followed by format 1 (PCM),
        // one channel, the rate, a byte rate of rate×2, a block align of 2 and 16 bits per sample.
        mRecBuf.put(riff);
        mRecBuf.putShort((short) 1);
        mRecBuf.putShort((short) 1);
        mRecBuf.putInt(mRate); // frequency
        mRecBuf.putInt(mRate * 16 * 1 / 8);
        mRecBuf.putShort((short) (1 * 16 / 8));
        mRecBuf.putShort((short) 16);
        byte[] data = {'d', 'a', 't', 'a'};
        mRecBuf.put(data);

        // RIFF size is the total minus 8 and data size is the total minus 44. For 44100 Hz and
        // 1000 ms, a capacity of 88245 gives 88237 and 88201.
        mRecBuf.putInt(4, mRecBuf.capacity() - 8);
        mRecBuf.putInt(40, mRecBuf.capacity() - 44);

        mRecBuf.position(0);
    }

    void initRecordBuffer(long durationMsec) {
        Log.d(TAG, "Allocated audio buffer for " + durationMsec + " msec");
        // Two bytes per mono 16-bit sample, plus 1 for truncation. For 1000 ms at 44100 Hz this
        // gives 88200 + 1 = 88201.
        int buffLen = ((int)((float)durationMsec / 1000.0f * mRate * 2)) + 1;
        initRecordBuffer(buffLen, false);
    }

    public boolean isEmpty() {
        return mMode == MODE.NO;
    }

    public boolean isMusic() {
        return mMode == MODE.MUSIC;
    }

    /**
     * NO counts as valid, and a music path must exist on disk.
     */
    public boolean isValid() {
        if (mMode == MODE.VOICE) {
            return mRecBuf != null && mRecBuf.capacity() > 0;
        } else if (mMode == MODE.MUSIC) {
            return mMusicPath != null && new File(mMusicPath).exists();
        }
        return true;
    }

    public boolean isVoice() {
        return mMode == MODE.VOICE;
    }

    // be careful only clone immutables here!
    public AudioData thriftyClone() {
        AudioData tgt = new AudioData();
        tgt.mMode = mMode;
        tgt.mRate = mRate;
        tgt.mRecBuf = mRecBuf;
        tgt.mMusicPath = mMusicPath;
        return tgt;
    }

    @Override
    public String toString() {
        if (mMode == MODE.VOICE) {
            return "voice, buf len: " + (mRecBuf == null ? "null" : mRecBuf.capacity());
        } else if (mMode == MODE.MUSIC) {
            return "music, path " + mMusicPath;
        }
        // An empty string is returned for NO mode.
        return "";
    }

}
