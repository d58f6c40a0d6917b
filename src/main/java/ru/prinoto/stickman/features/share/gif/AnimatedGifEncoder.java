/*
 * Encodes Bitmaps into one GIF stream. start writes the header. Each addFrame reads the frame's
 * pixels, at the set size, builds a palette from a sampled 15-bit histogram, maps every pixel to a
 * palette index through a per-key cache and writes the frame blocks. finish writes the trailer.
 * The first frame's palette becomes the global colour table, followed by the loop extension. Later
 * frames carry their own local tables. The pixel, index and cache arrays are reused across frames,
 * and the stream is written and flushed but never closed.
 */
package ru.prinoto.stickman.features.share.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an endlessly looping GIF89a animation. Each frame gets its own 256-colour palette made by
 * median cut over a 15-bit colour histogram; pixels are LZW-compressed.
 *
 * Usage: setSize, setFrameRate, setQuality, then start(stream), addFrame for every frame, finish.
 */
public class AnimatedGifEncoder {

    private static final int PALETTE_SIZE = 256;
    private static final int PALETTE_BITS = 8;
    private static final int HISTOGRAM_SIZE = 1 << 15;

    private OutputStream mOut;
    private int mWidth;
    private int mHeight;
    /**
     * 10 hundredths of a second per frame, which is 10 frames per second until setFrameRate
     * changes it.
     */
    private int mDelayCs = 10;
    /**
     * Every third pixel is sampled for the palette, the value setQuality gives for qualities 71 to
     * 80.
     */
    private int mSampleStep = 3;
    private boolean mStarted;
    /**
     * True from start until the first frame is written; it picks the global table for that frame
     * and local tables after it.
     */
    private boolean mFirstFrame;

    private int[] mPixels;
    private byte[] mIndexed;
    /**
     * Maps a 15-bit colour key to a palette index, -1 when not yet known. It is reset after each
     * palette is built, so indices from the last frame's palette are never reused.
     */
    private final int[] mColorCache = new int[HISTOGRAM_SIZE];
    private final LzwWriter mLzw = new LzwWriter();

    /**
     * Frame size in pixels. Frames of another size are scaled to it.
     */
    public void setSize(int width, int height) {
        // Once a frame is out, the size in the screen descriptor is fixed and later calls are
        // ignored; values below 1 become 1.
        if (mStarted && !mFirstFrame) {
            return;
        }
        mWidth = Math.max(1, width);
        mHeight = Math.max(1, height);
    }

    /**
     * Frames per second; GIF stores the delay in hundredths of a second.
     */
    public void setFrameRate(int fps) {
        if (fps > 0) {
            // For example 30 fps gives round(3.33) = 3, and 300 fps gives round(0.33) = 0, raised
            // to 1. Zero or negative fps keeps the old delay.
            mDelayCs = Math.max(1, Math.round(100f / fps));
        }
    }

    /**
     * 1..100: the higher, the more pixels are looked at when the palette of a frame is built.
     */
    public void setQuality(int quality) {
        int q = Math.max(1, Math.min(100, quality));
        // For example quality 100 gives step 1, every pixel, and quality 1 gives 1 + 99 / 10 = 10.
        mSampleStep = 1 + (100 - q) / 10;
    }

    public void start(OutputStream os) throws IOException {
        mOut = os;
        mStarted = true;
        mFirstFrame = true;
        // The screen descriptor waits for the first frame, since the size may come from that
        // frame.
        writeAscii("GIF89a");
    }

    public void addFrame(Bitmap frame) throws IOException {
        if (!mStarted) {
            throw new IllegalStateException("start() must be called before adding frames");
        }
        // A null frame writes nothing and leaves mFirstFrame as it was.
        if (frame == null) {
            return;
        }
        // Without an earlier setSize, the first frame's own size becomes the image size.
        if (mWidth == 0 || mHeight == 0) {
            setSize(frame.getWidth(), frame.getHeight());
        }

        readPixels(frame);
        int[] palette = buildPalette();
        indexPixels(palette);

        // The order the format needs: the screen descriptor and global table come first, then the
        // loop extension, all before the first image.
        if (mFirstFrame) {
            writeScreenDescriptor();
            writeColorTable(palette);
            writeLoopExtension();
        }
        writeGraphicControl();
        writeImageDescriptor(!mFirstFrame);
        if (!mFirstFrame) {
            writeColorTable(palette);
        }
        // Minimum code size 8, because indices span 0..255.
        mLzw.write(mOut, mIndexed, PALETTE_BITS);
        mFirstFrame = false;
    }

