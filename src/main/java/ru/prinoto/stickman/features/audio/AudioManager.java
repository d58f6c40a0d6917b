/*
 * A process-wide singleton over the BASS library that records into and plays from AudioData
 * objects. Output is initialised at 22050 Hz, or 44100 Hz if that fails, and the chosen rate is
 * stamped onto every new AudioData. One recording handle and one playback handle are kept, with 0
 * meaning idle. startAtTime stops any activity and then records or plays from a millisecond
 * offset. Further helpers move music and voice between zip archives, project files and streams,
 * and switch an AudioData between modes.
 */
package ru.prinoto.stickman.features.audio;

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

/**
 * Действия с аудио
 *
 */
public class AudioManager {

    static final int LOW_RATE = 22050;
    static final int NORMAL_RATE = 44100;

    private String TAG = "AudioManager";

    /**
     * BASS channel handles; 0 means no recording or playback is active, and the start methods
     * create a channel only when the handle is 0.
     */
    private int mRecChan;
    private int mPlaybackChan;

    /**
     * Stays 0 until the first getInstance, and also if both output initialisations fail.
     */
    static private int sSupportedRate;

    private static AudioManager sInstance;

    /**
     * The lower rate is tried first. If recording init fails, a toast is shown but the instance is
     * still kept.
     */
    private AudioManager() {
        if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
            sSupportedRate = LOW_RATE;
            Log.i(TAG, "using " + LOW_RATE);
        } else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
            sSupportedRate = NORMAL_RATE;
            Log.i(TAG, "using " + NORMAL_RATE);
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
        ad.mRate = sSupportedRate;
        return ad;
    }

    /**
     * Copies the bundled asset music/<name>.ogg into the music folder only when that file is
     * absent; an existing file is reused whatever its content.
     */
    public static String ensureEmbeddedSong(String name) throws IOException {
        File songWav = new File(StickmanApp.MUSIC, name + ".ogg");
        if (!songWav.exists()) {
            songWav.createNewFile();
            IOUtils.copy(
                    StickmanApp.sInstance.getAssets().open("music/" + name + ".ogg"),
                    new FileOutputStream(songWav)
            );
        }

        return songWav.getAbsolutePath();
    }

    private void error(String err) {
        Toast.makeText(StickmanApp.sInstance, err, Toast.LENGTH_LONG).show();
    }

    public synchronized static AudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioManager();
        }
        return sInstance;
    }

    public static String getMusicFormat(AudioData ad) {
        if (ad.mMode == AudioData.MODE.MUSIC && ad.isValid()){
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

    /**
     * Does nothing if playback is already running. Play starts first and then seeks, so 1500 ms
     * seeks to the byte offset of 1.5 seconds of decoded audio.
     */
    private void startPlayMusic(long ms, AudioData ad) {
        if (mPlaybackChan == 0) {
            mPlaybackChan = BASS.BASS_StreamCreateFile(ad.mMusicPath, 0, 0, 0);

            if (mPlaybackChan == 0) {
                error("Couldn't start playing");
            }
            else {
                BASS.BASS_ChannelPlay(mPlaybackChan, true);
                long pos = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, (double) ms / 1000.0);
                BASS.BASS_ChannelSetPosition(mPlaybackChan, pos, 0);
            }
        }
    }

    /**
     * Начать воспроизведение записи
     */
    private void startPlayVoice(AudioData ad, long ms) {
        // A memory stream is created over the whole buffer from 0 to its limit. For a mono 16-bit
        // 44100 Hz stream, 1000 ms is 88200 bytes, plus the 44-byte header gives 88244.
        if (mPlaybackChan == 0) {
            ad.mRecBuf.position(0);

            mPlaybackChan = BASS.BASS_StreamCreateFile(ad.mRecBuf, 0, ad.mRecBuf.limit(), 0);

            if (mPlaybackChan == 0) {
                error("Couldn't start playing");
            }
            else {
                BASS.BASS_ChannelPlay(mPlaybackChan, true);
                int pos = (int) BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, (double) ms / 1000.0);
                pos += 44;
                BASS.BASS_ChannelSetPosition(mPlaybackChan, pos, 0);
            }
        }

    }

    /**
     * Records mono at the AudioData's rate. Each block the callback receives is appended at the
     * buffer's current position.
     */
    private void startRecording(AudioData ad, long frameNumMsec) {

        if (mRecChan == 0) {
            mRecChan = BASS.BASS_RecordStart(ad.mRate, 1, 0, (handle, buffer, length, user) -> {
                // A block must leave at least one byte free: with capacity 88245, position 88000
                // and a 300-byte block, 88301 exceeds capacity and returning false tells BASS to
                // stop recording.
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

        // Moves the write position to the header plus the bytes for the offset, so 500 ms at 22050
        // Hz mono 16-bit lands at 22050 + 44 = 22094. Recording then overwrites the buffer from
        // that point.
        int pos = (int) BASS.BASS_ChannelSeconds2Bytes(mRecChan, (double) frameNumMsec / 1000.0);
        pos += AudioData.WAV_HEADER_LENGTH;
        ad.mRecBuf.position(pos);
    }

    public void destroy() {
        BASS.BASS_RecordFree();
        BASS.BASS_Free();
    }

    /**
     * Only the path is checked, not the mode.
     */
    public boolean hasMusicSelected(AudioData ad) {
        return ad.mMusicPath != null;
    }

    public boolean hasNothing(AudioData ad) {
        return ad.isEmpty();
    }

    /**
     * Нужно гарантировать что существует запись для сохранения
     */
    public boolean hasVoiceRecorded(AudioData ad) {
        return ad.isVoice() && ad.isValid();
    }

    public boolean isPlayingOrRecording() {
        return mRecChan != 0 || mPlaybackChan != 0;
    }

    /**
     * Both paths are made canonical, so ".." segments resolve before the comparison. Appending the
     * separator rejects the music folder itself and sibling folders that share its name as a
     * prefix, such as "music2".
     */
    private static void checkInsideMusicDir(String path) throws IOException {
        File base = new File(String.valueOf(StickmanApp.MUSIC)).getCanonicalFile();
        File target = new File(base, path).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry is outside of the music folder: " + path);
        }
    }

    /**
     * The entry path is validated before anything is unpacked, then the AudioData is switched to
     * music mode with the extracted file.
     */
    public void loadMusicFromArchive(String archivePath, String path, AudioData ad) throws IOException {
        checkInsideMusicDir(path);
        ZipUtils.unpack(archivePath, path, StickmanApp.MUSIC);
        setModeMusic(ad, StickmanApp.MUSIC + "/" + path);
    }

    /**
     * Passing 0 ms skips allocation in setModeVoice. The buffer is then sized to the whole stored
     * WAV file with no extra header room, and the stored bytes, header included, replace the
     * generated header. The position is left just past the header.
     */
    public void loadRecordedVoice(AudioData ad, String archivePath, String path) throws IOException {
        setModeVoice(ad, true, 0);
        ByteArrayOutputStream bais = ZipUtils.fetchFileAsByteArray(archivePath, path);
        ad.initRecordBuffer(bais.size(), true);
        ad.mRecBuf.position(0);
        ad.mRecBuf.put(bais.toByteArray());
        ad.mRecBuf.position(AudioData.WAV_HEADER_LENGTH);
    }

    /**
     * Сохранит только аудиофайл в папку проекта
     */
    public String saveVoice(AudioData ad, File projectDir) {
        // Writes from position 0 up to the buffer's limit, which is its full capacity for buffers
        // made by initRecordBuffer. The file name carries the current time in milliseconds, and
        // null is returned on an I/O failure.
        File aFile = new File(projectDir, "voice" + System.currentTimeMillis() + ".wav");
        try {
            aFile.createNewFile();
            FileChannel out = new FileOutputStream(aFile).getChannel();
            ad.mRecBuf.position(0);
            out.position(0);
            out.write(ad.mRecBuf);
            out.close();
            return aFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setModeMusic(AudioData ad, String filename) {
        Preconditions.checkNotNull(ad);
        Preconditions.checkState(new File(filename).exists(), "path is either null or doesn't exists");
        // Switching to music drops any recorded buffer.
        ad.mMusicPath = filename;
        ad.mRecBuf = null;
        ad.mMode = AudioData.MODE.MUSIC;
    }

    public void setModeNoAudio(AudioData ad) {
        // Activity is stopped first so no channel keeps using the old buffer or file.
        stopAll();
        ad.mMusicPath = null;
        ad.mRecBuf = null;
        ad.mMode = AudioData.MODE.NO;
    }

    /**
     * A previous buffer is kept unless preAlloc is true and the duration is positive, in which
     * case a fresh buffer sized for that duration plus the header replaces it.
     */
    public void setModeVoice(AudioData ad, boolean preAlloc, long frameLenMsec) {
        Preconditions.checkState(true, "voice recording is turned off");
        ad.mMusicPath = null;
        ad.mMode = AudioData.MODE.VOICE;
        if (preAlloc && frameLenMsec > 0) {
            ad.initRecordBuffer(frameLenMsec);
        }
    }

    /**
     * Any recording or playback is stopped before starting; in NO mode the call only stops.
     */
    public void startAtTime(AudioData ad, long ms, boolean record) {
        stopAll();

        switch (ad.mMode) {
            case VOICE:
                if (record) {
                    startRecording(ad, ms);
                } else {
                    startPlayVoice(ad, ms);
                }
                break;
            case MUSIC:
                startPlayMusic(ms, ad);
                break;
        }
    }

    /**
     * Only one channel is stopped per call, recording first.
     */
    public void stopAll() {
        if (mRecChan != 0) {
            stopRecording();
        } else if (mPlaybackChan != 0) {
            stopPlaying();
        }
    }

    /**
     * Resetting the handle to 0 lets the start methods create a new channel next time.
     */
    public void stopPlaying() {
        BASS.BASS_ChannelStop(mPlaybackChan);
        mPlaybackChan = 0;
    }

    public void stopRecording() {
        BASS.BASS_ChannelStop(mRecChan);
        mRecChan = 0;
    }

    public void writeAudioBuffer(OutputStream os, AudioData ad) throws IOException {
        BASS.BASS_ChannelStop(mRecChan);
        ad.mRecBuf.position(0);
        // The whole buffer, from 0 to its limit, is written, including the WAV header.
        Channels.newChannel(os).write(ad.mRecBuf);
        Log.e(TAG, "writing buffer: " + ad.mRecBuf.capacity());
    }

    public void writeAudioBuffer(AudioData ad, OutputStream os) throws IOException {
        BASS.BASS_ChannelStop(mRecChan);
        writeAudioBuffer(os, ad);
    }

    public void writeMusic(OutputStream os, AudioData ad) throws IOException {
        IOUtils.copyLarge(new FileInputStream(ad.mMusicPath), os);
    }

    @Deprecated
    public void writeMusic(AudioData ad, OutputStream os) throws IOException {
        writeMusic(os, ad);
    }

}
