/*
 * Holds one clip's audio state: a mode of none, music or voice, a music file path, a 16-bit PCM
 * buffer behind a 44-byte WAV header for voice, and the sample rate. AudioManager sets these
 * fields, sizes the buffer through initRecordBuffer, and fills or reads it while recording and
 * playing. copy gives a separate voice buffer, while thriftyClone shares the buffer with the
 * original.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioData {

    public enum MODE {
        NO, MUSIC, VOICE
    }

    private String TAG = "stickman." + getClass().getName();

    public MODE mMode = MODE.NO;
    public String mMusicPath;
    public ByteBuffer mRecBuf;
    public int mRate = AudioManager.NORMAL_RATE; // current rate
    public static final int WAV_HEADER_LENGTH = 44;

    public AudioData() {

    }

    /**
     * Copies source from its start up to its limit into target, allocating a heap buffer of
     * exactly that size when target is null, and returns target flipped to position 0. Because
     * rewind runs before the position is saved, the source is left at position 0 with its limit
     * kept.
     */
    private ByteBuffer deepCopy(ByteBuffer source, ByteBuffer target) {
        source.rewind(); // Copy from the beginning

        int oldPosition = source.position();
        final int oldLimit = source.limit();

        if (target == null) {
            target = ByteBuffer.allocate(source.remaining());
        }

        target.put(source);
        target.flip();

        source.position(oldPosition);
        source.limit(oldLimit);

        return target;
    }



    /**
     * Voice data gets its own buffer, so later writes to either object don't reach the other; a
     * voice object with a null buffer makes deepCopy throw NullPointerException.
     */
    public AudioData copy() {
        AudioData result = new AudioData();
        result.mMode = mMode;
        result.mRate = mRate;
        if (result.isVoice()) {
            result.mRecBuf = deepCopy(mRecBuf, null);
        } else if (result.isMusic()) {
            result.mMusicPath = mMusicPath;
        }
        return result;
    }

    /**
     * length counts sample bytes; unless dataOnly is true, 44 more bytes are reserved for the
     * header, whose values describe mono 16-bit PCM with byte rate mRate * 2.
     */
    void initRecordBuffer(int length, boolean dataOnly) {
        Log.d(TAG, "Allocated " + length + " for audio buffer");
        mRecBuf = ByteBuffer.allocateDirect(length + (dataOnly ? 0 : WAV_HEADER_LENGTH));
        mRecBuf.order(ByteOrder.LITTLE_ENDIAN);
        mRecBuf.position(0);
        //assemble wav header
        mRecBuf.put(new byte[]{});
        mRecBuf.putShort((short)1);
        mRecBuf.putShort((short)1);
        mRecBuf.putInt(mRate);
        mRecBuf.putInt(mRate * 2);
        mRecBuf.putShort((short)2);
        mRecBuf.putShort((short)16);
        mRecBuf.put(new byte[]{});
        // Absolute puts store the size fields: the capacity minus 8 at offset 4 and the capacity
        // minus 44 at offset 40, so capacity 66195 gives 66187 and 66151.
        mRecBuf.putInt(4, mRecBuf.capacity() - 8);
        mRecBuf.putInt(WAV_HEADER_LENGTH - 4, mRecBuf.capacity() - WAV_HEADER_LENGTH);

        mRecBuf.position(0);
    }

    void initRecordBuffer(long length) {
        Log.d(TAG, "Allocated audio buffer for " + length + " msec");
        // Two bytes per sample: 1500 ms at 22050 Hz gives 1.5 * 22050 * 2 = 66150, plus 1 is
        // 66151, and the header makes capacity 66195.
        initRecordBuffer((int)(length / 1000f * mRate * 2) + 1, false);
    }

    public boolean isEmpty() {
        return mMode == MODE.NO;
    }

    public boolean isMusic() {
        return mMode == MODE.MUSIC;
    }

    /**
     * Empty mode counts as valid.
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

    /**
     * The buffer object is shared, so position changes and writes through either object show in
     * both.
     */
    public AudioData thriftyClone() {
        AudioData ad = new AudioData();
        ad.mMode = this.mMode;
        ad.mRate = this.mRate;
        ad.mRecBuf = this.mRecBuf;
        ad.mMusicPath = this.mMusicPath;
        return ad;
    }

    @Override
    public String toString() {
        String s = "";
        if (mMode == MODE.VOICE) {
            s = "voice, buf len: " + (mRecBuf == null ? "null" : mRecBuf.capacity());
        } else if (mMode == MODE.MUSIC) {
            s = "music, path " + mMusicPath;
        }
        return s;
    }
}