    public void finish() throws IOException {
        if (!mStarted) {
            return;
        }
        if (mFirstFrame) {
            // no frames: still a valid, empty image
            writeScreenDescriptor();
            writeColorTable(new int[PALETTE_SIZE]);
        }
        // 0x3b is the GIF trailer. Clearing mStarted makes a second finish do nothing and a later
        // addFrame throw.
        mOut.write(0x3b);
        mOut.flush();
        mStarted = false;
        mPixels = null;
        mIndexed = null;
    }

    private void readPixels(Bitmap frame) {
        Bitmap src = frame;
        // Only a scaled copy is recycled; the caller's bitmap is left as it was.
        if (frame.getWidth() != mWidth || frame.getHeight() != mHeight) {
            src = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
        }
        int count = mWidth * mHeight;
        // The buffers are replaced only when the pixel count changes, e.g. after setSize between
        // start and the first frame.
        if (mPixels == null || mPixels.length != count) {
            mPixels = new int[count];
            mIndexed = new byte[count];
        }
        src.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        if (src != frame) {
            src.recycle();
        }
    }

    /**
     * Keeps the top 5 bits of red, green and blue. For example 0xFF80C0FF gives 16 << 10 | 24 << 5
     * | 31 = 17183.
     */
    private static int key15(int argb) {
        return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x03e0) | ((argb >> 3) & 0x001f);
    }

    // ---------------------------------------------------------------- palette

    /** A box of histogram cells for median cut. */
    private static final class Box {
        /**
         * All boxes share one array of histogram keys and own the slice [from, to) of it. weight
         * is the sample count in that slice. axis is the channel with the largest spread, and
         * range is that spread, 0..31.
         */
        final int[] cells;
        final int from;
        final int to;
        long weight;
        int axis;
        int range;

        Box(int[] cells, int from, int to, int[] counts) {
            this.cells = cells;
            this.from = from;
            this.to = to;
            int[] min = {31, 31, 31};
            int[] max = {0, 0, 0};
            for (int i = from; i < to; i++) {
                int c = cells[i];
                weight += counts[c];
                for (int a = 0; a < 3; a++) {
                    int v = component(c, a);
                    if (v < min[a]) min[a] = v;
                    if (v > max[a]) max[a] = v;
                }
            }
            // Starting at -1 lets a box whose cells share one colour still get axis 0 and range 0.
            range = -1;
            for (int a = 0; a < 3; a++) {
                if (max[a] - min[a] > range) {
                    range = max[a] - min[a];
                    axis = a;
                }
            }
        }

        boolean splittable() {
            // A box of one cell cannot be split further, so the palette may end with fewer than
            // 256 boxes.
            return to - from > 1;
        }
    }

    private static int component(int cell, int axis) {
        // Axis 0 reads red at bits 10..14, axis 1 green at bits 5..9 and axis 2 blue at bits 0..4.
        return (cell >> (10 - axis * 5)) & 0x1f;
    }

    /**
     * Returns PALETTE_SIZE colours as 0xRRGGBB.
     */
    private int[] buildPalette() {
        int[] counts = new int[HISTOGRAM_SIZE];
        long[] sumR = new long[HISTOGRAM_SIZE];
        long[] sumG = new long[HISTOGRAM_SIZE];
        long[] sumB = new long[HISTOGRAM_SIZE];

        // Only every mSampleStep-th pixel is counted, but indexPixels later maps all of them.
        for (int i = 0; i < mPixels.length; i += mSampleStep) {
            addSample(mPixels[i], counts, sumR, sumG, sumB);
        }

        int used = 0;
        for (int c : counts) {
            if (c > 0) used++;
        }
        // cells lists the used keys in ascending order; split later reorders slices of it in
        // place.
        int[] cells = new int[used];
        for (int k = 0, n = 0; k < HISTOGRAM_SIZE; k++) {
            if (counts[k] > 0) cells[n++] = k;
        }

        List<Box> boxes = new ArrayList<>();
        if (used > 0) {
            boxes.add(new Box(cells, 0, used, counts));
        }
        // Splits the highest-scoring splittable box until there are 256 boxes or every box is one
        // cell. With few distinct colours, the unused palette entries stay 0.
        while (boxes.size() < PALETTE_SIZE) {
            Box widest = null;
            for (Box b : boxes) {
                if (b.splittable() && (widest == null || score(b) > score(widest))) {
                    widest = b;
                }
            }
            if (widest == null) {
                break;
            }
            boxes.remove(widest);
            split(widest, counts, boxes);
        }

        int[] palette = new int[PALETTE_SIZE];
        for (int i = 0; i < boxes.size(); i++) {
            Box b = boxes.get(i);
            long r = 0, g = 0, bl = 0, w = 0;
            for (int k = b.from; k < b.to; k++) {
                int c = b.cells[k];
                r += sumR[c];
                g += sumG[c];
                bl += sumB[c];
                w += counts[c];
            }
            // Each entry is the sample-weighted average of the exact 8-bit channels in its box. w
            // is above 0 because every cell has a nonzero count.
            palette[i] = (int) ((r / w) << 16 | (g / w) << 8 | (bl / w));
        }
        Arrays.fill(mColorCache, -1);
        return palette;
    }

    private static void addSample(int argb, int[] counts, long[] sumR, long[] sumG, long[] sumB) {
        int k = key15(argb);
        counts[k]++;
        sumR[k] += (argb >> 16) & 0xff;
        sumG[k] += (argb >> 8) & 0xff;
        sumB[k] += argb & 0xff;
    }

    private static long score(Box b) {
        // Favours boxes that are both wide and heavily used: range 10 and weight 99 give 11 *
        // floor(sqrt(100)) = 110.
        return (long) (b.range + 1) * (long) Math.sqrt(b.weight + 1);
    }

    private static void split(Box b, int[] counts, List<Box> out) {
        final int axis = b.axis;
        Integer[] sorted = new Integer[b.to - b.from];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = b.cells[b.from + i];
        }
        // Arrays.sort on objects is stable, so cells with equal components keep their earlier
        // order.
        Arrays.sort(sorted, (x, y) -> component(x, axis) - component(y, axis));
        for (int i = 0; i < sorted.length; i++) {
            b.cells[b.from + i] = sorted[i];
        }

        // Cuts after the first cell where the running weight reaches half. Counts 5, 1 and 4
        // (weight 10, half 5) cut after the first cell, giving [5] and [1, 4]. The cut always
        // falls within from+1..to-1, so both halves keep at least one cell.
        long half = b.weight / 2, acc = 0;
        int cut = b.from + 1;
        for (int i = b.from; i < b.to - 1; i++) {
            acc += counts[b.cells[i]];
            cut = i + 1;
            if (acc >= half) {
                break;
            }
        }
        out.add(new Box(b.cells, b.from, cut, counts));
        out.add(new Box(b.cells, cut, b.to, counts));
    }

    private void indexPixels(int[] palette) {
        for (int i = 0; i < mPixels.length; i++) {
            int argb = mPixels[i];
            int k = key15(argb);
            int idx = mColorCache[k];
            // The cached index comes from the first pixel seen with this key, so every pixel
            // sharing the 15-bit key gets that index.
            if (idx < 0) {
                idx = nearest(palette, argb);
                mColorCache[k] = idx;
            }
            mIndexed[i] = (byte) idx;
        }
    }

    private static int nearest(int[] palette, int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int best = 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int p = palette[i];
            int dr = ((p >> 16) & 0xff) - r, dg = ((p >> 8) & 0xff) - g, db = (p & 0xff) - b;
            // Squared channel differences weighted 3 for red, 4 for green and 2 for blue. A pixel
            // off by 10 in green only scores 400.
            int d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
            if (d < bestDist) {
                bestDist = d;
                best = i;
                // An exact match cannot be beaten, so the search stops there.
                if (d == 0) break;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- blocks

    private void writeScreenDescriptor() throws IOException {
        writeShort(mWidth);
        writeShort(mHeight);
        // global colour table of 2^(7+1) entries, 8 bits per primary
        mOut.write(0x80 | 0x70 | (PALETTE_BITS - 1));
        mOut.write(0); // background colour index
        mOut.write(0); // pixel aspect ratio
    }

    private void writeLoopExtension() throws IOException {
        // An application extension: an 11-byte identifier, then a 3-byte sub-block holding 1 and
        // the loop count.
        mOut.write(0x21);
        mOut.write(0xff);
        mOut.write(11);
        writeAscii("NETSCAPE2.0");
        mOut.write(3);
        mOut.write(1);
        writeShort(0); // loop forever
        mOut.write(0);
    }

    private void writeGraphicControl() throws IOException {
        mOut.write(0x21);
        mOut.write(0xf9);
        mOut.write(4);
        mOut.write(1 << 2); // disposal: leave the frame in place, no transparency
        writeShort(mDelayCs);
        mOut.write(0);
        mOut.write(0);
    }

    private void writeImageDescriptor(boolean localTable) throws IOException {
        // Image separator, then position 0,0 and the full size. The packed byte turns on a
        // 256-entry local table only when asked.
        mOut.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(localTable ? 0x80 | (PALETTE_BITS - 1) : 0);
    }

    private void writeColorTable(int[] palette) throws IOException {
        byte[] table = new byte[PALETTE_SIZE * 3];
        for (int i = 0; i < PALETTE_SIZE; i++) {
            // Entries past the palette's length are written as black.
            int c = i < palette.length ? palette[i] : 0;
            table[i * 3] = (byte) (c >> 16);
            table[i * 3 + 1] = (byte) (c >> 8);
            table[i * 3 + 2] = (byte) c;
        }
        mOut.write(table);
    }

    private void writeShort(int v) throws IOException {
        // GIF stores 16-bit values low byte first.
        mOut.write(v & 0xff);
        mOut.write((v >> 8) & 0xff);
    }

    private void writeAscii(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char is written, so only ASCII text fits.
            mOut.write((byte) s.charAt(i));
        }
    }

    // ---------------------------------------------------------------- LZW

    /**
     * Variable-length-code LZW as GIF wants it: codes packed LSB first into sub-blocks of at most
     * 255 bytes, a clear code when the 4096-entry dictionary is full.
     */
    private static final class LzwWriter {
        private static final int MAX_CODES = 4096;
        private static final int TABLE_SIZE = 8209; // prime, about twice MAX_CODES

        /**
         * mKeys holds the string key cur << 8 | p, or -1 when the slot is empty. mCodes holds the
         * code assigned to the key in the same slot.
         */
        private final int[] mKeys = new int[TABLE_SIZE];
        private final short[] mCodes = new short[TABLE_SIZE];

        private OutputStream mOut;
        private final byte[] mBlock = new byte[255];
        private int mBlockLen;
        private int mBitBuf;
        private int mBitCount;
        private int mCodeSize;

        void write(OutputStream out, byte[] pixels, int minCodeSize) throws IOException {
            mOut = out;
            mBlockLen = 0;
            mBitBuf = 0;
            mBitCount = 0;

            // For min code size 8: clear is 256, end is 257, and the first free code is 258.
            final int clear = 1 << minCodeSize;
            final int end = clear + 1;

            out.write(minCodeSize);

            // Codes start one bit wider than the pixel size, 9 bits here.
            mCodeSize = minCodeSize + 1;
            int next = end + 1;
            resetTable();
            emit(clear);

            if (pixels.length > 0) {
                int cur = pixels[0] & 0xff;
                for (int i = 1; i < pixels.length; i++) {
                    int p = pixels[i] & 0xff;
                    int key = (cur << 8) | p; // cur < 4096, so key fits in 20 bits
                    int slot = find(key);
                    // The string cur followed by p is already known, so the match grows without
                    // output.
                    if (mKeys[slot] == key) {
                        cur = mCodes[slot];
                        continue;
                    }
                    emit(cur);
                    if (next < MAX_CODES) {
                        mKeys[slot] = key;
                        mCodes[slot] = (short) next;
                        // Codes widen by one bit when next reaches 1 << mCodeSize, e.g. at 512
                        // from 9 to 10 bits, never past 12.
                        if (next == (1 << mCodeSize) && mCodeSize < 12) {
                            mCodeSize++;
                        }
                        next++;
                    } else {
                        // With all 4096 codes used, a clear code is sent at the current width and
                        // the table and code size start over.
                        emit(clear);
                        resetTable();
                        mCodeSize = minCodeSize + 1;
                        next = end + 1;
                    }
                    cur = p;
                }
                // Outputs the match still pending after the last pixel.
                emit(cur);
                if (next == (1 << mCodeSize) && mCodeSize < 12) {
                    mCodeSize++;
                }
            }
            emit(end);

            // Leftover bits go out in a final byte padded with zero bits.
            if (mBitCount > 0) {
                putByte(mBitBuf & 0xff);
            }
            flushBlock();
            out.write(0); // block terminator
        }

        private void resetTable() {
            Arrays.fill(mKeys, -1);
        }

        private int find(int key) {
            // The key is below 2^20, so key * 31 does not overflow. Linear probing always ends,
            // since the table holds at most 4096 - 258 entries in 8209 slots.
            int slot = (key * 31 + (key >>> 9)) % TABLE_SIZE;
            while (mKeys[slot] != -1 && mKeys[slot] != key) {
                slot++;
                if (slot == TABLE_SIZE) slot = 0;
            }
            return slot;
        }

        private void emit(int code) throws IOException {
            // Bits are packed least significant first. A 9-bit code 256 into an empty buffer
            // writes byte 0x00 and keeps 1 bit pending.
            mBitBuf |= code << mBitCount;
            mBitCount += mCodeSize;
            while (mBitCount >= 8) {
                putByte(mBitBuf & 0xff);
                mBitBuf >>>= 8;
                mBitCount -= 8;
            }
        }

        private void putByte(int b) throws IOException {
            mBlock[mBlockLen++] = (byte) b;
            // Data goes out in sub-blocks of up to 255 bytes, each preceded by its length byte.
            if (mBlockLen == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (mBlockLen > 0) {
                mOut.write(mBlockLen);
                mOut.write(mBlock, 0, mBlockLen);
                mBlockLen = 0;
            }
        }
    }
}
