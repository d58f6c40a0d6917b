// Stand-in for the BASS audio library (com.un4seen.bass), a native device library that is not served:
// the calls AudioManager makes, with channels kept as state (handle, byte rate, length, position,
// playing) and no sound output or microphone input.
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class BASS {

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    private static class Channel {
        long bytesPerSecond;
        long length;
        long position;
        boolean playing;
        RECORDPROC recordProc;
    }

    private static final int DEFAULT_RATE = 44100;
    private static final int DEFAULT_CHANS = 2;

    private static final Map<Integer, Channel> sChannels = new HashMap<>();
    private static int sNextHandle = 1;
    private static int sOutputRate;
    private static boolean sRecordInit;

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (sOutputRate != 0 || freq <= 0) {
            return false;
        }
        sOutputRate = freq;
        return true;
    }

    public static synchronized boolean BASS_Free() {
        sOutputRate = 0;
        sChannels.values().removeIf(c -> c.recordProc == null);
        return true;
    }

    public static synchronized boolean BASS_RecordInit(int device) {
        if (sRecordInit) {
            return false;
        }
        sRecordInit = true;
        return true;
    }

    public static synchronized boolean BASS_RecordFree() {
        sRecordInit = false;
        sChannels.values().removeIf(c -> c.recordProc != null);
        return true;
    }

    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (sOutputRate == 0 || file == null) {
            return 0;
        }
        File f = new File(file);
        // Any readable file gives a stream here, because nothing is decoded; real BASS returns 0
        // for a file format it cannot decode.
        if (!f.isFile()) {
            return 0;
        }
        byte[] header = new byte[44];
        int read;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(offset);
            read = raf.read(header);
        } catch (IOException e) {
            return 0;
        }
        // The length is the raw byte count, header included, whereas real BASS measures a stream
        // in decoded sample bytes.
        long size = (length > 0 ? length : f.length() - offset);
        return addStream(ByteBuffer.wrap(header, 0, Math.max(read, 0)), size);
    }

    public static synchronized int BASS_StreamCreateFile(ByteBuffer file, long offset, long length, int flags) {
        if (sOutputRate == 0 || file == null) {
            return 0;
        }
        ByteBuffer header = file.duplicate();
        header.position((int) Math.min(offset, header.limit()));
        long size = (length > 0 ? length : header.remaining());
        return addStream(header.slice(), size);
    }

    private static int addStream(ByteBuffer header, long size) {
        Channel c = new Channel();
        c.bytesPerSecond = wavByteRate(header);
        c.length = size;
        return add(c);
    }

    // Byte rate of a RIFF/WAVE header; other formats count as 16-bit stereo at 44100 Hz once decoded.
    private static long wavByteRate(ByteBuffer header) {
        ByteBuffer h = header.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (h.remaining() >= 32 && h.get(0) == 'R' && h.get(1) == 'I' && h.get(2) == 'F' && h.get(3) == 'F') {
            int byteRate = h.getInt(28);
            if (byteRate > 0) {
                return byteRate;
            }
        }
        return (long) DEFAULT_RATE * DEFAULT_CHANS * 2;
    }

    public static synchronized int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        if (!sRecordInit || freq <= 0 || chans <= 0) {
            return 0;
        }
        Channel c = new Channel();
        c.bytesPerSecond = (long) freq * chans * 2;
        // The proc is stored but never called, so no audio arrives; real BASS calls it with the
        // captured data.
        c.recordProc = proc;
        c.playing = true;
        return add(c);
    }

    private static int add(Channel c) {
        int handle = sNextHandle++;
        sChannels.put(handle, c);
        return handle;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = sChannels.get(handle);
        if (c == null) {
            return false;
        }
        if (restart) {
            c.position = 0;
        }
        c.playing = true;
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        // Stopping drops the handle, so a later BASS_ChannelPlay on it fails; in real BASS the
        // channel stays valid and can be played again.
        Channel c = sChannels.remove(handle);
        if (c == null) {
            return false;
        }
        c.playing = false;
        return true;
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = sChannels.get(handle);
        if (c == null) {
            return -1;
        }
        long bytes = (long) (pos * c.bytesPerSecond);
        return bytes - bytes % 2;
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = sChannels.get(handle);
        if (c == null || pos < 0 || (c.recordProc == null && pos > c.length)) {
            return false;
        }
        c.position = pos;
        return true;
    }
}
