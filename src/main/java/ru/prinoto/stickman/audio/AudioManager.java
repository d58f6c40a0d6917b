/*
 * Wraps the BASS audio library in a lazily created singleton that plays music files and recorded
 * voice and records voice into an AudioData buffer. The constructor starts output at the low rate,
 * falling back to the normal one, then starts recording; createAudioData stamps the chosen rate on
 * new objects. One playback handle and one recording handle are kept, with 0 meaning idle;
 * startAtTime stops the active one, then plays or records from a millisecond offset by mode, and
 * the stop methods reset the handles. Other methods load audio from zip archives and write buffers
 * or music files to streams.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.un4seen.bass.BASS;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.StickmanApp;

public class AudioManager {

    static final int NORMAL_RATE = 44100;
    static final int LOW_RATE = 22050;

    /**
     * Set by the constructor; stays 0 when neither rate starts, and createAudioData then hands out
     * rate 0.
     */
    private static int sSupportedRate;

    private String TAG = "AudioManager";
    private int mPlaybackChan;
    private int mRecChan;

    private static AudioManager sInstance;

    /**
     * Recording init runs only after output starts; a recording failure shows a toast but keeps
     * the output device.
     */
    private AudioManager() {
        if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
            Log.i(TAG, "using " + LOW_RATE);
            sSupportedRate = LOW_RATE;

        } else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
            Log.i(TAG, "using " + NORMAL_RATE);
            sSupportedRate = NORMAL_RATE;
        } else {
            Log.e(TAG, "Can't initialize audio device");
            return;
        }

        if (!BASS.BASS_RecordInit(-1)) {
            error("Can't initialize recording device");
            return;
        }
    }

    public static AudioData createAudioData() {
        AudioData ad = new AudioData();
        // use supported rate by default
        ad.mRate = sSupportedRate;

        return ad;
    }

    /**
     * Reuses a file already in the music folder, otherwise copies the asset of the same name
     * there. Because the file is created before the copy, a copy that throws leaves it in place
     * and later calls return it without copying.
     */
    public static String ensureEmbeddedSong(String name) throws IOException {
        File f = new File(StickmanApp.MUSIC, name + ".ogg");
        if (!f.exists()) {
            f.createNewFile();
            IOUtils.copy(StickmanApp.sInstance.getAssets().open("music/" + name + ".ogg"), new FileOutputStream(f));
        }
        return f.getAbsolutePath();
    }

    private void error(String msg) {
        Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_LONG).show();
    }

    public static synchronized AudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioManager();
        }
        return sInstance;
    }

    /**
     * Returns an empty string unless the mode is music and the file exists.
     */
    public static String getMusicFormat(AudioData ad) {
        if (ad.mMode == AudioData.MODE.MUSIC && ad.isValid()) {
            Pattern p = Pattern.compile("");
            Matcher m = p.matcher(ad.mMusicPath);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    public static String getMusicFullPath(AudioData ad) {
        return ad.mMusicPath;
    }

    //startPlay at given position
    private void startPlayMusic(long startAt, AudioData ad) {
        // The guard keeps an existing stream; startAtTime clears the handle through stopAll before
        // calling here.
        if (mPlaybackChan == 0) {
            mPlaybackChan = BASS.BASS_StreamCreateFile(ad.mMusicPath, 0, 0, 0);
            if (mPlaybackChan == 0) {
                error("Couldn't start playing");
                return;
            }
            BASS.BASS_ChannelPlay(mPlaybackChan, true);
            // The offset goes from milliseconds to seconds (2500 ms is 2.5 s) and then to the
            // stream's byte position, set after playback starts.
            long pos = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, startAt / 1000d);
            BASS.BASS_ChannelSetPosition(mPlaybackChan, pos, 0);
        }
    }

    private void startPlayVoice(AudioData ad, long startAt) {
        if (mPlaybackChan == 0) {

            ad.mRecBuf.position(0);
            // Plays the whole buffer up to its limit as an in-memory file, header included.
            mPlaybackChan = BASS.BASS_StreamCreateFile(ad.mRecBuf, 0, ad.mRecBuf.limit(), 0);
            if (mPlaybackChan == 0) {
                error("Couldn't start playing");
                return;
            }
            BASS.BASS_ChannelPlay(mPlaybackChan, true);
            int pos = (int) BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, startAt / 1000d);
            // The seek adds the 44 header bytes to the byte position computed for the offset.
            BASS.BASS_ChannelSetPosition(mPlaybackChan, pos + AudioData.WAV_HEADER_LENGTH, 0);
        }
    }

    // it is actually startAt
    private void startRecording(final AudioData ad, long from) {

        // from is a millisecond offset; the buffer must already be allocated, since both the
        // callback and the final seek use it.
        if (mRecChan == 0) {
            mRecChan = BASS.BASS_RecordStart(ad.mRate, 1, 0, (handle, buffer, length, user) -> {
                    // Each recorded chunk is copied into the buffer; returning false ends the
                    // recording once a chunk plus one byte would not fit: with capacity 66195 and
                    // position 66000, a 200-byte chunk gives 66201 and stops.
                    if (ad.mRecBuf.position() + buffer.capacity() + 1 > ad.mRecBuf.capacity()) {
                        return false;
                    }
                    ad.mRecBuf.put(buffer);
                    return true;
            }, 0);

            if (mRecChan == 0) {
                error("Couldn't start recording");
                return;
            }
        }
        // Moves the write position to the offset's byte position plus the header, so new samples
        // overwrite the buffer from that time on.
        int pos = (int) BASS.BASS_ChannelSeconds2Bytes(mRecChan, from/1000d);
        ad.mRecBuf.position(pos + AudioData.WAV_HEADER_LENGTH);
    }

    public void destroy() {
        BASS.BASS_RecordFree();
        BASS.BASS_Free();
    }

    public boolean hasMusicSelected(AudioData ad) {
        return ad.mMusicPath != null;
    }

    public boolean hasNothing(AudioData ad) {
        return ad.isEmpty();
    }

    public boolean hasVoiceRecorded(AudioData ad) {
        return ad.isVoice() && ad.isValid();
    }

    /**
     * Only the stop methods clear the handles, so this stays true after a stream ends on its own
     * until one of them runs.
     */
    public boolean isPlayingOrRecording() {
        return mRecChan != 0 || mPlaybackChan != 0;
    }

    /**
     * setModeMusic throws IllegalStateException if the unpacked file is not found at MUSIC/path.
     */
    public void loadMusicFromArchive(String zipName, String path, AudioData ad) throws IOException {
        ZipUtils.unpack(zipName, path, StickmanApp.MUSIC);
        setModeMusic(ad, StickmanApp.MUSIC + "/" + path);
    }

    public void loadRecordedVoice(AudioData ad, String zipPath, String entryPath) throws IOException {
        // ms of 0 skips allocation here; the buffer is sized to the entry below.
        setModeVoice(ad, true, 0);
        ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(zipPath, entryPath);

        // dataOnly sizes the buffer to exactly the entry bytes, and the put from position 0
        // replaces the generated header with the entry's own bytes; the position then sits just
        // past the header.
        ad.initRecordBuffer(baos.size(), true);
        ad.mRecBuf.position(0);
        ad.mRecBuf.put(baos.toByteArray());
        ad.mRecBuf.position(AudioData.WAV_HEADER_LENGTH);
    }

    /**
     * Writes the whole buffer from position 0 to its limit into a file named with the current time
     * in milliseconds, returning its absolute path, or null on IOException.
     */
    public String saveVoice(AudioData ad, File dir) {
        File voice = new File(dir, "voice" + System.currentTimeMillis() + ".wav");

        try {
            voice.createNewFile();
            FileChannel buf = new FileOutputStream(voice).getChannel();
            ad.mRecBuf.position(0);
            buf.position(0);
            buf.write(ad.mRecBuf);
            buf.close();

            return voice.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setModeMusic(AudioData ad, String path) {
        // A null path throws NullPointerException in the File constructor before checkState runs;
        // a missing file throws IllegalStateException. Switching to music drops any voice buffer.
        Preconditions.checkNotNull(ad);
        Preconditions.checkState(new File(path).exists(), "path is either null or doesn't exists");

        ad.mMusicPath = path;
        ad.mRecBuf = null;
        ad.mMode = AudioData.MODE.MUSIC;
    }

    public void setModeNoAudio(AudioData ad) {
        // Stops the active channel before the fields are cleared.
        stopAll();
        ad.mMusicPath = null;
        ad.mRecBuf = null;
        ad.mMode = AudioData.MODE.NO;
    }

    public void setModeVoice(AudioData ad, boolean allocate, long ms) {
        Preconditions.checkState(true, "voice recording is turned off");

        // An existing buffer is kept unless allocate is true and ms is positive, in which case a
        // new one sized for ms replaces it.
        ad.mMusicPath = null;
        ad.mMode = AudioData.MODE.VOICE;
        if (allocate && ms > 0) {
            ad.initRecordBuffer(ms);
        }
    }

    /**
     * time is in milliseconds; forRec matters only in voice mode, where it picks recording over
     * playback.
     */
    public void startAtTime(AudioData ad, long time, boolean forRec) {
        stopAll();

        switch (ad.mMode) {
            case NO:
                break;
            case MUSIC:
                startPlayMusic(time, ad);
                break;
            case VOICE:
                if (forRec) {
                    startRecording(ad, time);
                } else {
                    startPlayVoice(ad, time);
                }
                break;
        }
    }

    public void stopAll() {
        // Recording takes precedence: when both handles are set, only recording is stopped and the
        // playback handle stays.
        if (mRecChan != 0) {
            stopRecording();
        } else if (mPlaybackChan != 0) {
            stopPlaying();
        }
    }

    public void stopPlaying() {
        BASS.BASS_ChannelStop(mPlaybackChan);
        mPlaybackChan = 0;
    }

    public void stopRecording() {
        BASS.BASS_ChannelStop(mRecChan);
        mRecChan = 0;
    }

    public void writeAudioBuffer(final OutputStream os, AudioData ad) throws IOException {
        // Stops the recording channel without clearing mRecChan, then writes the buffer from
        // position 0 to its limit.
        BASS.BASS_ChannelStop(mRecChan);
        ad.mRecBuf.position(0);
        Channels.newChannel(os).write(ad.mRecBuf);
        Log.e(TAG, "writing buffer: " + ad.mRecBuf.capacity());
    }

    public void writeAudioBuffer(AudioData ad, final OutputStream os) throws IOException {
        BASS.BASS_ChannelStop(mRecChan);
        // Delegates after the same stop, so the channel is stopped twice.
        writeAudioBuffer(os, ad);
    }

    public void writeMusic(OutputStream os, AudioData ad) throws IOException {
        // Copies the music file's bytes unchanged to the stream.
        IOUtils.copyLarge(new FileInputStream(ad.mMusicPath), os);
    }

    @Deprecated
    public void writeMusic(AudioData ad, OutputStream os) throws IOException {
        writeMusic(os, ad);
    }
}
